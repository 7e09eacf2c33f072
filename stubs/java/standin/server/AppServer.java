/*
 * Stand-in for the vendor's app server (TCP, port 8008), which can't be had here. Frames are "P:",
 * a 4-byte big-endian length and the payload. The first frame is the plain login
 * 'login:{"token": hex of the encrypted "WX:unionid", "time": seconds, "hash": ...}'; the server
 * reads the token with the scheme of the app's encrypter (see stubs/native/encrypter.c), keyed by
 * that time, checks the hash, and answers, encrypted with the same key, {"f":"login","userid":...}
 * (a user id it keeps per token), {"f":"login","time":...} when the time is off from its clock by
 * more than five minutes (the app logs in again with the server's time), or an "err". Any later
 * frame (encrypted) is answered {"f":"echo","msg":...}.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    public static final int PORT = 8008;
    private static final long MAX_SKEW_S = 300;

    private final ServerSocket mServer;
    private final Map<String, String> mUsers = new ConcurrentHashMap<>();
    private volatile long mClockOffsetS;
    private volatile int mLogins;

    public AppServer(String host) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), PORT));
        Thread t = new Thread(this::accept, "app-server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        mServer.close();
    }

    /** Sets this server's clock apart from the machine's, as a server elsewhere may be. */
    public void setClockOffset(long seconds) {
        mClockOffsetS = seconds;
    }

    /** How many login frames came in. */
    public int logins() {
        return mLogins;
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                Socket s = mServer.accept();
                Thread t = new Thread(() -> serve(s), "app-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String key = "0";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] header = new byte[6];
                in.readFully(header);
                if (header[0] != 'P' || header[1] != ':') {
                    return;
                }
                int length = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                byte[] payload = new byte[length];
                in.readFully(payload);
                String plain = new String(payload, StandardCharsets.UTF_8);
                JSONObject answer;
                if (plain.startsWith("login:")) {
                    mLogins++;
                    JSONObject login = new JSONObject(plain.substring("login:".length()));
                    key = login.optString("time", "0");
                    answer = login(login, key);
                } else {
                    answer = new JSONObject().put("f", "echo").put("msg", decrypt(payload, key));
                }
                byte[] reply = crypt(answer.toString().getBytes(StandardCharsets.UTF_8), key);
                out.write(new byte[] {'P', ':', (byte) (reply.length >> 24), (byte) (reply.length >> 16),
                        (byte) (reply.length >> 8), (byte) reply.length});
                out.write(reply);
                out.flush();
            }
        } catch (IOException | JSONException e) {
            // the app went away, or sent what is not ours
        }
    }

    private JSONObject login(JSONObject login, String time) throws JSONException {
        long now = System.currentTimeMillis() / 1000 + mClockOffsetS;
        long t;
        try {
            t = Long.parseLong(time);
        } catch (NumberFormatException e) {
            t = 0;
        }
        if (Math.abs(now - t) > MAX_SKEW_S) {
            return new JSONObject().put("f", "login").put("time", String.valueOf(now));
        }
        String token = decrypt(hex(login.optString("token")), time);
        if (!token.startsWith("WX:") && !token.startsWith("FB:") || !hash(time, token).equals(login.optString("hash"))) {
            return new JSONObject().put("f", "login").put("err", "bad token");
        }
        String id = mUsers.computeIfAbsent(token, k -> String.valueOf(100000 + mUsers.size()));
        return new JSONObject().put("f", "login").put("userid", id);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static long fnv1a(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= c & 0xff;
            h *= 0x100000001b3L;
        }
        return h;
    }

    static String hash(String time, String content) {
        return String.format("%016x", fnv1a(time + ":" + content));
    }

    static byte[] crypt(byte[] data, String time) {
        long x = fnv1a("ts:" + time);
        if (x == 0) {
            x = 1;
        }
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) {
            x ^= x >>> 12;
            x ^= x << 25;
            x ^= x >>> 27;
            out[i] ^= (byte) ((x * 2685821657736338717L) >>> 56);
        }
        return out;
    }

    static String decrypt(byte[] data, String time) {
        return new String(crypt(data, time), StandardCharsets.UTF_8);
    }
}
