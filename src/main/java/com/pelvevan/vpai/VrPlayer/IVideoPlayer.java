package com.pelvevan.vpai.VrPlayer;

import android.app.Activity;
import android.net.Uri;

/**
 * Player contract tied to the Activity lifecycle. onPause and onResume receive the Activity
 * itself.
 */
public interface IVideoPlayer {
	abstract void onDestroy();
	abstract void startVideo(Uri filepath);
	abstract void onPause(Activity activity);
	abstract void onResume(Activity activity);
}
