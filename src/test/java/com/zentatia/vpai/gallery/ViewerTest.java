package com.zentatia.vpai.gallery;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.zentatia.common.share.ShareModeDialog;
import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The gallery folder from setUp: files put here appear in the listing, and downloads from the
     * camera are expected here.
     */
    private File mDir;
    /**
     * Stays null unless a test launches MainActivity, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * Set only by the remote tests; tearDown stops it when present.
     */
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        mDir = GalleryFiles.folder();
        CameraTestSupport.joinWifi();
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    /** The viewer the gallery opens for its only file. */
    private Intent openFromGallery() throws InterruptedException {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        main.findViewById(R.id.my_gallery).performClick();
        GalleryView gallery = main.findViewById(R.id.local_files_view);
        waitFor("the listing", 10, () -> !gallery.findViewById(R.id.phone_no_file).isShown());
        // Position 0 is the only file in the folder; parent and view are null because the handler
        // is called directly.
        gallery.onItemClick(null, null, 0, 0);
        // Robolectric only records the start, so the test builds the viewer from this intent
        // itself.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void remoteVideoDownloadsAndDeletesOnTheCamera() throws Exception {
        File storage = Files.createTempDirectory("camera").toFile();
        mCamera = CameraTestSupport.startCamera(storage);
        // The file goes under DCIM in the camera's storage, matching the /DCIM/ path of the URL
        // built below.
        File onCamera = GalleryFiles.video(new File(storage, "DCIM"), "V2026_01_07_10_00_00.mp4", 7);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer());
        // The camera is reached at the vpai.camera.address setting on port 8080.
        String url = "http://" + System.getProperty("vpai.camera.address") + ":8080/DCIM/" + onCamera.getName();
        // MediaInfo(5000, 0) gives a 5000 ms duration with no preparation delay, registered under
        // the exact URL the viewer will pass to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(mMain.get(), VideoActivity.class).setData(Uri.parse(url))
                .putExtra(VideoActivity.KEY_REMOTE, true)
                .putExtra(VideoActivity.KEY_FILE_NAME, onCamera.getName())
                .putExtra(VideoActivity.KEY_FILE_SIZE, onCamera.length());
        VideoActivity viewer = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Runs the posted prepare and start callbacks before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(viewer).isPlaying());

        downloadThenDeleteOnCamera(viewer, onCamera);
    }

    /**
     * Builds the intent a remote photo viewer needs; the camera URL goes both into the data and
     * into KEY_URL_STRING.
     */
    private Intent remote(String name, long size) {
        String url = "http://" + System.getProperty("vpai.camera.address") + ":8080/DCIM/" + name;
        return new Intent(mMain.get(), PhotoActivity.class).setData(Uri.parse(url))
                .putExtra(PhotoActivity.KEY_REMOTE, true)
                .putExtra(PhotoActivity.KEY_URL_STRING, url)
                .putExtra(PhotoActivity.KEY_PHOTO_CURRENT, name)
                .putExtra(PhotoActivity.KEY_FILE_SIZE, size);
    }

    /**
     * Copies the current configuration and changes only the orientation, so configurationChange
     * sees nothing else differ.
     */
    private static Configuration turned(android.app.Activity activity, int orientation) {
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = orientation;
        return turned;
    }

    /**
     * Reads the private field mVrMediaPlayer by reflection, so renaming that field or changing its
     * type breaks every video test.
     */
    private static MediaPlayer player(VideoActivity viewer) throws Exception {
        java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("mVrMediaPlayer");
        f.setAccessible(true);
        return ((com.pelvevan.vpai.VrPlayer.VrMediaPlayer) f.get(viewer)).getPlayer();
    }

    /** A remote viewer's download into the gallery, then its deletion of the file on the camera. */
    private void downloadThenDeleteOnCamera(android.app.Activity viewer, File onCamera) throws InterruptedException {
        viewer.findViewById(R.id.id_download).performClick();
        // The download must land in the gallery folder under the camera's file name; completion is
        // judged by the lengths matching.
        File downloaded = new File(mDir, onCamera.getName());
        waitFor("the download", 10, () -> downloaded.length() == onCamera.length());

        viewer.findViewById(R.id.id_delete).performClick();
        confirmDelete();
        // Both must hold: the camera's file is gone and the success toast is the latest one.
        waitFor("the deletion on the camera", 10, () -> !onCamera.exists()
                && viewer.getString(R.string.tip_delete_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void confirmDelete() {
        // Assumes the latest dialog is the delete confirmation and an AlertDialog; its positive
        // button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localPhotoShowsChangesViewSharesAndDeletes() throws Exception {
        File photo = GalleryFiles.photo(mDir, "P2026_01_05_10_00_00.jpg", 5);
        Intent intent = openFromGallery();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        SphericalMediaPlayer renderer = viewer.findViewById(R.id.spherical_media_player);
        assertNotNull(((ImageView) renderer.getChildAt(0)).getDrawable());
        // The expected title is the date and time carried in the file name P2026_01_05_10_00_00.
        assertEquals("2026/01/05 10:00:00", ((TextView) viewer.findViewById(R.id.file_title)).getText().toString());

        // Each mode tap must reach both the renderer and Config, and the assertions read the
        // stored values back as raw numbers.
        viewer.findViewById(R.id.displaymode_panorama).performClick();
        viewer.findViewById(R.id.displaymode_asteroid).performClick();
        assertEquals(1, Config.instance().getProjectionMode());
        viewer.findViewById(R.id.interactivemode_motion).performClick();
        assertEquals(3, Config.instance().getPlayerInteractiveMode());
        // The VR tap switches the display mode from 101 to 102 and sets the full-screen window
        // flag; a second tap switches back to 101.
        viewer.findViewById(R.id.displaymode_vr).performClick();
        assertEquals(102, renderer.getDisplayMode());
        assertEquals(102, Config.instance().getPlayerDisplayMode());
        assertTrue((viewer.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        viewer.findViewById(R.id.displaymode_vr).performClick();
        assertEquals(101, Config.instance().getPlayerDisplayMode());

        // On a local photo the download button opens the share mode dialog instead of downloading.
        viewer.findViewById(R.id.id_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.getFragmentManager().findFragmentByTag("ModeDialog") instanceof ShareModeDialog);

        viewer.findViewById(R.id.id_delete).performClick();
        confirmDelete();
        // A local photo is deleted at once, without waiting, and the viewer then finishes.
        assertFalse(photo.exists());
        assertEquals(viewer.getString(R.string.tip_delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void localVideoPlaysPausesSeeksAndDeletes() throws Exception {
        // A name with a space, which the gallery's file URI carries percent-encoded
        File video = GalleryFiles.video(mDir, "trip 6.mp4", 6);
        // Registering under Uri.fromFile's string means the viewer must pass that exact encoded
        // string to the player. 65000 ms is 65 s, shown as 01:05 below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(video).toString()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        Intent intent = openFromGallery();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = player(viewer);
        assertTrue(player.isPlaying());
        assertEquals("01:05", ((TextView) viewer.findViewById(R.id.video_duration)).getText().toString());
        assertEquals("2026-01-06 12:00", ((TextView) viewer.findViewById(R.id.file_title)).getText().toString());

        // Advancing the shadow clock by 3 s moves both the shadow player's position and the
        // viewer's time label to 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", ((TextView) viewer.findViewById(R.id.video_time)).getText().toString());
        // While playing, the play button pauses.
        viewer.findViewById(R.id.video_play).performClick();
        assertFalse(player.isPlaying());

        SeekBar seek = viewer.findViewById(R.id.player_seekbar);
        seek.setProgress(30000);
        // The listener is called directly because no real touch happens; the progress of 30000 is
        // used as the player position in milliseconds.
        viewer.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());

        // The phone turns: the same viewer's own handler goes full screen, and leaves it on the turn back.
        int fullScreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // assertSame holds only if the viewer handles the orientation change itself; an activity
        // that is recreated would come back as a new instance.
        assertSame(viewer, controller.configurationChange(turned(viewer, Configuration.ORIENTATION_LANDSCAPE)).get());
        assertEquals(fullScreen, viewer.getWindow().getAttributes().flags & fullScreen);
        // the system shows its bars again by itself before the phone turns back
        viewer.getWindow().getDecorView().setSystemUiVisibility(0);
        // Turning back must clear the full-screen flag and leave the hide-navigation bit unset.
        assertSame(viewer, controller.configurationChange(turned(viewer, Configuration.ORIENTATION_PORTRAIT)).get());
        assertEquals(0, viewer.getWindow().getAttributes().flags & fullScreen);
        assertEquals(0, viewer.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The full-screen button requests landscape rather than only changing window flags.
        viewer.findViewById(R.id.video_activity_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());

        viewer.findViewById(R.id.id_delete).performClick();
        confirmDelete();
        // Unlike the photo case, a local video's deletion is waited for.
        waitFor("the deletion", 5, () -> !video.exists());
        assertEquals(viewer.getString(R.string.tip_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remotePhotoDownloadsAndDeletesOnTheCamera() throws Exception {
        // A fresh temporary folder serves as the camera's storage, so no files remain from earlier
        // runs.
        File storage = Files.createTempDirectory("camera").toFile();
        mCamera = CameraTestSupport.startCamera(storage);
        File onCamera = GalleryFiles.photo(new File(storage, "DCIM"), "P2026_01_07_09_30_00.jpg", 7);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer());

        // A name the camera does not hold, with size 0: its deletion must show the failure toast
        // and leave the viewer open.
        PhotoActivity gone = Robolectric.buildActivity(PhotoActivity.class, remote("P2026_01_01_00_00_00.jpg", 0)).setup().get();
        gone.findViewById(R.id.id_delete).performClick();
        confirmDelete();
        waitFor("the refusal", 10, () -> gone.getString(R.string.tip_delete_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone.isFinishing());

        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, remote(onCamera.getName(), onCamera.length())).setup().get();
        SphericalMediaPlayer renderer = viewer.findViewById(R.id.spherical_media_player);
        // The remote picture arrives asynchronously, so the renderer's image view is polled until
        // it has a drawable.
        waitFor("the camera's picture", 10, () -> ((ImageView) renderer.getChildAt(0)).getDrawable() != null);

        downloadThenDeleteOnCamera(viewer, onCamera);
        // A successful remote deletion also closes the viewer.
        assertTrue(viewer.isFinishing());
    }
}
