package com.zentatia.vpai.usb;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ShadowUsbLink;
import com.zentatia.vpai.UsbTestSupport;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.camera.SettingActivity;
import com.pelvevan.vpai.VrPlayer.MediaProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import standin.camera.CameraStandIn;
import standin.usb.UsbCameraStandIn;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowUsbLink.class)
public class UsbCameraTest {
    private static final String USB_CAMERA_HOST = "127.0.0.3";
    private CameraStandIn mCamera;
    private UsbCameraStandIn mUsb;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        CameraTestSupport.emptyGallery();
        mCamera = new CameraStandIn(USB_CAMERA_HOST, Files.createTempDirectory("usbcamera").toFile(), "SI0002");
        mCamera.start();
        mUsb = new UsbCameraStandIn(USB_CAMERA_HOST, "{\"deviceid\":\"SI0002\"}");
        ShadowUsbLink.device = mUsb;
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        ShadowUsbLink.device = null;
        mUsb.unplug();
        mCamera.stop();
    }

    private MainActivity startConnected() throws InterruptedException {
        UsbTestSupport.plug(UsbTestSupport.BULK_PRODUCT);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        waitFor("the USB camera", 20, () -> RemoteCameraConnectManager.instance().isUsbCamera()
                && RemoteCameraConnectManager.instance().isConnectWebServer()
                && main.findViewById(R.id.btn_record).isShown());
        return main;
    }

    @Test
    public void attachedCameraIsSwitchedToBulkMode() {
        UsbDevice device = UsbTestSupport.plug(UsbTestSupport.FILTER_PRODUCT);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        mMain = Robolectric.buildActivity(MainActivity.class, attached).setup();
        assertTrue(mUsb.isBulkMode());
    }

    @Test
    public void bulkCameraConnectsThroughTheUsbLinkAndRecordsOnThePhone() throws Exception {
        MainActivity main = startConnected();
        assertEquals("SI0002", RemoteCameraConnectManager.instance().getRecDeviceInfo().deviceid);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
        String forward = RemoteCameraConnectManager.instance().getCtrlServerUrlWithForward();
        assertTrue(forward, forward.startsWith("127.0.0.1:"));
        waitFor("the live view", 10, () -> mCamera.isPreviewing());

        main.findViewById(R.id.btn_record).performClick();
        waitFor("the recording", 10, () -> main.findViewById(R.id.record_status).isShown());
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.btn_takepicture).isShown());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.camera_setting));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.view_resolution).performClick();
        assertEquals(settings.getString(R.string.recording_resolution_tip), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_record).performClick();
        File gallery = new File(com.zentatia.vpai.Config.VPAI_CAMERA_PATH);
        waitFor("the recording file", 10, () -> {
            String[] names = gallery.list((d, n) -> n.matches("V\\d{4}(_\\d\\d){5}\\.mp4"));
            return names != null && names.length == 1;
        });
        File video = gallery.listFiles((d, n) -> n.endsWith(".mp4"))[0];
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(video)) {
            in.read(head);
        }
        assertArrayEquals("ftyp".getBytes(), java.util.Arrays.copyOfRange(head, 4, 8));
        assertTrue(video.length() > 1000);

        // The media library copies a clip of the recording, reporting its progress.
        java.util.List<Integer> progress = new java.util.ArrayList<>();
        File clip = new File(gallery, "clip.mp4");
        MediaProcess convert = new MediaProcess(MediaProcess.CONVERT);
        convert.setListener((type, value, bitmap) -> progress.add(value));
        convert.setInputFile(video.getPath());
        convert.setOutFile(clip.getPath());
        convert.setOutClip(0, 1000);
        assertEquals(0, convert.start());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(clip.length() > 0 && clip.length() < video.length());
    }

    @Test
    public void shutterOverUsbFetchesThePhotoThroughTheControlPort() throws Exception {
        MainActivity main = startConnected();
        File gallery = new File(com.zentatia.vpai.Config.VPAI_CAMERA_PATH);
        main.findViewById(R.id.btn_takepicture).performClick();
        waitFor("the photo in the gallery", 20, () -> {
            String[] photos = gallery.list((d, n) -> n.endsWith(".jpg"));
            return photos != null && photos.length == 1 && mCamera.fileCount() == 0;
        });
    }

    @Test
    public void bulkCameraIsOpenedBehindADeviceThatIsNotOurs() throws Exception {
        // a keyboard with nothing to claim, which the phone happens to list first
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/002/003", 0x046d, 0xc31c, 0, 0, 0,
                "keyboard", "K120", "1.0", new UsbConfiguration[0], "K1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "K1";
                    }
                });
        UsbManager usb = (UsbManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);
        startConnected();
    }

    @Test
    public void usbStatusAddsAndRemovesTheUsbCamera() throws Exception {
        java.util.List<com.zentatia.vpai.util.NetworkListener.ServerInfo> found = new java.util.ArrayList<>();
        com.zentatia.vpai.util.NetworkListener listener = new com.zentatia.vpai.util.NetworkListener();
        listener.init(org.robolectric.RuntimeEnvironment.getApplication(), (list, updated) -> {
            found.clear();
            found.addAll(list);
        });
        listener.onUSBDeviceStatus("{}", 100);
        assertEquals(1, found.size());
        assertEquals(com.zentatia.vpai.util.NetworkListener.ServerInfo.USB_DEVICE_ADDRESS, found.get(0).ipAddr);
        // A USB camera never announces itself over Wi-Fi; the check for silent servers keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertEquals(1, found.size());
        listener.onUSBDeviceStatus("{}", 2);
        assertEquals(1, found.size());
        listener.onUSBDeviceStatus("", 0);
        assertEquals(0, found.size());
        listener.deinit();
    }

    @Test
    public void lowPhoneBatteryRefusesALocalRecording() throws Exception {
        MainActivity main = startConnected();
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_record).performClick();
        assertEquals(main.getString(R.string.battery_low_cannot_recorder), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.record_status).isShown());
    }
}
