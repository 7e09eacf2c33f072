package com.velbevia;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPProxyTest {

    /** Hands each packet one proxy sends to the other, as the USB link would. */
    private static UsbTransfer.PacketSender linkTo(final TCPProxy peer) {
        return (buf, len) -> {
            Packet p = new Packet();
            if (!Packet.parseHeader(buf, 0, p)) throw new IllegalStateException("bad packet");
            p.data = new byte[Math.max(p.length, 0)];
            System.arraycopy(buf, Packet.HEADER_LENGTH, p.data, 0, p.length);
            peer.onPacketReceived(p);
        };
    }

    @Test
    public void relaysLoopbackConnectionThroughPackets() throws Exception {
        ServerSocket echo = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    for (int i = 0; i < n; i++) b[i] = (byte) Character.toUpperCase(b[i]);
                    out.write(b, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        server.start();

        TCPProxy phone = new TCPProxy();
        TCPProxy device = new TCPProxy();
        phone.setTransfer(null, linkTo(device));
        device.setTransfer(null, linkTo(phone));

        String forward = phone.getForwardAddress("tcp", String.valueOf(echo.getLocalPort()));
        int localPort = Integer.parseInt(forward.substring(forward.indexOf(':') + 1));
        assertEquals("127.0.0.1:" + localPort, forward);

        try (Socket client = new Socket("127.0.0.1", localPort)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write("hello camera".getBytes(StandardCharsets.UTF_8));
            byte[] answer = new byte[12];
            new DataInputStream(client.getInputStream()).readFully(answer);
            assertEquals("HELLO CAMERA", new String(answer, StandardCharsets.UTF_8));
        }
        echo.close();
    }
}
