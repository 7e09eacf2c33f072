/*
 * Tests SettingActivity and WiFiListActivity against a running camera and vendor server. setUp
 * empties the gallery, joins Wi-Fi, starts the camera and server, opens MainActivity, and waits
 * until the connection is made. Each test opens the settings page from the main menu and checks
 * three things: what the page shows from the camera's device info, what it changes on the camera
 * (read back through the CameraStandIn getters), and what it stores in the default preferences.
 * Tear-down destroys the main activity before stopping the camera and the server.
 */
package com.zentatia.vpai.camera;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.vpai.VrPlayer.WebSocketMediaPlayer;
import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.websocket.MediaWebSocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.camera.CameraStandIn;
import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CameraStandIn mCamera;
    private VendorServer mServer;
    private ActivityController<MainActivity> mMain;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        CameraTestSupport.emptyGallery();
        CameraTestSupport.joinWifi();
        mCamera = CameraTestSupport.startCamera();
        mServer = ServerTestSupport.startServer();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        // All three must hold: a web-server connection, device info received, and the take-picture
        // button showing. The tests read getRecDeviceInfo and tap camera buttons straight after
        // this.
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer()
                && RemoteCameraConnectManager.instance().getRecDeviceInfo() != null
                && mActivity.findViewById(R.id.btn_takepicture).isShown());
    }

    @After
    public void tearDown() throws Exception {
        mMain.pause().stop().destroy();
        mCamera.stop();
        mServer.stop();
    }

    /**
     * The menu item is passed straight to onOptionsItemSelected as a RoboMenuItem. The recorded
     * intent is checked to be for SettingActivity and then built with setup().
     */
    private SettingActivity openSettings() {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.camera_setting));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceInfoAndItsResolutionAndSoundReachTheLiveView() throws Exception {
        SettingActivity settings = openSettings();
        // The expected model, serial, version, free card space (formatted into the
        // sdcard_cap_free_memory string) and default resolution 1920x960 all come from the
        // camera's device info.
        assertEquals("V720", text(settings, R.id.device_type));
        assertEquals("SI0001", text(settings, R.id.device_serialno));
        assertEquals("1280", text(settings, R.id.device_version));
        assertEquals(settings.getString(R.string.sdcard_cap_free_memory, "32000MB"), text(settings, R.id.device_sdcard_capacity));
        assertEquals("1920x960", text(settings, R.id.txt_resolution));

        // The resolution choice is a dialog whose ListView is found by searching its decor view.
        // Item 0 is 2048x1024, which must show on the page and be saved under CAMERA_RESOLUTION.
        settings.findViewById(R.id.view_resolution).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        shadowOf(list).performItemClick(0);
        assertEquals("2048x1024", text(settings, R.id.txt_resolution));
        assertEquals("2048x1024", PreferenceManager.getDefaultSharedPreferences(settings).getString("CAMERA_RESOLUTION", ""));
        // The audio flag defaults to false, so one tap must store true.
        settings.findViewById(R.id.swith_audio).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(SettingActivity.CAMERA_AUDIO_FLAG, false));

        // The preview is stopped and started again, so the checks below run on a preview begun
        // after the new resolution and audio settings.
        mMain.pause();
        waitFor("the preview stopped", 10, () -> !mCamera.isPreviewing());
        mMain.resume();
        waitFor("the preview again", 10, () -> mCamera.isPreviewing());
        mActivity.findViewById(R.id.btn_takepicture).performClick();
        File gallery = new File(com.zentatia.vpai.Config.VPAI_CAMERA_PATH);
        // The camera must end with no files and the gallery with exactly one. The picture's width
        // is checked to be a quarter of the chosen 2048, that is 512.
        waitFor("the picture", 20, () -> gallery.list() != null && gallery.list().length == 1 && mCamera.fileCount() == 0);
        java.awt.image.BufferedImage photo = javax.imageio.ImageIO.read(gallery.listFiles()[0]);
        assertEquals(2048 / 4, photo.getWidth());
        waitFor("sound frames", 10, () -> audioFrames() > 0);
    }

    /**
     * Reaches the frame counter through a chain of casts: the VideoView's player must wrap a
     * WebSocketMediaPlayer whose controller is a MediaWebSocketClient, otherwise a
     * ClassCastException ends the test.
     */
    private int audioFrames() {
        com.pelvevan.vpai.VrPlayer.VideoView view = mActivity.findViewById(R.id.camera_view);
        MediaWebSocketClient client = (MediaWebSocketClient) ((WebSocketMediaPlayer) view.getPlayer().getPlayer()).getWebSocketController();
        return client.mAudioFrames;
    }

    /**
     * Searches the view tree depth first and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void hotspotPasswordNeedsTheCameraWifiAndEightCharacters() throws Exception {
        WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.config_hotpot_passwd_btn).performClick();
        assertEquals(settings.getString(R.string.err_not_open_camera_wifi), ShadowToast.getTextOfLatestToast());

        WifiInfo info = wifi.getConnectionInfo();
        // The SSID "720VPAI-SI0001" carries the camera's serial SI0001, which is what the page
        // needs before it opens the password view.
        shadowOf(info).setSSID("720VPAI-SI0001");
        shadowOf(wifi).setConnectionInfo(info);
        settings.findViewById(R.id.config_hotpot_passwd_btn).performClick();
        assertTrue(settings.findViewById(R.id.config_hotpot_passwd_view).isShown());
        ((EditText) settings.findViewById(R.id.hotpot_passwd_edittext)).setText("short");
        settings.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        assertEquals(settings.getString(R.string.err_invalid_passwd_length), ShadowToast.getTextOfLatestToast());

        ((EditText) settings.findViewById(R.id.hotpot_passwd_edittext)).setText("newpass123");
        settings.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        // A successful update finishes the page, sets the camera's password, and sends the user to
        // the system Wi-Fi settings.
        waitFor("the new password", 10, () -> settings.isFinishing());
        assertEquals("newpass123", mCamera.apPassword());
        assertEquals(settings.getString(R.string.ok_update_camera_wifi_passwd), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraInternetListsJoinsForgetsAndSwitches() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.config_camera_internet_view).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<WiFiListActivity> controller = Robolectric.buildActivity(WiFiListActivity.class, intent).setup();
        WiFiListActivity wifi = controller.get();
        ListView list = wifi.findViewById(R.id.wifilist);
        waitFor("the networks", 10, () -> list.getAdapter().getCount() == 3);
        assertEquals(5, mCamera.scanInterval());

        shadowOf(list).performItemClick(0);
        assertEquals("HomeNet", text(wifi, R.id.wifi_ssid_txtview));
        ((EditText) wifi.findViewById(R.id.wifi_passwd_edittext)).setText("wrong");
        wifi.findViewById(R.id.btn_connect_wifi).performClick();
        // A wrong password gets config_camera_wifi_error; the right one makes HomeNet the current
        // network both on the page and on the camera.
        waitFor("the refusal", 10, () -> wifi.getString(R.string.config_camera_wifi_error).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) wifi.findViewById(R.id.wifi_passwd_edittext)).setText("homepass1");
        wifi.findViewById(R.id.btn_connect_wifi).performClick();
        waitFor("the joined network", 10, () -> "HomeNet".equals(text(wifi, R.id.cur_wifi_ssid))
                && wifi.findViewById(R.id.cur_wifi_view).isShown());
        assertEquals("HomeNet", mCamera.currentNetwork());

        wifi.findViewById(R.id.swith_wifi).performClick();
        waitFor("internet on", 10, () -> wifi.getString(R.string.ok_camera_connect_internet).equals(ShadowToast.getTextOfLatestToast()));

        // Tapping the current network opens a dialog; its positive button must make the camera
        // forget the network and hide the current-network row.
        wifi.findViewById(R.id.cur_wifi_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the forgotten network", 10, () -> mCamera.currentNetwork() == null
                && !wifi.findViewById(R.id.cur_wifi_view).isShown());

        controller.pause();
        // Pausing the page must slow the camera's scan to 60.
        waitFor("the slow scan", 5, () -> mCamera.scanInterval() == 60);
        // The version is changed from the 1280 shown earlier to 1200, and resuming must then leave
        // the scan interval at 60.
        RemoteCameraConnectManager.instance().onDevicesInfo(new org.json.JSONObject().put("ret", 0).put("version", 1200).toString());
        controller.resume();
        // There is nothing to poll when checking that no change happens, so a fixed sleep gives
        // any request time to reach the camera first.
        Thread.sleep(500);
        assertEquals(60, mCamera.scanInterval());
    }

    @Test
    public void vendorAuthorizationAfterFiveTapsAnswersWithTheServersOutcome() throws Exception {
        // The server's vendor file gets one entry with the three fields "acme", "KEY123" and "2".
        Files.write(new File(mServer.data(), "vendors.txt").toPath(), "acme KEY123 2\n".getBytes(StandardCharsets.UTF_8));
        SettingActivity settings = openSettings();
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.device_serialno_layout).performClick();
        }
        // Four taps must show the authorize_steps toast with 1, since the fifth tap opens the
        // dialog.
        assertEquals(settings.getString(R.string.authorize_steps, 1), ShadowToast.getTextOfLatestToast());
        // The main looper is advanced 2 seconds before each group of taps, as each group is
        // expected to start counting from zero after such a pause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        authorize(settings, "acme", "WRONG");
        // A wrong key shows the key error; the right key shows a success count of 1 and fills the
        // device's devcheck; the same key again shows the duplicate error.
        waitFor("the key refusal", 10, () -> settings.getString(R.string.test_authorize_err_key).equals(progressText()));

        authorize(settings, "acme", "KEY123");
        waitFor("the authorization", 10, () -> settings.getString(R.string.test_authorize_success_count, 1).equals(progressText()));
        waitFor("the device check", 10, () -> !RemoteCameraConnectManager.instance().getRecDeviceInfo().devcheck.isEmpty());

        authorize(settings, "acme", "KEY123");
        waitFor("the duplicate", 10, () -> settings.getString(R.string.test_authorize_err_duplicate).equals(progressText()));
    }

    /** The fifth tap on the serial number opens the vendor dialog. */
    private static void authorize(SettingActivity settings, String name, String key) throws Exception {
        // The looper is idled once more after the click so that the dialog's handler runs before
        // the caller starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.device_serialno_layout).performClick();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.manufactory_name)).setText(name);
        ((EditText) d.findViewById(R.id.manufactory_key)).setText(key);
        d.findViewById(R.id.manufactory_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest dialog's message only when that dialog is a ProgressDialog, and ""
     * otherwise, so the waits keep polling while another dialog is on top.
     */
    private static String progressText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }
}
