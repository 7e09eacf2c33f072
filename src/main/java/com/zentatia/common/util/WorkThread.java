package com.zentatia.common.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued WorkReqs one after another. isDuplicateWorking tells whether a request that
 * counts as the same (Match4Req) is queued or running, so callers can skip it.
 */
public class WorkThread extends Thread {
    private final LinkedBlockingQueue<WorkReq> mQueue = new LinkedBlockingQueue<>();
    private volatile WorkReq mRunning;

    public WorkThread(String name) {
        super(name);
        setDaemon(true);
    }

    public void addReq(WorkReq req) {
        mQueue.offer(req);
    }

    public boolean isDuplicateWorking(WorkReq req) {
        if (!(req instanceof Match4Req)) {
            return false;
        }
        Match4Req matcher = (Match4Req) req;
        WorkReq running = mRunning;
        if (running != null && matcher.matches(running)) {
            return true;
        }
        for (WorkReq queued : mQueue) {
            if (matcher.matches(queued)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                mRunning = mQueue.take();
                mRunning.execute();
                mRunning = null;
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }
}
