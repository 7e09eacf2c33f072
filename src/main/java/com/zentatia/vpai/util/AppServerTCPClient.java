/*
 * Keeps one TCP connection to the app server, logs in with an encrypted token and then exchanges
 * length-prefixed frames. connect starts a reader thread that opens the socket, queues the login
 * message and loops in handleResponse. Every write goes through sendMsgInternal, which runs on a
 * dedicated HandlerThread and writes each frame under mSendLock. A frame is a six-byte header of
 * 'P', ':' and a big-endian 32-bit length, followed by the body; received bodies are decrypted and
 * parsed as JSON. A login reply either delivers the user id, supplies a server time to log in
 * again with, or ends the loop; other replies go to the Listener.
 */
package com.zentatia.vpai.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.socks.library.KLog;
import com.zentatia.vpai.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServerTCPClient {

    /**
     * Set true when a login reply carries a userid, and false on EOF or after disconnect runs.
     */
    boolean mConnected;

    /**
     * Selects the prefix put in front of the token: "FB:" or "WX:".
     */
    public enum TokenType {
        FB_TOKEN,
        WX_TOKEN
    }

    private static final String TAG = "AppServerTCPClient";

    public interface Listener {
        void onConnect(String userId);

        void onError(Exception error);

        void onMessage(String message);

        void onDisconnect(int code, String reason);
    }

    private Listener mListener;
    /**
     * Held while one frame's header and body are written, so frames from different posts never
     * interleave on the socket.
     */
    private final Object mSendLock = new Object();
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Thread mThread;
    private Socket mSocket;
    /**
     * Seconds-since-epoch string that goes into the login message's time field and is passed to
     * setTimeStamp; a server reply can replace it.
     */
    private String mTimeStamp;
    /**
     * The read loop stops once this is true; connect resets it to false before starting a new
     * reader.
     */
    private boolean mQuit;
    private String mUserId;
    /**
     * Prefixed token kept so a login can be rebuilt when the server sends a new time.
     */
    private String mUserToken;

    /**
     * The handler thread starts here, so sends are queued to its looper even before a socket
     * exists.
     */
    public AppServerTCPClient(Listener listener) {
        mListener = listener;
        mHandlerThread = new HandlerThread("websocket-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mConnected = false;
    }

    /**
     * A null or empty token is only logged. A live reader thread means the existing socket is
     * reused; otherwise a new reader thread opens one.
     */
    public void connect(final String usertoken, final TokenType tokenType) {
        if (usertoken == null || usertoken.isEmpty()) {
            KLog.e(TAG, "invalid usertoken " + usertoken);
            return;
        }

        if (mThread != null && mThread.isAlive()) {
            KLog.v(TAG, "send login msg by old connection " + mThread + ":" + mSocket);

            if (tokenType == TokenType.FB_TOKEN) {
                mUserToken = "FB:" + usertoken;
            } else if (tokenType == TokenType.WX_TOKEN) {
                mUserToken = "WX:" + usertoken;
            } else {
                mUserToken = usertoken;
            }
            // This path keeps the previous mTimeStamp and sends the login encrypted, unlike the
            // new-connection path, which sends it unencrypted.
            String msgToSend = makeLoginMsg(mUserToken);
            sendMsgInternal(msgToSend, true);

        } else {
            // Clears state from any earlier session before the new reader thread runs.
            mUserId = null;
            mQuit = false;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SocketFactory factory = SocketFactory.getDefault();
                    try {
                        // Socket creation blocks on this reader thread, not on the caller's
                        // thread.
                        mSocket = factory.createSocket(Config.serverHost("api.appserver.example"), 8008);

                        if (tokenType == TokenType.FB_TOKEN) {
                            mUserToken = "FB:" + usertoken;
                        } else if (tokenType == TokenType.WX_TOKEN) {
                            mUserToken = "WX:" + usertoken;
                        } else {
                            mUserToken = usertoken;
                        }

                        // Milliseconds divided down to whole seconds, e.g. 12345678 ms gives
                        // "12345".
                        mTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                        // The timestamp is set in the native layer before the login message is
                        // built, and the same string goes into the message.
                        AppServerEncrypter.setTimeStamp(mTimeStamp);
                        String msg = makeLoginMsg(mUserToken);
                        KLog.v(TAG, "send login msg");
                        // The frame body goes out unencrypted; the token inside was already
                        // encrypted and hex encoded by makeLoginMsg.
                        sendMsgInternal(msg, false);
                        // Blocks here reading frames until the loop exits or a read throws.
                        handleResponse(new FrameInputStream(mSocket.getInputStream()));

                    } catch (EOFException ex) {
                        // EOFException comes from readBytes when the stream ends before a full
                        // header or body; it is reported as a disconnect with code 0.
                        mListener.onDisconnect(0, "EOF");
                        mConnected = false;
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        // Any other IOException, including the one a socket closed by disconnect
                        // raises in a blocked read, goes to onError; mConnected is left unchanged
                        // here.
                        mListener.onError(ex);
                        ex.printStackTrace();
                    } finally {
                        // The reader is done with this socket and this client's writes.
                        Socket socket = mSocket;
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Quitting ends the write queue: messages already due still run, but later
                        // posts to mHandler are not delivered.
                        mHandlerThread.quitSafely();
                    }

                }
            });
            mThread.start();
        }
    }

    /**
     * The close runs on the handler thread, so it happens after writes that are already queued.
     * The reader thread is left running; its blocked read then fails and the thread ends.
     */
    public void disconnect() {
        if (mSocket != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException ex) {
                            KLog.d(TAG, "Error while disconnecting", ex);
                            mListener.onError(ex);
                        }
                        mSocket = null;
                    }
                    mConnected = false;
                }
            });
        }
    }

    /**
     * The token is encrypted and hex encoded, the hash is taken over the plain token, and the time
     * is inserted without quotes, e.g. login:{"token":"<hex>", "time":12345, "hash":"<hash>"}.
     */
    private String makeLoginMsg(String token) {
        byte[] encodeToken = AppServerEncrypter.encrypt(token);
        String msg = String.format("login:{\"token\":\"%s\", \"time\":%s, \"hash\":\"%s\"}",
                bytesToHex(encodeToken), mTimeStamp, AppServerEncrypter.getHash(token));
        return msg;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; masking with 0xFF
     * stops a negative byte such as -1 from sign-extending, so it maps to 255 and an index in
     * range. An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    public void sendMsg(final String msg) {
        sendMsgInternal(msg, true);
    }

    /**
     * encode true encrypts the message natively; false uses the bytes of the string in the
     * platform default charset.
     */
    private void sendMsgInternal(final String msg, final boolean encode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] msgBytesToSend;
                    byte[] indicator = new byte[6];

                    if (encode) {
                        msgBytesToSend = AppServerEncrypter.encrypt(msg);
                    } else {
                        msgBytesToSend = msg.getBytes();
                    }
                    indicator[0] = 'P';
                    indicator[1] = ':';

                    // length, only for sent
                    indicator[2] = (byte) (msgBytesToSend.length >> 24);
                    indicator[3] = (byte) (msgBytesToSend.length >> 16);
                    indicator[4] = (byte) (msgBytesToSend.length >> 8);
                    indicator[5] = (byte) (msgBytesToSend.length);

                    synchronized (mSendLock) {
                        // With no socket, as after disconnect, the frame is dropped without an
                        // error.
                        if (mSocket != null) {
                            OutputStream outputStream = mSocket.getOutputStream();
                            outputStream.write(indicator);
                            outputStream.write(msgBytesToSend);
                            outputStream.flush();
                        }
                    }

                } catch (IOException e) {
                    // Runs on the handler thread, so write failures reach the caller only through
                    // the listener.
                    mListener.onError(e);
                }
            }
        });
    }

    /**
     * readResponse returning null skips that iteration. JSON without "f" is ignored, and a
     * non-login "f" is forwarded raw to onMessage. A login reply without userid or time, or bad
     * JSON, reports an error and breaks; the method then returns normally and the reader's finally
     * closes the socket.
     */
    private void handleResponse(FrameInputStream in) throws IOException {
        while (!mQuit && in.available() != -1) {
            String msg = readResponse(in);
            if (msg == null) {
                continue;
            }
            KLog.v(TAG, "got " + msg);
            try {
                JSONObject jso = new JSONObject(msg);
                if (!jso.has("f")) {
                    continue;
                }
                String func = jso.getString("f");
                if (!func.equals("login")) {
                    KLog.v(TAG, "func is " + func);
                    mListener.onMessage(msg);
                    continue;
                }

                String userid = null;
                if (jso.has("userid")) {
                    userid = jso.getString("userid");
                }

                String servertime = null;
                if (jso.has("time")) {
                    servertime = jso.getString("time");
                }

                if (userid != null) {
                    mUserId = userid;
                    if (mListener != null) {
                        mListener.onConnect(mUserId);
                    }

                    mConnected = true;

                } else if (servertime != null) {
                    // E.g. a reply {"f":"login","time":"12400"} makes 12400 the new timestamp and
                    // sends the stored token's login again, unencrypted.
                    mTimeStamp = servertime;
                    AppServerEncrypter.setTimeStamp(mTimeStamp);
                    String msgToSend = makeLoginMsg(mUserToken);
                    sendMsgInternal(msgToSend, false);
                } else {
                    KLog.e(TAG, "fail to log in , resp: " + msg);
                    mListener.onError(new Exception("fail to login"));
                    break;
                }

            } catch (JSONException ex) {
                KLog.w(TAG, "onMessage bad json: message = " + msg);
                ex.printStackTrace();
                mListener.onError(ex);
                break;
            }
        }
    }

    /**
     * Reads exactly six header bytes; when they do not start with 'P' ':' the body is not read and
     * null is returned, so the next read starts right after those six bytes. Bodies are always
     * passed to decrypt.
     */
    private String readResponse(FrameInputStream in) throws IOException {
        byte[] header = in.readBytes(6);
        String msg = null;
        byte[] bytes = null;
        if (header[0] == 'P') {
            if (header[1] == ':') {
                // E.g. header 'P' ':' 00 00 01 2C gives a length of 300.
                int msgLength = byteArrayToInt(header, 2, 4);
                bytes = in.readBytes(msgLength);
                msg = AppServerEncrypter.decrypt(bytes);
            }
        }
        return msg;
    }

    /**
     * Builds a big-endian int from length bytes starting at offset. With four bytes, a top byte of
     * 0x80 or more gives a negative value, which readBytes then rejects with an IOException.
     */
    private static int byteArrayToInt(byte[] b, int offset, int length) {
        if (b.length < length) {
            throw new IllegalArgumentException("length must be less than or equal to b.length");
        }

        int value = 0;
        for (int i = 0; i < length; i++) {
            int shift = (length - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * DataInputStream that adds exact-length reads, used for both frame headers and frame bodies.
     */
    public static class FrameInputStream extends DataInputStream {
        public FrameInputStream(InputStream in) {
            super(in);
        }

        /**
         * Loops because read may return fewer bytes than asked. Throws if length is negative, and
         * EOFException if the stream ends first. Length 0 returns an empty array; the buffer never
         * exceeds 8192 bytes.
         */
        public byte[] readBytes(int length) throws IOException {
            if (length < 0) {
                throw new IOException("Invalid length: " + length);
            }
            int chunkSize = Math.min(length, 8192);
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
            byte[] buffer = new byte[chunkSize];

            int totalSize = 0;
            while (totalSize < length) {
                // Each read asks for no more than the bytes still missing, so it never consumes
                // bytes of the next frame.
                int size = read(buffer, 0, Math.min(buffer.length, length - totalSize));
                // end of file
                if (size == -1) {
                    break;
                }
                out.write(buffer, 0, size);
                totalSize += size;
            }
            if (totalSize != length) {
                throw new EOFException(String.format("Read wrong number of bytes. Got: %s, Expected: %s.", totalSize, length));
            }
            return out.toByteArray();
        }
    }
}
