package com.zentatia.common.util;

import java.util.Locale;

/** What a file is, from its name: 1 photo, 2 video, 0 anything else; and the MIME type to open it. */
public class FileMediaType {
    private static final String[] PHOTOS = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};
    private static final String[] VIDEOS = {".mp4", ".mov", ".3gp", ".mkv", ".avi", ".ts"};

    public static int getMediaType(String name) {
        if (name == null) {
            return 0;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String ext : PHOTOS) {
            if (lower.endsWith(ext)) return 1;
        }
        for (String ext : VIDEOS) {
            if (lower.endsWith(ext)) return 2;
        }
        return 0;
    }

    public static String getOpenMIMEType(int mediaType) {
        switch (mediaType) {
            case 1:
                return "image/*";
            case 2:
                return "video/*";
            default:
                return "*/*";
        }
    }
}
