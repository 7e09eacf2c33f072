package com.zentatia.vpai;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import java.io.File;
import java.net.URI;

/**
 * App settings kept in preferences (orientation and the player's projection, interactive and
 * display modes) and the folders the app writes to. The folder constants are valid before init.
 *
 * Two system properties point the app at other hosts than the ones its code names (runs and
 * tests point them at this machine); unset, nothing changes:
 * "vpai.camera.address" is the camera's address, and "vpai.server" (scheme://host:port) replaces
 * the scheme, host and port of every server the app calls (its host, for the app server's TCP
 * port).
 */
public class Config {
    private static final String ROOT_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/VPai";
    /** photos and recordings shown by the gallery */
    public static final String VPAI_CAMERA_PATH = ROOT_PATH + "/Camera";
    /** firmware files for the camera */
    public static final String VPAI_UPDATA_PATH = ROOT_PATH + "/Update";
    /** downloaded app packages */
    public static final String APK_PATH = ROOT_PATH + "/Apk";

    public static final String CAMERA_ADDRESS_PROPERTY = "vpai.camera.address";
    public static final String SERVER_PROPERTY = "vpai.server";

    private static final String PREFS = "vpai_config";
    private static final String KEY_ORIENTATION = "requested_orientation";
    private static final String KEY_PROJECTION = "projection_mode";
    private static final String KEY_INTERACTIVE = "interactive_mode";
    private static final String KEY_DISPLAY = "display_mode";

    private static Config sInstance;
    private final SharedPreferences mPrefs;

    private Config(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Also makes the app's folders. */
    public static void init(Context context) {
        sInstance = new Config(context);
        for (String path : new String[] {VPAI_CAMERA_PATH, VPAI_UPDATA_PATH, APK_PATH}) {
            new File(path).mkdirs();
        }
    }

    public static Config instance() {
        return sInstance;
    }

    public int getRequestedOrientation() {
        return mPrefs.getInt(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setRequestedOrientation(int orientation) {
        mPrefs.edit().putInt(KEY_ORIENTATION, orientation).apply();
    }

    /** 0 panorama, 1 asteroid, 2 fisheye */
    public int getProjectionMode() {
        return mPrefs.getInt(KEY_PROJECTION, 0);
    }

    public void setProjectionMode(int mode) {
        mPrefs.edit().putInt(KEY_PROJECTION, mode).apply();
    }

    /** 1 motion, 2 touch, 3 both */
    public int getPlayerInteractiveMode() {
        return mPrefs.getInt(KEY_INTERACTIVE, 2);
    }

    public void setPlayerInteractiveMode(int mode) {
        mPrefs.edit().putInt(KEY_INTERACTIVE, mode).apply();
    }

    /** 101 normal, 102 VR */
    public int getPlayerDisplayMode() {
        return mPrefs.getInt(KEY_DISPLAY, 101);
    }

    public void setPlayerDisplayMode(int mode) {
        mPrefs.edit().putInt(KEY_DISPLAY, mode).apply();
    }

    /** The camera's address: the setting, else the address the code names. */
    public static String cameraAddress(String named) {
        return System.getProperty(CAMERA_ADDRESS_PROPERTY, named);
    }

    public static boolean cameraAddressSet() {
        return System.getProperty(CAMERA_ADDRESS_PROPERTY) != null;
    }

    /** The host of the server setting, or named when it is unset. */
    public static String serverHost(String named) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? named : URI.create(server).getHost();
    }

    /** The URL with the scheme, host and port of the server setting, or as it is when unset. */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI named = URI.create(url);
        String rest = url.substring(url.indexOf(named.getRawAuthority()) + named.getRawAuthority().length());
        return server.replaceAll("/+$", "") + rest;
    }
}
