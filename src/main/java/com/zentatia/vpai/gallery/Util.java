package com.zentatia.vpai.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the gallery and the viewers. */
public class Util {
    /** a date and time in a file name, as in the recorder's V2016_05_04_12_30_00.mp4 */
    private static final Pattern NAME_DATE =
            Pattern.compile("(\\d{4})[_-]?(\\d{2})[_-]?(\\d{2})[_-]?(\\d{2})[_-]?(\\d{2})[_-]?(\\d{2})");

    /** "2016-05-04 12:30" for V2016_05_04_12_30_00.mp4; null when the name holds no date. */
    public static String name2DateString(String name) {
        Matcher m = name == null ? null : NAME_DATE.matcher(name);
        if (m == null || !m.find()) {
            return null;
        }
        return m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " " + m.group(4) + ":" + m.group(5);
    }

    /** "12:30:00" for V2016_05_04_12_30_00.mp4; null when the name holds no date. */
    public static String name2TimeString(String name) {
        Matcher m = name == null ? null : NAME_DATE.matcher(name);
        if (m == null || !m.find()) {
            return null;
        }
        return m.group(4) + ":" + m.group(5) + ":" + m.group(6);
    }

    /** 512 gives "512B", 1536 "1.5KB", 3145728 "3.0MB". */
    public static String fileSizeMsg(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Decodes a picture from a path or an http(s) URL, sampled down to at most maxNumOfPixels
     * (and, when minSideLength is above 0, no smaller side than that); null when it can't.
     */
    public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, String pathOrUrl) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(pathOrUrl, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            return decode(pathOrUrl, options);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap decode(String pathOrUrl, BitmapFactory.Options options) throws Exception {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            try (InputStream in = new URL(pathOrUrl).openStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
        return BitmapFactory.decodeFile(pathOrUrl.replace("file://", ""), options);
    }

    private static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        int sample = 1;
        while ((long) (width / sample) * (height / sample) > maxNumOfPixels
                && (minSideLength <= 0 || Math.min(width, height) / (sample * 2) >= minSideLength)) {
            sample *= 2;
        }
        return sample;
    }
}
