/*
 * Gives static access to four native methods from the encrypter library, which loads when the
 * class is first initialized; AppServerTCPClient uses them to build and decode its messages.
 */
package com.zentatia.vpai.util;

public class AppServerEncrypter {
    static {
        System.loadLibrary("encrypter");
    }

    private static final String TAG = "AppServerEncrypter";

    public static native byte[] encrypt(String plain);

    public static native String decrypt(byte[] encrypted);

    public static native boolean setTimeStamp(String timestamp);

    public static native String getHash(String content);


}
