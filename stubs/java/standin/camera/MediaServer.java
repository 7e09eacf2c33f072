/*
 * Part of the camera stand-in (see CameraStandIn): the media WebSocket at /Vpaimedia. Each "cmd"
 * is answered with the same cmd and cookie. While previewing, binary frames go out 25 times a
 * second: a JSON header with "time" (ms) and "audio" (1 for sound), one separator byte, then an
 * H.264 NAL unit (or, with audio on, an AAC frame). Pictures are written as JPEG files and
 * recordings as the stream the camera sent meanwhile; both are then served over HTTP.
 */
package standin.camera;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

class MediaServer extends WebSocketServer {
    /** ret codes of the camera */
    static final int OK = 0;
    static final int ALREADY_STARTED = -2;
    static final int NOT_STARTED = -3;
    static final int CARD_FULL = -4;
    static final int TOO_SHORT = -5;
    static final int BAD_ARGUMENT = -1;
    private static final long MIN_RECORD_MS = 2000;

    private final CameraStandIn mCamera;
    private final ScheduledExecutorService mTimer = Executors.newScheduledThreadPool(2);
    private final Set<WebSocket> mViewers = ConcurrentHashMap.newKeySet();
    private ScheduledFuture<?> mStream;
    private ScheduledFuture<?> mRecordTick;
    private int mWidth = 1920, mHeight = 960;
    private volatile boolean mAudio;
    private long mStartMs;
    private int mFrame;
    private File mRecording;
    private OutputStream mRecordOut;
    private long mRecordStart;
    private WebSocket mRecordClient;
    private double mLatitude, mLongitude;

    MediaServer(CameraStandIn camera, InetSocketAddress address) {
        super(address);
        mCamera = camera;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/Vpaimedia".equals(handshake.getResourceDescriptor())) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            String cmd = request.optString("cmd");
            JSONObject answer = answer(conn, cmd, request);
            if (!answer.has("cmd")) {
                answer.put("cmd", cmd);
            }
            answer.put("cookie", request.optInt("cookie", 0));
            conn.send(answer.toString());
        } catch (JSONException e) {
            conn.send("{\"ret\":-1}");
        }
    }

    private synchronized JSONObject answer(WebSocket conn, String cmd, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        switch (cmd) {
            case "startPrv":
                mViewers.add(conn);
                startStream();
                return answer.put("ret", OK);
            case "stopPrv":
                mViewers.remove(conn);
                if (mViewers.isEmpty() && mRecording == null) {
                    stopStream();
                }
                return answer.put("ret", OK);
            case "audio":
                mAudio = request.optInt("audio", 0) == 1;
                return answer.put("ret", OK);
            case "setResolution":
                int w = request.optInt("width"), h = request.optInt("height");
                if (!((w == 2048 && h == 1024) || (w == 1920 && h == 960))) {
                    return answer.put("ret", BAD_ARGUMENT);
                }
                mWidth = w;
                mHeight = h;
                return answer.put("ret", OK);
            case "getLivestreamStatus":
                return answer.put("ret", OK).put("status", mCamera.liveStatus);
            case "setLocation":
                mLatitude = request.optDouble("latitude");
                mLongitude = request.optDouble("longitude");
                return answer.put("ret", OK);
            case "takePic":
                return takePicture(conn);
            case "startRec":
                return startRecording(conn);
            case "stopRec":
                return stopRecording();
            case "toggleRec":
                // answered as the start or stop it was
                return mRecording == null ? startRecording(conn).put("cmd", "startRec")
                        : stopRecording().put("cmd", "stopRec");
            default:
                return answer.put("ret", BAD_ARGUMENT);
        }
    }

    boolean hasViewers() {
        return !mViewers.isEmpty();
    }

    private JSONObject takePicture(WebSocket conn) throws JSONException {
        conn.send(new JSONObject().put("cmd", "takingPic").put("ret", OK).toString());
        File photo = mCamera.newFile("P", ".jpg");
        try {
            // The photo is a blue-to-green gradient drawn at a quarter of the current stream width
            // and height, not an image taken through a lens. It is still written as a JPEG and
            // named in the answer through the camera's file URL.
            BufferedImage image = new BufferedImage(mWidth / 4, mHeight / 4, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x1565C0), 0, image.getHeight(), new Color(0x66BB6A)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ImageIO.write(image, "jpg", photo);
        } catch (IOException e) {
            return new JSONObject().put("ret", BAD_ARGUMENT);
        }
        return new JSONObject().put("ret", OK).put("filename", mCamera.fileUrl(photo.getName())).put("flag", 1);
    }

    private JSONObject startRecording(WebSocket conn) throws JSONException {
        if (mRecording != null) {
            return new JSONObject().put("ret", ALREADY_STARTED);
        }
        if (mCamera.cardFull) {
            return new JSONObject().put("ret", CARD_FULL);
        }
        File file = mCamera.newFile("V", ".mp4");
        try {
            mRecordOut = new FileOutputStream(file);
        } catch (IOException e) {
            return new JSONObject().put("ret", NOT_STARTED).put("detail", "no sdcard");
        }
        mRecording = file;
        mRecordStart = System.currentTimeMillis();
        mRecordClient = conn;
        startStream();
        // the record time, each second, as the app's record timer shows it
        mRecordTick = mTimer.scheduleAtFixedRate(() -> {
            try {
                int seconds = (int) ((System.currentTimeMillis() - mRecordStart) / 1000);
                if (mRecordClient.isOpen()) {
                    mRecordClient.send(new JSONObject().put("cmd", "startRec").put("ret", OK)
                            .put("recordtime", seconds).toString());
                }
            } catch (JSONException ignored) {
            }
        }, 1, 1, TimeUnit.SECONDS);
        return new JSONObject().put("ret", OK).put("recordtime", 0);
    }

    private JSONObject stopRecording() throws JSONException {
        if (mRecording == null) {
            return new JSONObject().put("ret", NOT_STARTED);
        }
        mRecordTick.cancel(false);
        File file = mRecording;
        mRecording = null;
        try {
            mRecordOut.close();
        } catch (IOException ignored) {
        }
        if (mViewers.isEmpty()) {
            stopStream();
        }
        if (System.currentTimeMillis() - mRecordStart < MIN_RECORD_MS) {
            file.delete();
            return new JSONObject().put("ret", TOO_SHORT);
        }
        return new JSONObject().put("ret", OK).put("filename", file.getName());
    }

    private void startStream() {
        if (mStream == null) {
            mStartMs = System.currentTimeMillis();
            mFrame = 0;
            mStream = mTimer.scheduleAtFixedRate(this::sendFrame, 0, 40, TimeUnit.MILLISECONDS);
        }
    }

    private void stopStream() {
        if (mStream != null) {
            mStream.cancel(false);
            mStream = null;
        }
    }

    /**
     * One frame to each viewer (and into the recording): each second the parameter sets (SPS and
     * PPS in one frame, the decoder's configuration) and an IDR slice, else P slices.
     */
    private synchronized void sendFrame() {
        int time = (int) (System.currentTimeMillis() - mStartMs);
        int index = mFrame++;
        if (index % 25 == 0) {
            ByteArrayOutputStream parameterSets = new ByteArrayOutputStream();
            parameterSets.writeBytes(nal(0x67, sps(mWidth, mHeight)));
            parameterSets.writeBytes(nal(0x68, pps()));
            send(time, false, parameterSets.toByteArray());
            // Each second the IDR slice, and every other frame a P slice, carries only payload()
            // bytes derived from the frame index, not encoded macroblocks. So apart from the
            // parameter sets, a viewer receives no real picture data.
            send(time, false, nal(0x65, payload(index, 64)));
        } else {
            send(time, false, nal(0x41, payload(index, 24)));
        }
        if (mAudio) {
            // The audio frame is a valid ADTS header wrapped around the same patterned filler
            // bytes, not encoded sound.
            send(time, true, adts(payload(index, 16)));
        }
    }

    private void send(int time, boolean audio, byte[] payload) {
        byte[] header = ("{\"time\":" + time + ",\"audio\":" + (audio ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(header.length + 1 + payload.length);
        frame.put(header).put((byte) 0).put(payload).flip();
        for (WebSocket viewer : mViewers) {
            if (viewer.isOpen()) {
                viewer.send(frame.duplicate());
            }
        }
        if (mRecording != null && !audio) {
            try {
                // The recording receives the video NAL units exactly as they were streamed, start
                // codes included. It has no audio and no MP4 box structure, even though the file
                // is named with .mp4.
                mRecordOut.write(payload);
            } catch (IOException ignored) {
            }
        }
    }

    /** A baseline-profile sequence parameter set for width x height (multiples of 16). */
    static byte[] sps(int width, int height) {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0).u(8, 30);          // profile_idc, constraints, level_idc
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);    // sps id, log2_max_frame_num-4, poc type 2, refs 1, gaps
        b.ue(width / 16 - 1).ue(height / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0);    // frame_mbs_only, direct_8x8, no cropping, no VUI
        return b.rbsp();
    }

    /** The picture parameter set that goes with sps(). */
    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0);  // pps id, sps id, CAVLC, no field order, one slice group
        b.ue(0).ue(0).u(1, 0).u(2, 0);        // ref idx l0/l1, no weighted prediction
        b.se(0).se(0).se(0);                  // qp, qs, chroma qp offset
        b.u(1, 1).u(1, 0).u(1, 0);            // deblocking control, no constrained intra, no redundant
        return b.rbsp();
    }

    /** Writes H.264 syntax elements, then the stop bit and emulation prevention. */
    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mByte, mCount;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                mByte = (mByte << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mByte);
                    mByte = 0;
                    mCount = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] rbsp() {
            u(1, 1);
            while (mCount != 0) {
                u(1, 0);
            }
            byte[] raw = mOut.toByteArray();
            ByteArrayOutputStream escaped = new ByteArrayOutputStream();
            int zeros = 0;
            for (byte x : raw) {
                if (zeros == 2 && (x & 0xff) <= 3) {
                    escaped.write(3);
                    zeros = 0;
                }
                escaped.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return escaped.toByteArray();
        }
    }

    private static byte[] nal(int type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(type);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** An AAC frame with its ADTS header (48 kHz, stereo). */
    private static byte[] adts(byte[] body) {
        int len = body.length + 7;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf1;
        frame[2] = (byte) ((1 << 6) | (3 << 2));
        frame[3] = (byte) ((2 << 6) | (len >> 11));
        frame[4] = (byte) (len >> 3);
        frame[5] = (byte) (((len & 7) << 5) | 0x1f);
        frame[6] = (byte) 0xfc;
        System.arraycopy(body, 0, frame, 7, body.length);
        return frame;
    }

    /** Bytes that vary with the frame; 0 is left out so no start code appears inside. */
    private static byte[] payload(int index, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (1 + (index * 31 + i * 7) % 254);
        }
        return b;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            mViewers.remove(conn);
            if (mViewers.isEmpty() && mRecording == null) {
                stopStream();
            }
        }
    }

    void shutdown() throws InterruptedException {
        synchronized (this) {
            if (mRecording != null) {
                try {
                    stopRecording();
                } catch (JSONException ignored) {
                }
            }
            stopStream();
        }
        mTimer.shutdownNow();
        stop(1000);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
