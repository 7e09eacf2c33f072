/*
 * Checks how the main screen treats a Wi-Fi camera: the not-found view after a timeout, which UDP
 * discovery answers are kept, which discovered camera is chosen by Wi-Fi name, when the preview
 * starts, and how battery, countdown and record errors are shown. start() joins Wi-Fi and builds
 * MainActivity. startConnected() also starts the camera when none exists and waits for a full
 * connection. Some tests never create a camera or an activity, so tearDown null-checks both
 * fields.
 */
package com.zentatia.vpai.camera;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import com.zentatia.vpai.CameraTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.VPaiMainView;
import com.zentatia.vpai.util.NetworkListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraRulesTest {
    private CameraStandIn mCamera;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    private void start() {
        CameraTestSupport.joinWifi();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    private void startConnected() throws Exception {
        CameraTestSupport.joinWifi();
        // One test starts the camera itself and calls startConnected twice, so a camera that
        // already exists is reused rather than started again.
        if (mCamera == null) {
            mCamera = CameraTestSupport.startCamera();
        }
        start();
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer()
                && RemoteCameraConnectManager.instance().getRecDeviceInfo() != null
                && mActivity.findViewById(R.id.btn_takepicture).isShown());
    }

    @Test
    public void notFoundViewAfterTwentySecondsWithoutCamera() throws Exception {
        start();
        assertTrue(mActivity.findViewById(R.id.btn_cancel_wifi).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(mActivity.findViewById(R.id.btn_cancel_wifi).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mActivity.findViewById(R.id.btn_connect_wifi).isShown());
        assertFalse(mActivity.findViewById(R.id.btn_cancel_wifi).isShown());
    }

    @Test
    public void discoveryTakesOnlyTokenAnswersWithDeviceIdAndTheirPorts() throws Exception {
        List<NetworkListener.ServerInfo> found = new ArrayList<>();
        NetworkListener listener = new NetworkListener();
        listener.init(RuntimeEnvironment.getApplication(), (list, updated) -> {
            synchronized (found) {
                found.clear();
                found.addAll(list);
            }
        });
        // Passing null creates an unbound socket, so the reuse option can be set before bind.
        try (DatagramSocket camera = new DatagramSocket(null)) {
            camera.setReuseAddress(true);
            camera.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("vpai.camera.address")), 8721));
            String[] answers = {
                    "{\"token\":\"OTHER\",\"deviceid\":\"X1\"}",
                    "{\"token\":\"VPAI_TOKEN\",\"deviceid\":\"\"}",
                    "{\"token\":\"VPAI_TOKEN\",\"deviceid\":\"X3\",\"name\":\"cam\",\"version\":\"7\",\"mediaport\":9000,\"ctrlport\":9001}"};
            for (String answer : answers) {
                listener.requestServerBroadcast();
                DatagramPacket probe = new DatagramPacket(new byte[1024], 1024);
                camera.receive(probe);
                assertEquals("VPAI_TOKEN", new JSONObject(new String(probe.getData(), 0, probe.getLength(),
                        StandardCharsets.UTF_8)).getString("token"));
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                camera.send(new DatagramPacket(data, data.length, probe.getAddress(), probe.getPort()));
                // The pause gives the listener time to handle each answer before the next probe.
                Thread.sleep(300);
            }
        }
        waitFor("the camera entry", 5, () -> {
            synchronized (found) {
                return found.size() == 1;
            }
        });
        NetworkListener.ServerInfo si = found.get(0);
        assertEquals("X3", si.serialNo);
        assertEquals("cam", si.name);
        assertEquals(9000, si.mediaPort);
        assertEquals(9001, si.ctrlPort);
        listener.deinit();
    }

    @Test
    public void discoveryPrefersCameraWhoseSerialIsInTheWifiName() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"720vpai-BBB2\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ArrayList<NetworkListener.ServerInfo> list = new ArrayList<>();
        list.add(server("AAA1", "first"));
        list.add(server("", "no serial"));
        list.add(server("BBB2", "second"));
        discoveryCallback().serverNotify(list, true);
        VPaiMainView main = mActivity.findViewById(R.id.main_container);
        assertEquals("BBB2", main.mConnectedServerInfo.serialNo);

        // The choice is cleared first, so the assertion sees the second notification's pick. With
        // no serial in "720vpai-ZZZ9", the first entry, AAA1, is expected.
        main.mConnectedServerInfo = null;
        shadowOf(wifi).setExtraInfo("\"720vpai-ZZZ9\"");
        discoveryCallback().serverNotify(list, true);
        assertEquals("AAA1", main.mConnectedServerInfo.serialNo);
    }

    /**
     * The discovery callback lives in a private field of the CameraControlView held by
     * RemoteCameraConnectManager, so it is read by reflection.
     */
    private NetworkListener.ServerFoundCallBack discoveryCallback() throws Exception {
        Field f = CameraControlView.class.getDeclaredField("mVpaiDiscoveryFoundCallBack");
        f.setAccessible(true);
        return (NetworkListener.ServerFoundCallBack) f.get(RemoteCameraConnectManager.instance().mCameraControlView);
    }

    private static NetworkListener.ServerInfo server(String serial, String name) {
        NetworkListener.ServerInfo si = new NetworkListener.ServerInfo();
        si.serialNo = serial;
        si.name = name;
        // All entries share one address, so only the serial and the Wi-Fi name decide the choice.
        si.ipAddr = "127.0.0.9";
        return si;
    }

    @Test
    public void liveStreamingCameraKeepsItsStreamAndGetsNoPreview() throws Exception {
        mCamera = CameraTestSupport.startCamera();
        // With live status 1 the camera must get no preview. A fixed wait and an idle loop stand
        // in for polling, since the check is that nothing happens. With status 2 a new activity
        // must start the preview.
        mCamera.setLiveStatus(1);
        startConnected();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mCamera.isPreviewing());

        mController.pause().stop().destroy();
        mCamera.setLiveStatus(2);
        startConnected();
        waitFor("the preview", 10, () -> mCamera.isPreviewing());
    }

    @Test
    public void batteryIconBands() throws Exception {
        startConnected();
        ImageView battery = mActivity.findViewById(R.id.battery);
        // Each row is {remaining battery, externalpower, expected icon}. The rows cover both sides
        // of each boundary: 21 gives battery0, 22 to 50 give battery1, 51 to 90 give battery2, and
        // 91 gives battery3. Externalpower 1 or 2 gives battery_adp even at 10.
        int[][] bands = {{21, 0, R.drawable.battery0}, {22, 0, R.drawable.battery1}, {50, 0, R.drawable.battery1},
                {51, 0, R.drawable.battery2}, {90, 0, R.drawable.battery2}, {91, 0, R.drawable.battery3},
                {10, 1, R.drawable.battery_adp}, {10, 2, R.drawable.battery_adp}};
        for (int[] band : bands) {
            // Device info is fed in directly as JSON, and the looper is idled so the posted icon
            // update runs before the drawable's resource id is compared.
            RemoteCameraConnectManager.instance().onDevicesInfo(new JSONObject().put("ret", 0)
                    .put("remainbattery", band[0]).put("externalpower", band[1]).toString());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("battery " + band[0] + "/" + band[1], band[2],
                    shadowOf(battery.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void countdownShowsEachSecondAndStopsWhenTheCameraIsLost() throws Exception {
        startConnected();
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.camera_countdown));
        PopupWindow menu = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        // Choosing 10 in the countdown popup shows "10" at once and "9" after one second on the
        // main looper.
        menu.getContentView().findViewById(R.id.btn_menu_contdown_10).performClick();
        TextView countdown = mActivity.findViewById(R.id.txt_takepicture_countdown);
        assertEquals("10", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("9", countdown.getText().toString());

        // Losing the camera must clear the countdown text, and no picture may have been taken.
        mCamera.stop();
        waitFor("the disconnect", 15, () -> "".contentEquals(countdown.getText()));
        assertEquals(0, mCamera.fileCount());
    }

    @Test
    public void recordErrorCodesShowTheirMessages() throws Exception {
        startConnected();
        // Stopping straight after starting must be refused as too short, hide the record status,
        // and leave no file on the camera.
        mActivity.findViewById(R.id.btn_record).performClick();
        waitFor("the recording", 10, () -> mActivity.findViewById(R.id.record_status).isShown());
        mActivity.findViewById(R.id.btn_record).performClick();
        waitFor("too short", 10, () -> mActivity.getString(R.string.record_too_short).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mActivity.findViewById(R.id.record_status).isShown());
        assertEquals(0, mCamera.fileCount());

        mCamera.setCardFull(true);
        mActivity.findViewById(R.id.btn_record).performClick();
        // With the camera's card marked full, a recording start must show the storage error.
        // showedToast matches any toast shown, not only the latest. The take-picture button stays
        // visible.
        waitFor("card full", 10, () -> ShadowToast.showedToast(mActivity.getString(R.string.err_mediarecorder_storage_not_enough)));
        assertTrue(mActivity.findViewById(R.id.btn_takepicture).isShown());
    }
}
