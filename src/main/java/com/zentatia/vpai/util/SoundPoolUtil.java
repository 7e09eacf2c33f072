/*
 * Loads three clips once into one shared SoundPool and plays them by the ids that load returned.
 * The play methods do nothing until init has run, and a second init keeps the first pool and its
 * ids.
 */
package com.zentatia.vpai.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zentatia.vpai.R;

/** The camera page's sounds: shutter, record start and record stop. */
public class SoundPoolUtil {
    private static SoundPool sSoundPool;
    private static int sTakePicture;
    private static int sRecord;
    private static int sStopRecord;

    public static void init(Context context) {
        if (sSoundPool != null) {
            return;
        }
        sSoundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
        sTakePicture = sSoundPool.load(context, R.raw.camera_burst, 1);
        sRecord = sSoundPool.load(context, R.raw.camera_ding, 1);
        sStopRecord = sSoundPool.load(context, R.raw.camera_stop, 1);
    }

    public static void playSound4Takepicture() {
        play(sTakePicture);
    }

    public static void playSound4Record() {
        play(sRecord);
    }

    public static void playSound4StopRecord() {
        play(sStopRecord);
    }

    private static void play(int soundId) {
        if (sSoundPool != null) {
            // Left and right volume 1, priority 1, loop count 0 so the clip plays once, and rate 1
            // for normal speed.
            sSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
