/*
 * Part of the camera stand-in (see CameraStandIn): a firmware update. "updatedevice" announces ("filesize")
 * the size; binary frames on the control link carry the file (16-byte little-endian header: type
 * 0xAA01, index, length, reserved; then the data). The camera reports what it received as
 * "updatedevice_response" ("finished": percent, "0" for a failure), checks the size and that the
 * file is a zip with a "version" entry, installs it while it sends its progress to the phone's TCP
 * port 8722 (20-byte frames: AC BD 83 03 00, command 0x50, then at 12 the step 1 start, 2 progress,
 * 3 done, 4 failed and at 16 the percent), and then restarts running the new version.
 */
package standin.camera;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Firmware {
    static final int PHONE_PORT = 8722;
    private static final int FRAME_TYPE = 0xAA01;

    private final CameraStandIn mCamera;
    private ByteArrayOutputStream mFile;
    private int mExpected;
    private int mReported;
    private int mNextIndex;
    /** the data size of each frame received, for who checks the sender */
    final List<Integer> chunks = new ArrayList<>();

    Firmware(CameraStandIn camera) {
        mCamera = camera;
    }

    synchronized JSONObject announce(JSONObject request) throws JSONException {
        int size;
        try {
            size = Integer.parseInt(request.optString("filesize", ""));
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size <= 0) {
            return new JSONObject().put("ret", -1);
        }
        mExpected = size;
        mFile = new ByteArrayOutputStream();
        mReported = 0;
        mNextIndex = 1;
        chunks.clear();
        return new JSONObject().put("ret", 0);
    }

    synchronized void frame(WebSocket conn, ByteBuffer frame) {
        if (mFile == null || frame.remaining() < 16) {
            return;
        }
        ByteBuffer b = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt(), index = b.getInt(), length = b.getInt();
        b.getInt();
        if (type != FRAME_TYPE || index != mNextIndex++ || length < 0 || length > b.remaining()) {
            fail(conn);
            return;
        }
        byte[] data = new byte[length];
        b.get(data);
        mFile.write(data, 0, length);
        chunks.add(length);
        int percent = (int) (100L * mFile.size() / mExpected);
        if (mFile.size() > mExpected) {
            fail(conn);
        } else if (mFile.size() == mExpected) {
            byte[] file = mFile.toByteArray();
            mFile = null;
            int version = versionIn(file);
            if (version <= 0) {
                fail(conn);
                return;
            }
            report(conn, 100);
            install(conn.getRemoteSocketAddress().getAddress(), version);
        } else if (percent >= mReported + 10) {
            report(conn, percent);
        }
    }

    private void report(WebSocket conn, int percent) {
        mReported = percent;
        try {
            conn.send(new JSONObject().put("action", "updatedevice_response")
                    .put("finished", String.valueOf(percent))
                    .put("time", String.valueOf(System.currentTimeMillis())).toString());
        } catch (JSONException ignored) {
        }
    }

    private void fail(WebSocket conn) {
        mFile = null;
        try {
            conn.send(new JSONObject().put("action", "updatedevice_response").put("finished", "0").toString());
        } catch (JSONException ignored) {
        }
    }

    /** The number in the zip's "version" entry, or 0 when the file is not such a zip. */
    static int versionIn(byte[] file) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("version")) {
                    return Integer.parseInt(new String(zip.readAllBytes(), StandardCharsets.UTF_8).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
        return 0;
    }

    /** Installs in the background, telling the phone how far it is, then restarts. */
    private void install(InetAddress phone, int version) {
        Thread t = new Thread(() -> {
            try (Socket socket = new Socket(phone, PHONE_PORT)) {
                OutputStream out = socket.getOutputStream();
                out.write(step(1, 0));
                for (int p = 25; p <= 100; p += 25) {
                    Thread.sleep(200);
                    out.write(step(2, p));
                }
                out.write(step(3, 100));
                out.flush();
            } catch (IOException | InterruptedException e) {
                // the phone does not follow; the update goes on
            }
            mCamera.version = version;
            mCamera.restart();
        }, "camera-install");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] step(int step, int percent) {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {(byte) 0xAC, (byte) 0xBD, (byte) 0x83, 0x03, 0x00, 0x50});
        b.putShort((short) 8).putInt(0).putInt(step).putInt(percent);
        return b.array();
    }
}
