package com.zentatia.vpai.update;

import static com.zentatia.vpai.CameraTestSupport.mainOnTop;
import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.database.VpaiDatabase;
import com.zentatia.vpai.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.camera.CameraStandIn;
import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private CameraStandIn mCamera;
    private VendorServer mServer;
    private ActivityController<MainActivity> mMain;
    private ActivityController<UpgradeDeviceActivity> mUpgrade;

    @Before
    public void setUp() throws Exception {
        // A download left by an earlier test would satisfy the file wait at once, so the folder is
        // emptied; listFiles gives null when the folder does not exist, hence the empty array.
        File[] old = new File(Config.VPAI_UPDATA_PATH).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        CameraTestSupport.joinWifi();
        mServer = ServerTestSupport.startServer();
        File firmware = new File(mServer.data(), "firmware");
        firmware.mkdirs();
        // a 200 KB firmware, so that it takes frames of each size
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(firmware, "V720-1300.zip")))) {
            zip.putNextEntry(new ZipEntry("version"));
            zip.write("1300".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("image.bin"));
            byte[] image = new byte[200 * 1024];
            // A fixed seed gives the same bytes on every run, and random bytes barely compress, so
            // the zip stays near 200 KB.
            new java.util.Random(7).nextBytes(image);
            zip.write(image);
        }
        // The release note's text must reappear in the prompt's message.
        Files.write(new File(firmware, "V720-1300.txt").toPath(), "Sharper stitching".getBytes(StandardCharsets.UTF_8));
        mCamera = CameraTestSupport.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        if (mUpgrade != null) {
            mUpgrade.pause().stop().destroy();
        }
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mCamera.stop();
        mServer.stop();
    }

    /**
     * Returns the latest dialog only when it is a showing AlertDialog whose title is the update
     * title, otherwise null, so any other dialog counts as no prompt.
     */
    private AlertDialog offer() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() != null
                && mMain.get().getString(R.string.msg_update_dlg_title).contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private void startAndWaitForTheDownload() throws InterruptedException {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The name holds the module, the camera's version and the new version 1300;
        // newerCamerasTakeLargerFrames renames the middle number to match a camera set to 1800.
        File downloaded = new File(Config.VPAI_UPDATA_PATH, "V720-1280-1300.zip");
        waitFor("the firmware download", 20, downloaded::isFile);
        // read while the download thread still writes, a lookup can come back empty: it is read again
        waitFor("the record of version 1300", 5, () -> {
            // The record for device id SI0001 must mark an update pending for version 1300.
            DeviceInfo record = VpaiDatabase.getInstance(mMain.get()).getDeviceinfoFromDeviceid("SI0001");
            return record != null && record.isupdate == 1 && record.newversion == 1300;
        });
    }

    @Test
    public void downloadsPromptsUploadsAndTheCameraRunsTheNewVersion() throws Exception {
        // The app's task must be reported with MainActivity on top, one of the conditions the
        // second test shows the prompt depends on.
        mainOnTop(true);
        startAndWaitForTheDownload();
        waitFor("the prompt", 10, () -> offer() != null);
        assertTrue(shadowOf(offer()).getMessage().toString().contains("Sharper stitching"));
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(UpgradeDeviceActivity.class.getName(), intent.getComponent().getClassName());
        mUpgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class, intent).setup();
        UpgradeDeviceActivity upgrade = mUpgrade.get();

        waitFor("the camera on the new version", 30, () -> mCamera.version() == 1300);
        assertTrue(mCamera.firmwareChunks().size() > 1);
        // 61440 bytes is 60 KB, so the 204800-byte image plus the zip's own entries needs four
        // frames of that size, which the check for more than one frame relies on.
        assertEquals(61440, (int) mCamera.firmwareChunks().get(0));
        TextView note = upgrade.findViewById(R.id.idnote);
        waitFor("the reboot note", 10, () -> upgrade.getString(R.string.msg_update_reboot).contentEquals(note.getText()));
        // The activity's timers run on the main looper, so the clock is advanced by hand: 16 s
        // until the finished note, 2 s more until the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(upgrade.getString(R.string.msg_update_finished), note.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(upgrade.isFinishing());
        // After the upgrade the pending-update mark in the record is cleared.
        assertEquals(0, VpaiDatabase.getInstance(mMain.get()).getDeviceinfoFromDeviceid("SI0001").isupdate);
    }

    @Test
    public void noPromptWhenTheCameraBatteryIsLowOrTheAppIsNotOnTop() throws Exception {
        mainOnTop(true);
        // With 50 and a second argument of 0 there must be no prompt; with 1, which the later wait
        // calls external power, the prompt appears.
        mCamera.setBattery(50, 0);
        startAndWaitForTheDownload();
        // Advancing the clock by 3 s gives any delayed prompt time to show before its absence is
        // asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, offer());
        mMain.pause().stop().destroy();

        mCamera.setBattery(50, 1);
        // Even with the battery condition met, no prompt may show while the app is not on top.
        mainOnTop(false);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the connected camera", 20, () -> RemoteCameraConnectManager.instance().isConnectWebServer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(null, offer());
        mMain.pause().stop().destroy();

        // With both conditions met, a fresh MainActivity must show the prompt.
        mainOnTop(true);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the prompt on external power", 20, () -> offer() != null);
    }

    @Test
    public void newerCamerasTakeLargerFrames() throws Exception {
        mainOnTop(true);
        // The download runs against version 1280; the camera, the manager's cached DeviceInfo
        // (reached by reflection) and the downloaded file's name are then all switched to 1800, so
        // the upload runs as for an 1800 camera.
        mCamera.setVersion(1280);
        startAndWaitForTheDownload();
        waitFor("the prompt", 10, () -> offer() != null);
        mCamera.setVersion(1800);
        java.lang.reflect.Field info = UpdateManager.class.getDeclaredField("mDeviceInfo");
        info.setAccessible(true);
        ((DeviceInfo) info.get(UpdateManager.instance())).version = 1800;
        File from = new File(Config.VPAI_UPDATA_PATH, "V720-1280-1300.zip");
        from.renameTo(new File(Config.VPAI_UPDATA_PATH, "V720-1800-1300.zip"));
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mUpgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class,
                shadowOf(mMain.get()).getNextStartedActivity()).setup();
        UpgradeDeviceActivity upgrade = mUpgrade.get();
        waitFor("the upload", 30, () -> mCamera.version() == 1300);
        // A single frame means the whole package fits in one of the larger frames an 1800 camera
        // takes.
        assertEquals(1, mCamera.firmwareChunks().size());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void upgradeServerSkipsStrayBytesAndFreesItsPortOnClose() throws Exception {
        // Not on top, so no prompt starts an upgrade while the server is driven directly.
        mainOnTop(false);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Only created, not started, so the test calls createUpgradeTCPServer itself.
        mUpgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class).create();
        HandlerThread thread = new HandlerThread("upgrade-handler");
        thread.start();
        final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
        // The handler runs on its own thread, so reports arrive without idling the main looper;
        // only MSG_UPGRADE_USB payloads are kept.
        UpdateManager.instance().setUpgradeHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UpgradeDeviceActivity.MSG_UPGRADE_USB) {
                    reports.add(msg.getData().getByteArray("payload"));
                }
            }
        });
        mUpgrade.get().createUpgradeTCPServer();

        Socket camera = null;
        // The server starts in the background, so connecting is retried up to 50 times 100 ms, 5 s
        // in all.
        for (int i = 0; camera == null && i < 50; i++) {
            try {
                camera = new Socket("127.0.0.1", 8722);
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // 23 bytes, little-endian: 3 stray bytes the server must skip, a 6-byte header, the short
        // 8 and three ints. The payload ints 2 and 40 take the eight bytes the short gives.
        ByteBuffer frame = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {1, 2, 3, (byte) 0xAC, (byte) 0xBD, (byte) 0x83, 0x03, 0x00, 0x50});
        frame.putShort((short) 8).putInt(0).putInt(2).putInt(40);
        camera.getOutputStream().write(frame.array());
        byte[] report = reports.poll(5, TimeUnit.SECONDS);
        // Util.bytes2Int at offsets 0 and 4 must give back 2 and 40, so the report begins where
        // the payload does.
        assertEquals(2, Util.bytes2Int(report, 0));
        assertEquals(40, Util.bytes2Int(report, 4));
        camera.close();
        thread.quit();

        // Destroying the activity must close its server socket; binding port 8722 again succeeds
        // only once it is free.
        mUpgrade.destroy();
        mUpgrade = null;
        waitFor("the upgrade port free again", 5, () -> {
            try (ServerSocket port = new ServerSocket(8722)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void recordsAreLookedUpAndUpdatedByTheirMac() {
        VpaiDatabase db = VpaiDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Emptying the table leaves this record as the only one, so lookups cannot hit leftovers.
        db.deleteAllDeviceinfo();
        DeviceInfo record = new DeviceInfo();
        record.mac = "00:11:22:33:44:55";
        record.deviceid = "SI0009";
        record.module = "V720";
        record.version = 1200;
        assertTrue(db.insertDeviceinfo(record));

        assertEquals("SI0009", db.getDeviceinfoFromMacDeviceid("00:11:22:33:44:55", "SI0009").deviceid);
        // A known device id with another MAC finds nothing, so the lookup needs both to match.
        assertEquals(null, db.getDeviceinfoFromMacDeviceid("66:77:88:99:AA:BB", "SI0009"));

        DeviceInfo other = new DeviceInfo();
        other.mac = "66:77:88:99:AA:BB";
        other.deviceid = "SI0010";
        // Each update keyed by a MAC that is not stored returns false.
        assertFalse(db.updateDeviceId(other));
        assertFalse(db.updateDBIsUpdate(other));
        assertFalse(db.updateDBVersion(other));
        assertFalse(db.updateDeviceDB(other));
        record.version = 1300;
        // An update for the stored MAC succeeds and is seen by a lookup through the device id.
        assertTrue(db.updateDBVersion(record));
        assertEquals(1300, db.getDeviceinfoFromDeviceid("SI0009").version);
    }
}
