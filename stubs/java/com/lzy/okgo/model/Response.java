/* Stand-in for OkGo's Response (see com.lzy.okgo.OkGo): the converted body or the failure. */
package com.lzy.okgo.model;

public final class Response<T> {
    private final T mBody;
    private final Throwable mException;
    private final okhttp3.Response mRawResponse;

    private Response(T body, Throwable exception, okhttp3.Response raw) {
        mBody = body;
        mException = exception;
        mRawResponse = raw;
    }

    public static <T> Response<T> success(T body, okhttp3.Response raw) {
        return new Response<>(body, null, raw);
    }

    public static <T> Response<T> error(Throwable exception, okhttp3.Response raw) {
        return new Response<>(null, exception, raw);
    }

    public T body() {
        return mBody;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int code() {
        return mRawResponse == null ? -1 : mRawResponse.code();
    }

    public Throwable getException() {
        return mException;
    }

    public boolean isSuccessful() {
        return mException == null;
    }
}
