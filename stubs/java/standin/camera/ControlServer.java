/*
 * Part of the camera stand-in (see CameraStandIn): the control WebSocket at /req. Each request's
 * "action" is answered with the same action and cookie and a "ret" of 0, or an error code, from
 * the camera's state.
 */
package standin.camera;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;

class ControlServer extends WebSocketServer {
    final CameraStandIn mCamera;
    private volatile String mLanguage;
    private volatile String mClock;
    /** open once it listens, on a port of its own that the control port hands upgrades on to */
    final java.util.concurrent.CountDownLatch mListening = new java.util.concurrent.CountDownLatch(1);

    ControlServer(CameraStandIn camera, InetSocketAddress address) {
        super(address);
        mCamera = camera;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/req".equals(handshake.getResourceDescriptor())) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            JSONObject answer = answer(request.optString("action"), request);
            if (answer == null) {
                return;
            }
            answer.put("action", request.optString("action"));
            if (request.has("cookie")) {
                answer.put("cookie", request.getInt("cookie"));
            }
            conn.send(answer.toString());
        } catch (JSONException e) {
            conn.send("{\"ret\":-1}");
        }
    }

    /** The answer to one action, without action and cookie; null sends nothing. */
    JSONObject answer(String action, JSONObject request) throws JSONException {
        switch (action) {
            case "getdeviceinfo":
                return mCamera.deviceInfo().put("ret", 0);
            case "setlanguage":
                mLanguage = request.optString("language", null);
                return new JSONObject().put("ret", mLanguage == null ? -1 : 0);
            case "synctime":
                if (request.has("date") && request.has("time")) {
                    mClock = request.getString("date") + " " + request.getString("time");
                }
                return new JSONObject().put("ret", mClock == null ? -1 : 0)
                        .put("date", request.optString("date", null))
                        .put("time", request.optString("time", null))
                        .put("timezone", request.optString("timezone", null));
            case "filelist":
                return new JSONObject().put("ret", 0).put("list", mCamera.fileList());
            case "deletefiles":
                return new JSONObject().put("ret", delete(request.optJSONArray("list")));
            case "getwifilist":
                return wifiList();
            case "setwifistationinfo":
                return join(request.optString("ssid"), request.optString("password"));
            case "forgetnetwork":
                return forget(request.optString("ssid"));
            case "enableinternet":
                mCamera.stationEnabled = request.optInt("status", 0) == 1 ? 1 : 0;
                return new JSONObject().put("ret", 0);
            case "setwifiscaninterval":
                int interval = request.optInt("interval", 0);
                if (interval > 0) {
                    mCamera.scanInterval = interval;
                }
                return new JSONObject().put("ret", interval > 0 ? 0 : -1);
            case "setwifiapinfo":
                String password = request.optString("password");
                if (password.length() >= 8) {
                    mCamera.apPassword = password;
                }
                return new JSONObject().put("ret", password.length() >= 8 ? 0 : -1);
            case "devicereg":
                return Authorization.answer(mCamera, request);
            case "updatedevice":
                return mCamera.firmware.announce(request);
            case "restartdevice":
                mCamera.restart();
                return new JSONObject().put("ret", 0);
            default:
                return new JSONObject().put("ret", -1);
        }
    }

    private JSONObject network(String ssid) throws JSONException {
        String[] n = mCamera.air.get(ssid);
        return new JSONObject().put("ssid", ssid).put("security", n[0]).put("signal", Integer.parseInt(n[1]));
    }

    private JSONObject wifiList() throws JSONException {
        JSONArray list = new JSONArray();
        for (String ssid : mCamera.air.keySet()) {
            if (!ssid.equals(mCamera.current)) {
                list.put(network(ssid));
            }
        }
        JSONObject answer = new JSONObject().put("ret", 0).put("list", list).put("internet", mCamera.stationEnabled);
        if (mCamera.current != null) {
            answer.put("current", network(mCamera.current));
        }
        return answer;
    }

    /** Joins a network it sees when the password is that network's. */
    private JSONObject join(String ssid, String password) throws JSONException {
        String[] n = mCamera.air.get(ssid);
        if (n == null || !n[2].equals("none".equals(n[0]) ? "" : password)) {
            return new JSONObject().put("ret", -1);
        }
        mCamera.known.put(ssid, password);
        mCamera.current = ssid;
        return new JSONObject().put("ret", 0);
    }

    private JSONObject forget(String ssid) throws JSONException {
        if (mCamera.known.remove(ssid) == null) {
            return new JSONObject().put("ret", -1);
        }
        if (ssid.equals(mCamera.current)) {
            mCamera.current = null;
        }
        return new JSONObject().put("ret", 0);
    }

    private int delete(JSONArray list) {
        if (list == null || list.length() == 0) {
            return -1;
        }
        int ret = 0;
        for (int i = 0; i < list.length(); i++) {
            String name = list.optJSONObject(i) == null ? "" : list.optJSONObject(i).optString("filename");
            File f = new File(mCamera.dcim(), name);
            if (name.isEmpty() || name.contains("/") || !f.delete()) {
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public void onMessage(WebSocket conn, java.nio.ByteBuffer frame) {
        mCamera.firmware.frame(conn, frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        mListening.countDown();
    }
}
