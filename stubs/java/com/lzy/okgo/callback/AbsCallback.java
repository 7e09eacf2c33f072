/*
 * Stand-in for OkGo's callback base (see com.lzy.okgo.OkGo). convertResponse runs on the worker
 * thread; every other call comes on the main thread: onStart, then onSuccess or onError, then
 * onFinish, with uploadProgress while a multipart body is sent.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.Request;

public abstract class AbsCallback<T> {
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void onFinish() {
    }

    public void uploadProgress(Progress progress) {
    }
}
