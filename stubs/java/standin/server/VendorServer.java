/*
 * Stand-in for the vendor's servers, which can't be had here: one small HTTP server on loopback
 * (the app reaches it through the server setting, Config.SERVER_PROPERTY) that answers every path
 * the app calls, in the answer format of com.zentatia.http ({"code": 22000, ...} on success).
 * It keeps real state: users (phone, password hash, name), SMS codes (printed here instead of
 * sent), sessions, and the app packages it holds in its folder apk/ (name-VERSION[-force].apk,
 * with the release notes in name-VERSION.txt), phones.txt (lines "model|ok, na or set|flag|hint"
 * for the phone check; a model not listed is "ok") and vendors.txt (lines "name key count": the
 * camera vendors that may authorize cameras, and how many registrations each has left) and
 * firmware/ (MODULE-VERSION.zip, with its change log in MODULE-VERSION.txt). Uploaded panoramas
 * get a page each under pano/, and their user's history page links them.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VendorServer {
    public static final int OK = 22000;
    public static final int USER_NOT_EXIST = 22001;
    public static final int USER_ALREADY_EXIST = 22002;
    public static final int PASSWORD_INCORRECT = 22003;
    public static final int PHONE_FORMAT = 22004;
    public static final int SMSCODE_INCORRECT = 22005;
    public static final int UNKNOWN = 22099;
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern APK = Pattern.compile("(.+)-(\\d+)(-force)?\\.apk");

    private final HttpServer mServer;
    private final File mData;
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();
    final Map<String, User> mUsers = new ConcurrentHashMap<>();
    final Map<String, String> mCodes = new ConcurrentHashMap<>();
    final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** serial number to checksum of the cameras that vendors registered */
    final Map<String, String> mRegistered = new ConcurrentHashMap<>();
    /** WeChat sign-in: codes used once, and the tokens given for them */
    final java.util.Set<String> mUsedCodes = ConcurrentHashMap.newKeySet();
    final Map<String, String> mWeChatTokens = new ConcurrentHashMap<>();
    /** user id to the ids of the panoramas that user uploaded, oldest first */
    final Map<String, java.util.List<String>> mPanos = new ConcurrentHashMap<>();

    static final class User {
        final String uid;
        final String phone;
        final String name;
        final String passwordHash;

        User(String uid, String phone, String name, String passwordHash) {
            this.uid = uid;
            this.phone = phone;
            this.name = name;
            this.passwordHash = passwordHash;
        }
    }

    /** data: the folder that holds apk/ (and what later parts keep). */
    public VendorServer(String host, int port, File data) throws IOException {
        mData = data;
        mBase = "http://" + host + ":" + port;
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        route("/home/api/user/login", this::login);
        route("/home/api/access/getVerifyCode", this::verifyCode);
        route("/home/api/user/register", this::register);
        route("/home/api/user/logout", this::logout);
        route("/cfg/updateApk", this::updateApk);
        route("/upgrade/phonecheck", this::phoneCheck);
        route("/upgrade/devicecheck", this::deviceCheck);
        mServer.createContext("/sns/oauth2/access_token", ex -> sendJson(ex, weChatToken(params(ex))));
        mServer.createContext("/sns/userinfo", ex -> sendJson(ex, weChatUser(params(ex))));
        mServer.createContext("/firmware/", this::firmware);
        mServer.createContext("/api/", this::deviceRegistration);
        mServer.createContext("/apk/", ex -> serveFile(ex, new File(mData, "apk"), "/apk/"));
        mServer.createContext("/avatar/", this::avatar);
        mServer.createContext("/home/vpai/upload", this::upload);
        mServer.createContext("/pano/", ex -> serveFile(ex, new File(mData, "pano"), "/pano/"));
        mServer.createContext("/home/vr/demo5/pageType/history", this::history);
        mServer.createContext("/home/pano/instruction", ex -> send(ex, 200, "text/html; charset=utf-8",
                ("<html><body><h1>FAQ</h1><p>Connect the phone to the camera's Wi-Fi, or plug the camera"
                        + " in over USB; the camera page then finds it.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The folder whose files the server holds (apk/, ...). */
    public File data() {
        return mData;
    }

    interface Handler {
        JSONObject handle(Map<String, String> params) throws Exception;
    }

    void route(String path, Handler handler) {
        mServer.createContext(path, ex -> {
            JSONObject answer;
            try {
                answer = handler.handle(params(ex));
            } catch (Exception e) {
                answer = code(UNKNOWN);
            }
            send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's and a form body's parameters. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void serveFile(HttpExchange ex, File dir, String prefix) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    String url(String path) {
        return mBase + path;
    }

    private static String hash(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("phone", "");
        if (!PHONE.matcher(phone).matches()) {
            return code(PHONE_FORMAT);
        }
        User user = mUsers.get(phone);
        if (user == null) {
            return code(USER_NOT_EXIST);
        }
        if (!user.passwordHash.equals(hash(p.getOrDefault("pwd", "")))) {
            return code(PASSWORD_INCORRECT);
        }
        String session = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mSessions.put(session, user.uid);
        return code(OK).put("session_id", session).put("base_info", new JSONObject()
                .put("uid", user.uid).put("name", user.name).put("phone", user.phone)
                .put("head", url("/avatar/" + user.uid + ".png")));
    }

    /** type 1: a code for registering, so the phone must be free. */
    private JSONObject verifyCode(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        if (!PHONE.matcher(phone).matches()) {
            return code(PHONE_FORMAT);
        }
        if ("1".equals(p.get("type")) && mUsers.containsKey(phone)) {
            return code(USER_ALREADY_EXIST);
        }
        String sms = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, sms);
        System.out.println("SMS to " + phone + ": your code is " + sms);
        return code(OK);
    }

    /** How many users are logged in. */
    public int sessionCount() {
        return mSessions.size();
    }

    /** The code the server last made for phone (what the SMS would carry). */
    public String lastCode(String phone) {
        return mCodes.get(phone);
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("phone", "");
        if (!PHONE.matcher(phone).matches()) {
            return code(PHONE_FORMAT);
        }
        if (mUsers.containsKey(phone)) {
            return code(USER_ALREADY_EXIST);
        }
        String expected = mCodes.get(phone);
        if (expected == null || !expected.equals(p.get("code"))) {
            return code(SMSCODE_INCORRECT);
        }
        mCodes.remove(phone);
        String uid = String.valueOf(10000 + mUsers.size());
        mUsers.put(phone, new User(uid, phone, "user" + phone.substring(phone.length() - 4), hash(p.getOrDefault("pwd", ""))));
        return code(OK);
    }

    private JSONObject logout(Map<String, String> p) {
        return code(mSessions.remove(p.getOrDefault("session_id", "")) != null ? OK : UNKNOWN);
    }

    /** The newest package it holds, or version 0 when it holds none. */
    private JSONObject updateApk(Map<String, String> p) throws Exception {
        File[] files = new File(mData, "apk").listFiles();
        File newest = null;
        int version = 0;
        boolean force = false;
        for (File f : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(2)) > version) {
                newest = f;
                version = Integer.parseInt(m.group(2));
                force = m.group(3) != null;
            }
        }
        JSONObject answer = code(OK).put("version", version).put("force_upgrade", force ? 1 : 0);
        if (newest != null) {
            File notes = new File(newest.getParentFile(), newest.getName().replaceAll("(-force)?\\.apk$", ".txt"));
            answer.put("apk_path", url("/apk/" + newest.getName()))
                    .put("content", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "");
        }
        return answer;
    }

    /**
     * A panorama upload: multipart with uid, sid (a session of that user) and the file vr_upload.
     * The file is kept, and the answer's data is the link to its page.
     */
    private void upload(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            Map<String, byte[]> parts = Multipart.parse(ex);
            String uid = new String(parts.getOrDefault("uid", new byte[0]), StandardCharsets.UTF_8);
            String sid = new String(parts.getOrDefault("sid", new byte[0]), StandardCharsets.UTF_8);
            byte[] photo = parts.get("vr_upload");
            if (!uid.equals(mSessions.get(sid)) || photo == null || photo.length == 0) {
                answer = code(UNKNOWN);
            } else {
                File dir = new File(mData, "pano");
                dir.mkdirs();
                String id = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
                Files.write(new File(dir, id + ".jpg").toPath(), photo);
                Files.write(new File(dir, id + ".html").toPath(), ("<html><body><img src=\"" + id
                        + ".jpg\"></body></html>").getBytes(StandardCharsets.UTF_8));
                mPanos.computeIfAbsent(uid, u -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(id);
                answer = code(OK).put("data", url("/pano/" + id + ".html"));
            }
        } catch (Exception e) {
            answer = code(UNKNOWN);
        }
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The history page: the uid's uploaded panoramas, each a link to its page. */
    private void history(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h1>History</h1><ul>");
        for (String id : mPanos.getOrDefault(params(ex).getOrDefault("uid", ""), java.util.List.of())) {
            String link = url("/pano/" + id + ".html");
            page.append("<li><a href=\"").append(link).append("\">").append(link).append("</a></li>");
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether a phone model can take a USB camera, from phones.txt. */
    private JSONObject phoneCheck(Map<String, String> p) throws Exception {
        String support = "ok";
        int flag = 0;
        String hint = "";
        File phones = new File(mData, "phones.txt");
        if (phones.isFile()) {
            for (String line : Files.readAllLines(phones.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (f.length == 4 && f[0].equals(p.get("model"))) {
                    support = f[1];
                    flag = Integer.parseInt(f[2]);
                    hint = f[3];
                }
            }
        }
        return new JSONObject().put("f", "phonecheck").put("ret", 0).put("supportvpai", support)
                .put("flag", flag).put("sethint", hint);
    }

    /**
     * A camera vendor registers a camera: body "devicereg{json}" with serialnum, manufactor and
     * key. ret 0 gives the checksum the camera keeps and the registrations left; 1 the serial is
     * registered already; 2 the vendor has none left; 500 the key is wrong.
     */
    private synchronized void deviceRegistration(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (!body.startsWith("devicereg")) {
                throw new IOException("not devicereg");
            }
            JSONObject reg = new JSONObject(body.substring("devicereg".length()));
            String serial = reg.getString("serialnum");
            String vendor = reg.getString("manufactor");
            answer = new JSONObject().put("f", "devicereg");
            File vendors = new File(mData, "vendors.txt");
            java.util.List<String> lines = vendors.isFile()
                    ? Files.readAllLines(vendors.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<>();
            int at = -1;
            for (int i = 0; i < lines.size(); i++) {
                String[] f = lines.get(i).split(" ");
                if (f.length == 3 && f[0].equals(vendor) && f[1].equals(reg.optString("key"))) {
                    at = i;
                }
            }
            if (at < 0) {
                answer.put("ret", 500).put("err", "key invalid");
            } else if (mRegistered.containsKey(serial)) {
                answer.put("ret", 1).put("checksum", mRegistered.get(serial)).put("err", "registered");
            } else {
                String[] f = lines.get(at).split(" ");
                int left = Integer.parseInt(f[2]);
                if (left <= 0) {
                    answer.put("ret", 2).put("err", "full");
                } else {
                    String checksum = hash(vendor + "/" + serial).substring(0, 40);
                    mRegistered.put(serial, checksum);
                    lines.set(at, f[0] + " " + f[1] + " " + (left - 1));
                    Files.write(vendors.toPath(), lines, StandardCharsets.UTF_8);
                    answer.put("ret", 0).put("checksum", checksum).put("count", left - 1);
                }
            }
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("f", "devicereg").put("ret", -1).put("err", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The newest firmware for the camera's module when it is newer than the camera's version. */
    private JSONObject deviceCheck(Map<String, String> p) throws Exception {
        String module = p.getOrDefault("module", "");
        int version = Integer.parseInt(p.getOrDefault("version", "0"));
        int newest = version;
        File[] files = new File(mData, "firmware").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.startsWith(module + "-") && name.endsWith(".zip")) {
                int v = Integer.parseInt(name.substring(module.length() + 1, name.length() - 4));
                newest = Math.max(newest, v);
            }
        }
        if (newest == version) {
            return new JSONObject().put("ret", "0").put("url", "").put("changelog", "").put("deviceid", "0");
        }
        File notes = new File(mData, "firmware/" + module + "-" + newest + ".txt");
        return new JSONObject().put("ret", "0")
                .put("url", url("/firmware/" + module + "-" + version + "-" + newest + ".zip"))
                .put("changelog", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "")
                .put("deviceid", p.getOrDefault("deviceid", "0"));
    }

    /** /firmware/MODULE-FROM-TO.zip is the firmware MODULE-TO.zip. */
    private void firmware(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/firmware/".length());
        Matcher m = Pattern.compile("(.+)-\\d+-(\\d+)\\.zip").matcher(name);
        File file = m.matches() ? new File(mData, "firmware/" + m.group(1) + "-" + m.group(2) + ".zip") : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange ex, JSONObject answer) throws IOException {
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The WeChat account of this phone, as the sign-in service knows it for an app. */
    private String openid(String appid) throws NoSuchAlgorithmException {
        // The openid comes from the appid alone, so in this stub every sign-in code for one app
        // gives the same account. WeChat gives each of its users a different openid for the same
        // app.
        return "o" + hash(appid == null ? "" : appid).substring(0, 27);
    }

    /**
     * WeChat's token for a sign-in code (the WeChat stand-in hands the app a fresh one each time):
     * a code is good once, and the app must name itself (appid and secret).
     */
    private JSONObject weChatToken(Map<String, String> p) {
        try {
            String code = p.getOrDefault("code", "");
            // Only that appid and secret are non-empty is checked here, so any secret passes.
            // WeChat rejects a secret that does not belong to the appid.
            if (p.getOrDefault("appid", "").isEmpty() || p.getOrDefault("secret", "").isEmpty()) {
                return new JSONObject().put("errcode", 40013).put("errmsg", "invalid appid");
            }
            // A code is refused here only when it is malformed or already used, and it never times
            // out. WeChat also rejects a sign-in code a few minutes after issuing it.
            if (!code.matches("[0-9a-f]{32}") || !mUsedCodes.add(code)) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            String token = hash(code + mRandom.nextLong()).substring(0, 40);
            String openid = openid(p.get("appid"));
            mWeChatTokens.put(token, openid);
            // expires_in promises 7200 seconds, but this stub never drops a token from
            // mWeChatTokens, so it keeps working past that, while WeChat's tokens stop working
            // when they expire. The unionid is built from the appid-based openid, so it differs
            // per app here, while WeChat keeps one unionid for a user across one developer's apps.
            return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", openid)
                    .put("unionid", "u" + openid.substring(1)).put("scope", "snsapi_userinfo");
        } catch (Exception e) {
            return code(UNKNOWN);
        }
    }

    private JSONObject weChatUser(Map<String, String> p) {
        try {
            String openid = mWeChatTokens.get(p.getOrDefault("access_token", ""));
            if (openid == null || !openid.equals(p.get("openid"))) {
                return new JSONObject().put("errcode", 40001).put("errmsg", "invalid token");
            }
            return new JSONObject().put("openid", openid).put("unionid", "u" + openid.substring(1))
                    .put("nickname", "WeChat user").put("headimgurl", url("/avatar/" + openid + ".png"));
        } catch (JSONException e) {
            return code(UNKNOWN);
        }
    }

    /** A round picture in a colour of its own for each user. */
    private void avatar(HttpExchange ex) throws IOException {
        String uid = ex.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x40000000 | (uid.hashCode() & 0xffffff), true).brighter());
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }
}
