/*
 * Lifecycle contract for a video player: start from a URI, pause, resume and destroy.
 */
package com.pelvevan.vpai.VrPlayer;

import android.app.Activity;
import android.net.Uri;

public interface IVideoPlayer {
	void onDestroy();
	void startVideo(Uri filepath);
	void onPause(Activity activity);
	void onResume(Activity activity);
}
