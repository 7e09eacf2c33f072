package com.zentatia.vpai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** What the camera tests share: the phone on Wi-Fi, its task list, the camera stand-in, and waiting. */
public final class CameraTestSupport {
    private CameraTestSupport() {
    }

    public static void joinWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone lists the app's task, with MainActivity on top, or another of its screens. */
    public static void mainOnTop(boolean onTop) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(),
                onTop ? MainActivity.class : AboutActivity.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Empties the gallery folder, which outlives each test. */
    public static void emptyGallery() {
        File[] files = new File(com.zentatia.vpai.Config.VPAI_CAMERA_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static CameraStandIn startCamera() throws Exception {
        return startCamera(Files.createTempDirectory("camera").toFile());
    }

    /** The camera's files are those in storage/DCIM. */
    public static CameraStandIn startCamera(File storage) throws Exception {
        CameraStandIn camera = new CameraStandIn(System.getProperty("vpai.camera.address"), storage, "SI0001");
        camera.start();
        return camera;
    }

    /** Lets real threads work while the main looper runs what they post, until done or timeout. */
    public static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
