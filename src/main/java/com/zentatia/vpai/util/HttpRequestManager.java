package com.zentatia.vpai.util;

import android.os.Handler;
import android.os.Looper;

import com.zentatia.vpai.VpaiWebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GETs off the main thread, their answer delivered on the main thread, and the requests the
 * app sends to the camera over its control WebSocket. instance() is null before create and after
 * destroy.
 */
public class HttpRequestManager {
    private static HttpRequestManager sInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnHttpResponseListener {
        /** The body, or null when the request failed. */
        void onHttpResponse(String result);
    }

    public static void create() {
        if (sInstance == null) {
            sInstance = new HttpRequestManager();
        }
    }

    public static void destroy() {
        if (sInstance != null) {
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    public static HttpRequestManager instance() {
        return sInstance;
    }

    public void requestHttp(String url, OnHttpResponseListener listener) {
        request(url, listener);
    }

    public void requestHttps(String url, OnHttpResponseListener listener) {
        request(url, listener);
    }

    private void request(final String url, final OnHttpResponseListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String body = get(url);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHttpResponse(body);
                    }
                });
            }
        });
    }

    private static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends json to the camera, when its control link is open. */
    public void requestWebSocket(String json) {
        VpaiWebSocketClient client = VpaiWebSocketClient.instance();
        if (client != null && client.isOpen()) {
            client.send(json);
        }
    }

    /** Sends json, with result as the one-shot handler of the answer that carries cookie. */
    public void requestWebSocket(int cookie, VpaiWebSocketClient.VPaiWebSocketResult result, String json) {
        VpaiWebSocketClient client = VpaiWebSocketClient.instance();
        if (client != null) {
            client.addVPaiWebSocketResultCallback(cookie, result);
        }
        requestWebSocket(json);
    }
}
