/*
 * Stand-in for the USB side of the camera (a device): what it speaks over USB bulk transfers in
 * velbevia's packets (12-byte header: AC BD 83 03 00, command, little-endian payload length and
 * parameter). It answers the host's snoop (1) with its snoop string (2); opens a TCP connection
 * to the camera's port for a connect (10) and answers 11 with 0 or -1; relays data (20) both ways
 * and closes (30). The camera it relays to is the camera stand-in at the given address. A vendor
 * control request 0x71 switches it to bulk mode. The host's USB plumbing (a test shadow of
 * UsbDeviceConnection, or Android) calls fromHost, toHost and control.
 */
package standin.usb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbCameraStandIn {
    private static final int HEADER = 12;
    private static final int SNOOP_ID = 665838296;
    private static final int BULK_MODE_REQUEST = 0x71;

    private final String mCameraHost;
    private final String mSnoop;
    private final BlockingQueue<byte[]> mToHost = new LinkedBlockingQueue<>();
    private final Map<Integer, Socket> mLinks = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream mFromHost = new ByteArrayOutputStream();
    private byte[] mPending;
    private int mPendingAt;
    private volatile boolean mBulkMode;

    public UsbCameraStandIn(String cameraHost, String snoop) {
        mCameraHost = cameraHost;
        mSnoop = snoop;
    }

    public boolean isBulkMode() {
        return mBulkMode;
    }

    /** A control transfer from the host; returns the length it takes. */
    public int control(int requestType, int request, byte[] buffer, int length) {
        if (request == BULK_MODE_REQUEST) {
            mBulkMode = true;
        }
        return Math.max(length, 0);
    }

    /** What the host writes to the OUT endpoint. */
    public synchronized int fromHost(byte[] data, int length) {
        mFromHost.write(data, 0, length);
        byte[] all = mFromHost.toByteArray();
        int at = 0;
        while (all.length - at >= HEADER) {
            ByteBuffer h = ByteBuffer.wrap(all, at, HEADER).order(ByteOrder.LITTLE_ENDIAN);
            if ((all[at] & 0xff) != 0xAC || (all[at + 1] & 0xff) != 0xBD) {
                at++;
                continue;
            }
            h.position(at + 5);
            int command = h.get();
            int len = h.getShort() & 0xffff;
            int param = h.getInt();
            if (all.length - at < HEADER + len) {
                break;
            }
            byte[] payload = new byte[len];
            System.arraycopy(all, at + HEADER, payload, 0, len);
            at += HEADER + len;
            handle(command, param, payload);
        }
        mFromHost.reset();
        mFromHost.write(all, at, all.length - at);
        return length;
    }

    /** What the host reads from the IN endpoint: up to length bytes, or 0 when nothing came in time. */
    public int toHost(byte[] buffer, int length, int timeoutMs) {
        try {
            if (mPending == null) {
                mPending = mToHost.poll(timeoutMs, TimeUnit.MILLISECONDS);
                mPendingAt = 0;
                if (mPending == null) {
                    return 0;
                }
            }
            int n = Math.min(length, mPending.length - mPendingAt);
            System.arraycopy(mPending, mPendingAt, buffer, 0, n);
            mPendingAt += n;
            if (mPendingAt == mPending.length) {
                mPending = null;
            }
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** A custom command (80 and up) to the host, such as a firmware update's progress (0x50). */
    public void custom(int command, byte[] payload) {
        send(command, 0, payload);
    }

    private void send(int command, int param, byte[] payload) {
        ByteBuffer p = ByteBuffer.allocate(HEADER + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        p.put(new byte[] {(byte) 0xAC, (byte) 0xBD, (byte) 0x83, 0x03, 0x00, (byte) command});
        p.putShort((short) payload.length).putInt(param).put(payload);
        mToHost.add(p.array());
    }

    private static byte[] intBytes(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private void handle(int command, int param, byte[] payload) {
        switch (command) {
            case 1:
                if (param == SNOOP_ID) {
                    send(2, SNOOP_ID, mSnoop.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                break;
            case 10:
                connect(param, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            case 20: {
                Socket s = mLinks.get(param);
                try {
                    if (s != null) {
                        s.getOutputStream().write(payload);
                    }
                } catch (IOException e) {
                    close(param, true);
                }
                break;
            }
            case 30:
                close(param, false);
                break;
            default:
                break;
        }
    }

    private void connect(int id, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mCameraHost, port), 2000);
        } catch (IOException e) {
            send(11, id, intBytes(-1));
            return;
        }
        mLinks.put(id, socket);
        send(11, id, intBytes(0));
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    send(20, id, chunk);
                }
            } catch (IOException ignored) {
                // the link is gone
            }
            close(id, true);
        }, "usb-relay-" + id);
        reader.setDaemon(true);
        reader.start();
    }

    private void close(int id, boolean tellHost) {
        Socket s = mLinks.remove(id);
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (tellHost) {
            send(30, id, new byte[0]);
        }
    }

    /** Unplugged: every link to the camera closes. */
    public void unplug() {
        for (Integer id : mLinks.keySet()) {
            close(id, false);
        }
    }
}
