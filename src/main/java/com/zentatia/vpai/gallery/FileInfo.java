package com.zentatia.vpai.gallery;

import com.zentatia.vpai.Config;

/**
 * A file of the gallery: on the phone (path and name) or on the camera (url, thumbnail url).
 * fileType: 1 photo, 2 video, 0 anything else (folders and "..").
 */
public class FileInfo {
    public String name;
    /** the folder that holds the file, or the file itself */
    public String path;
    public String url;
    public String thumbnailUrl;
    public int fileType;
    /** size in bytes, and as shown */
    public long lsize;
    public String size;
    /** milliseconds */
    public long modifytime;
    public boolean selected;
    public boolean downloading;
    public boolean downloaded;
    public int downloadProgress;
    long headerId;

    /**
     * The file's path on the phone: path/name, or path when it already names the file. Without a
     * path, a name that is a path stands as it is, and a bare name is where a download of the
     * file lands, in the gallery folder.
     */
    public String getFullPath() {
        if (path == null) {
            return name != null && name.startsWith("/") ? name : Config.VPAI_CAMERA_PATH + "/" + name;
        }
        if (name == null || path.endsWith("/" + name)) {
            return path;
        }
        return path + "/" + name;
    }

    /** Files of one day share a header; FileScanner.generateHeaderId sets it. */
    public long getHeaderId() {
        return headerId;
    }
}
