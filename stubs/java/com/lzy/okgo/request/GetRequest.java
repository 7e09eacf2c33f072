/* Stand-in for OkGo's GET request (see com.lzy.okgo.OkGo): params go into the query. */
package com.lzy.okgo.request;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest() {
        HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        return new okhttp3.Request.Builder().url(url.build()).get().build();
    }
}
