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
            default:
                return new JSONObject().put("ret", -1);
        }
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
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
