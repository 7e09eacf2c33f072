/*
 * Tests the TCP relay by wiring two proxies together in memory, each one's outgoing packets parsed
 * and handed straight to the other, so no USB link is needed. One test sends text through a
 * forwarded local port to an upper-casing echo server. One checks that a closed relay's late
 * teardown leaves a newer relay on the same port working. One checks that a packet buffer overflow
 * discards stale bytes so that the next packet still parses.
 */
package com.velbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPProxyTest {

    /** Hands each packet one proxy sends to the other, as the USB link would. */
    private static UsbTransfer.PacketSender linkTo(final TCPProxy peer) {
        // The peer handles each packet on the sending thread, before send returns.
        return (buf, len) -> {
            Packet p = new Packet();
            if (!Packet.parseHeader(buf, 0, p)) throw new IllegalStateException("bad packet");
            p.data = new byte[Math.max(p.length, 0)];
            // The body starts right after the fixed-size header.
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

        // The phone opens a local port that forwards to the echo server's port, and the test reads
        // that port back from the returned host:port text.
        String forward = phone.getForwardAddress("tcp", String.valueOf(echo.getLocalPort()));
        int localPort = Integer.parseInt(forward.substring(forward.indexOf(':') + 1));
        assertEquals("127.0.0.1:" + localPort, forward);

        try (Socket client = new Socket("127.0.0.1", localPort)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write("hello camera".getBytes(StandardCharsets.UTF_8));
            byte[] answer = new byte[12];
            // readFully waits for all 12 bytes of the reply however it is split, and the 10 second
            // timeout turns a stalled relay into a failure.
            new DataInputStream(client.getInputStream()).readFully(answer);
            assertEquals("HELLO CAMERA", new String(answer, StandardCharsets.UTF_8));
        }
        echo.close();
    }

    @Test
    public void aClosedRelayLeavesTheNextRelayOnItsPortInPlace() throws Exception {
        ServerSocket camera = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        final List<Socket> accepted = new CopyOnWriteArrayList<>();
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    Socket s = camera.accept();
                    accepted.add(s);
                    s.getOutputStream().write('!');
                }
            } catch (Exception ignored) {
            }
        });
        server.start();

        // The first relay's first packet to the phone is held until the port has a new relay.
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        TCPProxy device = new TCPProxy();
        device.setTransfer(null, (buf, len) -> {
            // Byte 5 is taken as the command; the first command-20 packet, the camera's '!' coming
            // back, blocks the device here.
            if (buf[5] == 20 && held.getCount() == 1) {
                held.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
        });
        UsbTransfer.PacketSender toDevice = linkTo(device);
        byte[] b = new byte[64];
        int port = 4242;

        toDevice.send(b, Packet.writeHeaderWithTrailer(b, (byte) 10, port, camera.getLocalPort()));
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // While that thread is blocked, port 4242 is closed and a new relay to the camera is
        // opened on it.
        toDevice.send(b, Packet.writeHeader(b, (byte) 30, port));
        toDevice.send(b, Packet.writeHeaderWithTrailer(b, (byte) 10, port, camera.getLocalPort()));
        release.countDown();
        // Releasing lets the old relay carry on, and the pause gives its teardown time to run
        // before data is sent.
        Thread.sleep(300);

        byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
        int n = Packet.writeHeaderWithLength(b, (byte) 20, port, ping.length);
        System.arraycopy(ping, 0, b, Packet.HEADER_LENGTH, ping.length);
        toDevice.send(b, n);

        // The second accepted socket belongs to the new relay, so ping arriving there shows that
        // the old relay's end did not remove it.
        Socket second = accepted.get(1);
        second.setSoTimeout(5000);
        byte[] got = new byte[4];
        new DataInputStream(second.getInputStream()).readFully(got);
        assertEquals("ping", new String(got, StandardCharsets.UTF_8));
        camera.close();
    }

    @Test
    public void overflowDropsTheStaleBytesBeforeTheNextPacket() {
        PacketBuffer buffer = new PacketBuffer();
        // a packet still waiting for most of its body, then more bytes than the buffer has room for
        byte[] partial = new byte[4012];
        Packet.writeHeaderWithLength(partial, (byte) 20, 7, 16000);
        buffer.append(partial, partial.length);
        buffer.append(new byte[28800], 28800);

        byte[] next = new byte[16];
        Packet.writeHeaderWithTrailer(next, (byte) 11, 9, 0);
        // Header plus the 4-byte trailer; this packet must come out whole despite the junk before
        // it.
        buffer.append(next, Packet.HEADER_LENGTH + 4);
        Packet p = new Packet();
        // data is sized for the largest packet, so any body fits.
        p.data = new byte[Packet.MAX_PACKET_SIZE];
        assertTrue(buffer.extractPacket(false, p));
        assertEquals(11, p.command);
        assertEquals(9, p.param);
    }
}
