package com.zentatia.vpai.util;

import com.zentatia.vpai.gallery.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs DownloadTasks on worker threads. A tracked download (requestDownload) stays in the list,
 * and its FileInfo in getDownloadInfos(), until it ends or is cancelled. instance() is null
 * before create and after destroy.
 */
public class HttpDownloadManager {
    private static HttpDownloadManager sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final List<DownloadTask> mTasks = new ArrayList<>();
    private final Map<DownloadTask, FileInfo> mDownloadInfos = new ConcurrentHashMap<>();

    /** Calls come on the download's worker thread. */
    public interface OnDownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadProgress(DownloadTask task, int percent);

        void onDownloadEnd(DownloadTask task, boolean success);
    }

    public static void create() {
        if (sInstance == null) {
            sInstance = new HttpDownloadManager();
        }
    }

    public static void destroy() {
        if (sInstance != null) {
            synchronized (sInstance.mTasks) {
                for (DownloadTask task : sInstance.mTasks) {
                    task.cancelDownload();
                }
            }
            sInstance.mExecutor.shutdown();
            sInstance = null;
        }
    }

    public static HttpDownloadManager instance() {
        return sInstance;
    }

    public Map<DownloadTask, FileInfo> getDownloadInfos() {
        return mDownloadInfos;
    }

    public void requestDownload(DownloadTask task) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        mExecutor.execute(task);
    }

    /** Runs the download without tracking it. */
    public void requestDownloadWithNoAddToList(DownloadTask task) {
        mExecutor.execute(task);
    }

    /** The tracked download of url, or null. */
    public DownloadTask getDownloadTask(String url) {
        synchronized (mTasks) {
            for (DownloadTask task : mTasks) {
                if (task.getFileUrl() != null && task.getFileUrl().equals(url)) {
                    return task;
                }
            }
        }
        return null;
    }

    /** Stops the task and forgets it; a finished or untracked task is fine. */
    public void cancelDownload(DownloadTask task) {
        task.cancelDownload();
        synchronized (mTasks) {
            mTasks.remove(task);
        }
        mDownloadInfos.remove(task);
    }
}
