package com.zentatia.vpai.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaWebSocketClientTest {

    @Test
    public void binaryFrameSplitsIntoHeaderSeparatorAndPayload() throws Exception {
        final List<Object[]> frames = new ArrayList<>();
        MyWebSocketListener listener = (MyWebSocketListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MyWebSocketListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onVideoDataCallback")) {
                        ByteBuffer b = (ByteBuffer) args[0];
                        byte[] payload = new byte[b.remaining()];
                        b.get(payload);
                        frames.add(new Object[] {payload, args[2], args[3]});
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
        MediaWebSocketClient client = new MediaWebSocketClient(new URI("ws://127.0.0.1:9/Vpaimedia"), listener);

        byte[] header = "{\"time\":40,\"audio\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] payload = {0, 0, 0, 1, 0x67, 0x7b, 0x7d};
        ByteBuffer frame = ByteBuffer.allocate(header.length + 1 + payload.length);
        frame.put(header).put((byte) 0).put(payload).flip();
        client.onMessage(frame);

        assertEquals(1, frames.size());
        assertArrayEquals(payload, (byte[]) frames.get(0)[0]);
        assertEquals(1, frames.get(0)[1]);
        assertEquals(40, frames.get(0)[2]);
        assertEquals(1, client.mAudioFrames);
    }

    @Test
    public void seekSendsItsPositionToTheCamera() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final CountDownLatch started = new CountDownLatch(1);
        WebSocketServer camera = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                received.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        camera.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        MyWebSocketListener listener = (MyWebSocketListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MyWebSocketListener.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        MediaWebSocketClient client = new MediaWebSocketClient(
                new URI("ws://127.0.0.1:" + camera.getPort() + "/Vpaimedia"), listener);
        for (int i = 0; i < 50 && !client.isOpen(); i++) {
            Thread.sleep(100);
        }

        client.seek(30, 65);
        JSONObject seek = new JSONObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals("seek", seek.getString("cmd"));
        assertEquals(30, seek.getInt("progress"));
        assertEquals(65, seek.getInt("len"));
        client.disconnect();
        camera.stop();
    }
}
