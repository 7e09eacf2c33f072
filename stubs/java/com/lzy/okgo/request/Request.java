/*
 * Stand-in for OkGo's request base (see com.lzy.okgo.OkGo): collects params, runs the call on
 * okhttp's threads and delivers the callback on the main thread.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class Request<T, R extends Request> {
    protected final String mUrl;
    protected final Map<String, String> mParams = new LinkedHashMap<>();
    protected final Map<String, File> mFiles = new LinkedHashMap<>();
    protected AbsCallback<T> mCallback;

    protected Request(String url) {
        mUrl = url;
    }

    /** A key given again replaces the value it had. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        // The isReplace flag is ignored in this stub, so passing false still replaces the earlier
        // value, unlike OkGo, where false keeps the earlier value and adds this one under the same
        // key.
        mParams.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, File file) {
        mFiles.put(key, file);
        return (R) this;
    }

    protected abstract okhttp3.Request buildRequest();

    /** Raw, as OkGo's callers hand in a callback typed apart from the request (OkGo.get(url)). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final AbsCallback typedCallback) {
        final AbsCallback<T> callback = typedCallback;
        mCallback = callback;
        callback.onStart(this);
        final okhttp3.Request request;
        try {
            request = buildRequest();
        } catch (RuntimeException e) {
            deliver(() -> callback.onError(Response.<T>error(e, null)));
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> callback.onError(Response.<T>error(e, null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    final T body = callback.convertResponse(response);
                    deliver(() -> callback.onSuccess(Response.success(body, response)));
                } catch (Throwable e) {
                    deliver(() -> callback.onError(Response.<T>error(e, response)));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(final Runnable result) {
        OkGo.getInstance().getDelivery().post(() -> {
            result.run();
            mCallback.onFinish();
        });
    }
}
