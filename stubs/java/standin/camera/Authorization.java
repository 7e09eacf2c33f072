/*
 * Part of the camera stand-in (see CameraStandIn): the vendor authorization ("devicereg"). With a
 * key, the camera registers itself with the vendor's server (the server setting) and answers with
 * the server's outcome; with a checksum (from a USB camera's app), it saves it as its devcheck.
 */
package standin.camera;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Authorization {
    /** the camera's ret codes */
    private static final int OK = 0;
    private static final int SAVE_FAILED = 3;
    private static final int NETWORK_ERROR = 5;
    private static final int KEY_INVALID = 500;

    private Authorization() {
    }

    static JSONObject answer(CameraStandIn camera, JSONObject request) throws JSONException {
        String manufactory = request.optString("manufactory");
        if (request.has("checksum")) {
            String checksum = request.optString("checksum");
            if (checksum.isEmpty()) {
                return new JSONObject().put("ret", SAVE_FAILED);
            }
            camera.devcheck = checksum;
            camera.manufactory = manufactory;
            return new JSONObject().put("ret", OK).put("cksum", checksum);
        }
        JSONObject server;
        try {
            server = register(camera, manufactory, request.optString("key"));
        } catch (Exception e) {
            return new JSONObject().put("ret", NETWORK_ERROR);
        }
        int ret = server.optInt("ret", -1);
        if (ret == KEY_INVALID) {
            return new JSONObject().put("ret", KEY_INVALID);
        }
        if (ret == OK) {
            camera.devcheck = server.optString("checksum");
            camera.manufactory = manufactory;
        }
        // the server's outcome: 0 done, 1 registered before, 2 no registrations left
        return new JSONObject().put("ret", OK).put("servcode", ret).put("count", server.optInt("count", -1))
                .put("servmsg", server.optString("err"));
    }

    /** The same request the app sends for a USB camera. */
    private static JSONObject register(CameraStandIn camera, String manufactory, String key) throws Exception {
        String server = System.getProperty("vpai.server");
        if (server == null) {
            throw new IllegalStateException("no server");
        }
        JSONObject info = camera.deviceInfo();
        String body = String.format("devicereg{\"serialnum\":\"%s\", \"manufactor\":\"%s\", \"version\":\"%s\", "
                        + "\"model\":\"%s\", \"product\":\"%s\", \"key\":\"%s\"}", camera.deviceId, manufactory,
                info.get("version"), info.get("module"), info.get("product"), key);
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return new JSONObject(answer.toString(StandardCharsets.UTF_8));
        }
    }
}
