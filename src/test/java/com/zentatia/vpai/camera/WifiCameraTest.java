/*
 * Drives MainActivity under Robolectric against a camera started by CameraTestSupport over a
 * joined Wi-Fi network, checking live view, battery, pictures, recording and display settings.
 * setUp registers a fake "video/avc" decoder in ShadowMediaCodec that counts frames and records
 * the surface it was configured with. It then empties the gallery and starts the camera. Each test
 * calls startConnected, which builds the activity and waits until the connection and the camera
 * controls are up. tearDown destroys any activity still held in mController before stopping the
 * camera, and photos and findText inspect the gallery folder and the view tree.
 */
package com.zentatia.vpai.camera;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import com.zentatia.vpai.CameraTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.gallery.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
    private CameraStandIn mCamera;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Incremented by the fake decoder for every input buffer it processes; the live-view test
     * waits for more than five.
     */
    private final AtomicInteger mDecodedFrames = new AtomicInteger();
    /**
     * The surface the app configured the decoder with, later compared to the spherical player's
     * decode surface.
     */
    private final AtomicReference<android.view.Surface> mDecodeSurface = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Both buffer sizes are 64 * 1024 = 65536 bytes; process copies each input buffer to the
        // output unchanged while counting it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        mDecodedFrames.incrementAndGet();
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        mDecodeSurface.set(surface);
                    }
                }));
        // Emptying the gallery first lets the picture test count jpg files from zero.
        CameraTestSupport.emptyGallery();
        CameraTestSupport.joinWifi();
        mCamera = CameraTestSupport.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            // Null when the test never started the activity, or when the test already destroyed it
            // itself, as the display-options test does before restarting.
            mController.pause().stop().destroy();
        }
        mCamera.stop();
    }

    /**
     * All four conditions must hold at once: the web-server link, non-null device info, a visible
     * camera view and a shown take-picture button; 20 is the limit passed to waitFor.
     */
    private void startConnected() throws InterruptedException {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer()
                && RemoteCameraConnectManager.instance().getRecDeviceInfo() != null
                && mActivity.findViewById(R.id.camera_view).getVisibility() == View.VISIBLE
                && mActivity.findViewById(R.id.btn_takepicture).isShown());
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void connectsShowsLiveViewAndBatteryThenDisconnects() throws Exception {
        // A level of 95 must lead to the battery3 drawable asserted below.
        mCamera.setBattery(95, 0);
        startConnected();
        assertEquals("SI0001", RemoteCameraConnectManager.instance().getRecDeviceInfo().deviceid);
        waitFor("decoded frames", 10, () -> mDecodedFrames.get() > 5);
        SphericalMediaPlayer renderer = mActivity.findViewById(R.id.spherical_media_player);
        // Equality shows that the frames the app feeds the decoder are rendered on the spherical
        // player's own surface.
        assertEquals(renderer.getVideoDecodeSurface(), mDecodeSurface.get());
        ImageView battery = mActivity.findViewById(R.id.battery);
        waitFor("the battery icon", 15, () -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.battery3, org.robolectric.Shadows.shadowOf(battery.getDrawable()).getCreatedFromResId());

        // Stopping the camera mid-test must bring up the disconnect toast and put the connect view
        // back.
        mCamera.stop();
        waitFor("the disconnect", 15, () -> mActivity.getString(R.string.error_disconnect).equals(latestToast())
                && mActivity.findViewById(R.id.view_connect).getVisibility() == View.VISIBLE);
        assertTrue(mActivity.findViewById(R.id.btn_connect_wifi).isShown());
    }

    @Test
    public void takesPicturesByTapCountdownAndVolumeKey() throws Exception {
        startConnected();
        // Pictures land here as jpg files, which photos counts.
        File gallery = new File(Config.VPAI_CAMERA_PATH);

        mActivity.findViewById(R.id.btn_takepicture).performClick();
        // A picture counts only when it is in the phone's gallery and the camera's own file count
        // is back to 0, so it has been moved off the camera.
        waitFor("the first picture", 20, () -> photos(gallery) == 1 && mCamera.fileCount() == 0
                && mActivity.getString(R.string.takepic_ok).equals(latestToast()));

        // Choosing 5 in the countdown popup shows "5" at once, and the text is cleared again after
        // the picture is taken.
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.camera_countdown));
        PopupWindow menu = org.robolectric.Shadows.shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_menu_contdown_5).performClick();
        TextView countdown = mActivity.findViewById(R.id.txt_takepicture_countdown);
        assertEquals("5", countdown.getText().toString());
        waitFor("the countdown picture", 30, () -> photos(gallery) == 2 && mCamera.fileCount() == 0);
        assertEquals("", countdown.getText().toString());

        // Waits until the take-picture button is enabled again before pressing the volume key, so
        // the press is checked against a ready camera screen.
        waitFor("the button back", 15, () -> mActivity.findViewById(R.id.btn_takepicture).isEnabled());
        // A full volume-up press, down then up, must take a third picture.
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        mActivity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("the volume-key picture", 20, () -> photos(gallery) == 3 && mCamera.fileCount() == 0);

        mActivity.findViewById(R.id.my_gallery).performClick();
        // gallery.list() has no set order, so any one of the three names is used; its time string
        // must appear somewhere in the grid.
        String shown = Util.name2TimeString(gallery.list()[0]);
        waitFor("the gallery listing", 10, () -> findText(mActivity.findViewById(R.id.gridview), shown));
    }

    @Test
    public void recordsWithTimerOnTheCamera() throws Exception {
        startConnected();
        mActivity.findViewById(R.id.btn_record).performClick();
        TextView timer = mActivity.findViewById(R.id.record_status);
        // The timer must count up to 00:00:03 while the take-picture button is hidden during
        // recording.
        waitFor("the record timer", 15, () -> timer.isShown() && timer.getText().toString().equals("00:00:03"));
        assertFalse(mActivity.findViewById(R.id.btn_takepicture).isShown());

        mActivity.findViewById(R.id.btn_record).performClick();
        waitFor("the stop", 15, () -> mActivity.getString(R.string.record_ok).equals(latestToast()));
        assertFalse(timer.isShown());
        // Unlike pictures, the recording stays on the camera, so exactly one file remains there.
        assertEquals(1, mCamera.fileCount());
    }

    @Test
    public void displayOptionsChangeTheViewAndStayInConfig() throws Exception {
        startConnected();
        // Clicking the panorama item and then its fisheye choice sets projection mode 2 in Config
        // and relabels the panorama item with the fisheye string.
        mActivity.findViewById(R.id.displaymode_panorama).performClick();
        mActivity.findViewById(R.id.displaymode_fisheye).performClick();
        assertEquals(2, Config.instance().getProjectionMode());
        assertEquals(mActivity.getString(R.string.str_fisheye),
                ((TextView) mActivity.findViewById(R.id.displaymode_panorama).findViewById(R.id.imagetext_text)).getText().toString());

        mActivity.findViewById(R.id.interactivemode_motion).performClick();
        // Interactive modes map to Config values: motion is 3 and touch is 1.
        assertEquals(3, Config.instance().getPlayerInteractiveMode());
        mActivity.findViewById(R.id.interactivemode_touch).performClick();
        assertEquals(1, Config.instance().getPlayerInteractiveMode());

        mActivity.findViewById(R.id.displaymode_vr).performClick();
        SphericalMediaPlayer renderer = mActivity.findViewById(R.id.spherical_media_player);
        // Entering VR sets display mode 102, forces landscape and hides the action bar; the second
        // click restores mode 101 and portrait.
        assertEquals(102, renderer.getDisplayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        assertFalse(mActivity.getActionBar().isShowing());
        // the system shows its bars again by itself; leaving full screen must not hide them
        mActivity.getWindow().getDecorView().setSystemUiVisibility(0);
        mActivity.findViewById(R.id.displaymode_vr).performClick();
        // Masking with SYSTEM_UI_FLAG_HIDE_NAVIGATION checks only that this one bit is clear after
        // leaving VR.
        assertEquals(0, mActivity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(101, renderer.getDisplayMode());
        waitFor("the action bar back", 5, () -> mActivity.getActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());

        // Destroying and rebuilding the activity checks that the settings are read back rather
        // than kept in the old views; mController is nulled so tearDown does not destroy it twice.
        mController.pause().stop().destroy();
        mController = null;
        startConnected();
        assertEquals(mActivity.getString(R.string.str_fisheye),
                ((TextView) mActivity.findViewById(R.id.displaymode_panorama).findViewById(R.id.imagetext_text)).getText().toString());
        // After the restart the motion item must read as selected and the touch item must not.
        assertTrue(((com.zentatia.vpai.widget.HorizontalImageText) mActivity.findViewById(R.id.interactivemode_motion)).isSelected());
        assertFalse(((com.zentatia.vpai.widget.HorizontalImageText) mActivity.findViewById(R.id.interactivemode_touch)).isSelected());
    }

    private static int photos(File dir) {
        // A null listing, as for a missing folder, counts as 0; only names ending in .jpg are
        // counted.
        String[] names = dir.list((d, n) -> n.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly, returning true on the first match.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
