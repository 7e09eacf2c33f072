package com.zentatia.vpai.gallery;

import com.zentatia.common.util.FileMediaType;
import com.zentatia.vpai.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder of the phone in the background: "..", when the folder lies below the gallery
 * folder, then its sub-folders, then its photos and videos, newest first. The result reaches
 * onResult (on the scanning thread, for work on the list) and then onResultList.
 */
public abstract class FileScanner {
    public static final int TYPE_LOCAL = 0;

    private volatile Thread mThread;

    public abstract void onResult(int type, String path, ArrayList<FileInfo> list);

    public abstract void onResultList(List<FileInfo> list);

    /** Starts a scan of dir; a scan still running is left to finish unheard. */
    public void startScanner(final String dir, final boolean showHidden) {
        Thread thread = new Thread("FileScanner") {
            @Override
            public void run() {
                ArrayList<FileInfo> list = scan(dir, showHidden);
                if (mThread != this) {
                    return;
                }
                onResult(TYPE_LOCAL, dir, list);
                onResultList(list);
            }
        };
        mThread = thread;
        thread.start();
    }

    static ArrayList<FileInfo> scan(String dir, boolean showHidden) {
        ArrayList<FileInfo> folders = new ArrayList<>();
        ArrayList<FileInfo> media = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!showHidden && f.getName().startsWith(".")) {
                    continue;
                }
                FileInfo info = new FileInfo();
                info.name = f.getName();
                info.path = dir;
                info.modifytime = f.lastModified();
                if (f.isDirectory()) {
                    folders.add(info);
                } else {
                    info.fileType = FileMediaType.getMediaType(info.name);
                    if (info.fileType == 0) {
                        continue;
                    }
                    info.lsize = f.length();
                    media.add(info);
                }
            }
        }
        Comparator<FileInfo> newestFirst = new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return Long.compare(b.modifytime, a.modifytime);
            }
        };
        Collections.sort(folders, newestFirst);
        Collections.sort(media, newestFirst);

        ArrayList<FileInfo> list = new ArrayList<>();
        File parent = new File(dir).getParentFile();
        if (parent != null && new File(dir).getAbsolutePath().startsWith(Config.VPAI_CAMERA_PATH + "/")) {
            FileInfo up = new FileInfo();
            up.name = "..";
            up.path = dir;
            up.modifytime = parent.lastModified();
            list.add(up);
        }
        list.addAll(folders);
        list.addAll(media);
        return list;
    }

    /**
     * Gives each photo and video the header of its day (yyyyMMdd); folders and ".." share
     * header 0, so they stand together under one header.
     */
    public void generateHeaderId(List<FileInfo> list) {
        assignHeaders(list);
    }

    private static void assignHeaders(List<FileInfo> list) {
        Calendar c = Calendar.getInstance();
        for (FileInfo info : list) {
            if (info.fileType == 0) {
                info.headerId = 0;
                continue;
            }
            c.setTimeInMillis(info.modifytime);
            info.headerId = c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * The camera's file list: each entry has "filename", "size" (bytes), "time" (milliseconds),
     * "url" and, where the camera makes one, "thumbnail". withHeaders also groups them by day.
     */
    public static List<FileInfo> readJSONArray(JSONArray array, boolean withHeaders) {
        ArrayList<FileInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            FileInfo info = new FileInfo();
            info.name = item.optString("filename", null);
            info.lsize = item.optLong("size", 0);
            info.modifytime = item.optLong("time", 0);
            info.url = item.optString("url", null);
            info.thumbnailUrl = item.optString("thumbnail", null);
            info.fileType = FileMediaType.getMediaType(info.name);
            list.add(info);
        }
        if (withHeaders) {
            assignHeaders(list);
        }
        return list;
    }
}
