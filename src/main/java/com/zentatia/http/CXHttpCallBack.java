package com.zentatia.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the app server's answer: a JSON object whose "code" is 22000 on success. Then the whole
 * answer is parsed into T (a String T gets the text as it is) and given to _onSuccess; any other
 * code, or no readable answer (-1), goes to _onError.
 */
public abstract class CXHttpCallBack<T> extends AbsCallback<T> {

    public abstract void _onSuccess(T t);

    public abstract void _onError(int code);

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        String body = response.body() == null ? "" : response.body().string();
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        int code = json.has("code") ? json.get("code").getAsInt() : CXHttpResultCode.NO_ANSWER;
        if (code != CXHttpResultCode.OK) {
            throw new ServerCodeException(code);
        }
        Type type = resultType();
        if (type == String.class) {
            @SuppressWarnings("unchecked")
            T text = (T) body;
            return text;
        }
        return GsonParser.get().parseJsonObject(body, type);
    }

    @Override
    public void onSuccess(Response<T> response) {
        _onSuccess(response.body());
    }

    @Override
    public void onError(Response<T> response) {
        Throwable e = response.getException();
        _onError(e instanceof ServerCodeException ? ((ServerCodeException) e).code : CXHttpResultCode.NO_ANSWER);
    }

    /** The T of the subclass, as in new CXHttpCallBack<UpgradeBean>() { ... }. */
    private Type resultType() {
        Class<?> c = getClass();
        while (c != null && !(c.getGenericSuperclass() instanceof ParameterizedType)) {
            c = c.getSuperclass();
        }
        return c == null ? String.class : ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private static final class ServerCodeException extends Exception {
        final int code;

        ServerCodeException(int code) {
            super("server answered " + code);
            this.code = code;
        }
    }
}
