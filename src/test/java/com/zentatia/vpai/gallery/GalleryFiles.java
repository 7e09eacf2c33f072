package com.zentatia.vpai.gallery;

import com.zentatia.vpai.Config;

import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The files the gallery tests put in the gallery folder. */
final class GalleryFiles {
    private GalleryFiles() {
    }

    static File folder() {
        File dir = new File(Config.VPAI_CAMERA_PATH);
        // Config fixed its folders in the first test of this run; the phone's storage is pointed
        // back at them, as on a device, so the share provider finds them.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        deleteTree(dir);
        dir.mkdirs();
        return dir;
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** A JPEG modified on the given day of January 2026 at noon. */
    static File photo(File dir, String name, int day) throws Exception {
        File f = new File(dir, name);
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.BLUE.getRGB());
        ImageIO.write(image, "jpg", f);
        f.setLastModified(january(day));
        return f;
    }

    static File video(File dir, String name, int day) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[2048]);
        f.setLastModified(january(day));
        return f;
    }

    static long january(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.JANUARY, day, 12, 0, 0);
        return c.getTimeInMillis();
    }
}
