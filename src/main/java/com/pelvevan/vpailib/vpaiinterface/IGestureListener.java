package com.pelvevan.vpailib.vpaiinterface;

import android.view.MotionEvent;

/** What the spherical player tells its host of the user's gestures. */
public interface IGestureListener {
    /** a tap on the picture */
    void onClick(MotionEvent e);

    /** the player moved itself to another projection mode (0 panorama, 1 asteroid, 2 fisheye) */
    void onProjectModeChange(int mode);
}
