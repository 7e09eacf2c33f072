package com.pelvevan.vpailib.vpaiinterface;

/** What FlexibleRecorder tells of a recording; a status of 0 is success, below 0 an error. */
public interface RecorderStatusListener {
    void onStart(int status);

    void onStop(int status);

    /** milliseconds recorded so far */
    void onRecordingTime(long time);
}
