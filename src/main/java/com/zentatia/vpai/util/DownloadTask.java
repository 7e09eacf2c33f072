/*
 * Downloads one URL over HttpURLConnection into a ".tmp" file and renames it to the final name on
 * success, reporting start, percent progress and end through the listener. The target directory
 * defaults to Config.VPAI_CAMERA_PATH. A download is refused when its content length exceeds free
 * space minus a 300,000,000-byte reserve. cancelDownload sets a volatile flag that the copy loop
 * checks after each chunk, and the finally block always passes the task to
 * HttpDownloadManager.instance().cancelDownload.
 */
package com.zentatia.vpai.util;

import com.zentatia.vpai.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {

    private final static String TAG = "VPai_DownloadTask";
    private String mFileUrl;
    private String mFileName;
    private String mFilePath;
    private HttpDownloadManager.OnDownloadListener mListener;

    /**
     * Volatile because it is set from another thread while run reads it in the copy loop.
     */
    private volatile boolean mCancel = false;

    private boolean mDownloadSuccess = false;
    private int mProgress = 0;

    private String mDownloadSavePath = null;
    private boolean mDeleteAfterDownload = false;


    public DownloadTask(String filename, String fileurl, HttpDownloadManager.OnDownloadListener listener) {
        mFileName = filename;
        mFileUrl = fileurl;
        mListener = listener;
    }

    public DownloadTask(String filename, String fileurl, HttpDownloadManager.OnDownloadListener listener, String downloadPath) {
        mFileName = filename;
        mFileUrl = fileurl;
        mListener = listener;
        mDownloadSavePath = downloadPath;
    }

    /**
     * Copies only name, URL, listener and save path; progress, cancel and delete flags start
     * fresh. After a run, the save path holds the default directory if none was given.
     */
    public DownloadTask cloneTask() {
        return new DownloadTask(mFileName, mFileUrl, mListener, mDownloadSavePath);
    }

    /**
     * Takes effect at the next loop check in run; the task ends with onDownloadEnd(false).
     */
    public void cancelDownload() {
        if (!mCancel) {
            mCancel = true;
        }
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setListener(HttpDownloadManager.OnDownloadListener listener) {
        mListener = listener;
    }

    public void setDeleteAfterDownload(boolean delete) {
        mDeleteAfterDownload = delete;
    }

    @Override
    public void run() {

        if (mListener != null) {
            mListener.onDownloadStart(this);
            mListener.onDownloadProgress(this, 0);
        }

        HttpURLConnection urlConnection = null;
        InputStream input = null;
        OutputStream output = null;
        try {

            String strUrl = mFileUrl;
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            File file;
            String downloadFilePath;
            String tempDownloadFilePath;

            // The default is written back to the field so the free-space check and later clones
            // use it.
            if (mDownloadSavePath == null) {
                mDownloadSavePath = Config.VPAI_CAMERA_PATH;
                downloadFilePath = Config.VPAI_CAMERA_PATH + "/" + mFileName;
                tempDownloadFilePath = downloadFilePath + ".tmp";
            } else {
                downloadFilePath = mDownloadSavePath + "/" + mFileName;
                tempDownloadFilePath = downloadFilePath + ".tmp";
            }

            mFilePath = downloadFilePath;

            // getContentLength returns -1 when the length is unknown or does not fit an int; the
            // reserve check then passes, p stays negative, and progress stays at 0 until the final
            // 100.
            int total = urlConnection.getContentLength();

            long space = Util.getAvailableSpace(mDownloadSavePath);

            // keep a reserve of free space on the target storage
            if (total > space - 300 * 1000 * 1000) {
                if (mListener != null) mListener.onDownloadEnd(this, false);
                return;
            }

            File tmpFile = new File(tempDownloadFilePath);

            input = urlConnection.getInputStream();

            file = new File(downloadFilePath);

            // Both old files are removed first so the rename below has a free target and writing
            // starts from an empty temp file.
            if (file.exists()) {
                file.delete();
            }

            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            String s = file.getParentFile().getAbsolutePath();
            File dir = new File(s);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            tmpFile.createNewFile();

            output = new FileOutputStream(tmpFile);

            byte data[] = new byte[1024];
            int count;
            int current = 0;

            int p = 0;
            int percent = 0;

            // The read comes before the cancel check, so the chunk read when cancel is seen is not
            // written.
            while ((count = input.read(data)) != -1 && !mCancel) {
                output.write(data, 0, count);
                current += count;
                // E.g. 512,000 of 1,024,000 bytes gives 50; the listener is called only when the
                // whole percent rises, so there are at most about 100 progress calls.
                p = (int) (((float) current) / total * 100);
                if(p > percent){
                    percent = p;
                    mProgress = percent;

                    if (mListener != null) {
                        mListener.onDownloadProgress(this, percent);
                    }

                }
            }

            output.flush();
            output.close();
            input.close();

            // A cancelled download never renames; success requires the rename to work, and only
            // then is 100 reported with onDownloadEnd(true).
            if (mCancel) {
                if (mListener != null) {
                    mListener.onDownloadEnd(this, false);
                }
            } else if (tmpFile.renameTo(file)) {
                p = 100;

                mProgress = p;
                mDownloadSuccess = true;

                if (mListener != null) {
                    mListener.onDownloadProgress(this, p);
                    mListener.onDownloadEnd(this, true);
                }
            } else if (mListener != null) {
                mListener.onDownloadEnd(this, false);
            }

            // After a rename the temp file is gone. This only removes a partial file left by
            // cancel or a failed rename.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

        } catch (MalformedURLException e) {
            // Errors are not rethrown; they end as onDownloadEnd(false), and the finally block
            // still runs.
            if (mListener != null) mListener.onDownloadEnd(this, false);
        } catch (IOException e) {
            if (mListener != null) mListener.onDownloadEnd(this, false);
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs on success, failure and cancel alike.
            HttpDownloadManager.instance().cancelDownload(this);
        }
    }
}
