package com.zentatia.vpai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatia.vpai.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.camera.CameraStandIn;
import standin.server.VendorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

/**
 * Not a test: the README's start command. It launches the app as Android would (the manifest's
 * application, then the launcher activity), lets it run for vpai.seconds (default 5) seconds,
 * taps the tab vpai.tab (0 gallery, 1 camera, 2 cloud) when given,
 * writes a PNG of the screen to vpai.screenshot (default target/screen.png) and prints the texts
 * that are shown. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = com.zentatia.vpai.ShadowUsbLink.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        startStandIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        runFor(Integer.getInteger("vpai.seconds", 5));
        String tab = System.getProperty("vpai.tab");
        if (tab != null) {
            int[] tabs = {com.zentatia.vpai.R.id.my_gallery, com.zentatia.vpai.R.id.camera_preview, com.zentatia.vpai.R.id.cloud};
            activity.findViewById(tabs[Integer.parseInt(tab)]).performClick();
            runFor(2);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (shown != null) {
            // a dialog is a window of its own, over the activity's
            canvas.translate((root.getWidth() - shown.getWidth()) / 2f, (root.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        File png = new File(System.getProperty("vpai.screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        System.out.println("Texts on the screen:");
        printTexts(root);
        if (shown != null) {
            System.out.println("Texts of the dialog:");
            printTexts(shown);
        }
    }

    /**
     * The host's part: the phone is on Wi-Fi, lists the app's task and has an H.264 decoder, and
     * the camera stand-in runs at the camera-address setting, holding its files in target/camera;
     * the vendor-server stand-in runs at the server setting, holding its files in target/vendor.
     */
    private static void startStandIns() throws Exception {
        com.zentatia.vpai.CameraTestSupport.joinWifi();
        // Android lists the app's own task, with MainActivity on top while it shows.
        com.zentatia.vpai.CameraTestSupport.mainOnTop(true);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
        String address = System.getProperty(com.zentatia.vpai.Config.CAMERA_ADDRESS_PROPERTY);
        if (address != null) {
            new CameraStandIn(address, new File("target/camera"), "SI0001").start();
            System.out.println("Camera stand-in at " + address);
        }
        if (Boolean.getBoolean("vpai.usb")) {
            new CameraStandIn("127.0.0.3", new File("target/usbcamera"), "SI0002").start();
            com.zentatia.vpai.ShadowUsbLink.device = new standin.usb.UsbCameraStandIn("127.0.0.3", "{}");
            com.zentatia.vpai.UsbTestSupport.plug(com.zentatia.vpai.UsbTestSupport.BULK_PRODUCT);
            System.out.println("USB camera stand-in plugged in, relaying to a camera stand-in at 127.0.0.3");
        }
        String server = System.getProperty(com.zentatia.vpai.Config.SERVER_PROPERTY);
        if (server != null) {
            URI uri = URI.create(server);
            File data = new File("target/vendor");
            new File(data, "apk").mkdirs();
            new VendorServer(uri.getHost(), uri.getPort(), data).start();
            new standin.server.AppServer(uri.getHost());
            System.out.println("Vendor-server stand-in at " + server + ", app-server stand-in on port 8008");
        }
    }

    /** Lets the app's own threads work in real time while the main looper runs what they post. */
    static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
