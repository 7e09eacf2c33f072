/*
 * Runs MainActivity under Robolectric and checks three things: it opens on the camera page at
 * index 1, the gallery and cloud tabs move the pager to 0 and 2 with matching content, and back
 * brings up the quit dialog.
 */
package com.zentatia.vpai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnCameraPageAndTabsSwitchPages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup runs the activity up to resume; idling the main looper then runs the work it
        // posted, so titles and pages are settled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.tab_camera_preview), actionBarTitle(activity));

        activity.findViewById(R.id.my_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.gridview).isShown());

        activity.findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.tab_cloud), actionBarTitle(activity));
        // With no account logged in, the cloud page shows the not-logged-in label.
        assertEquals(activity.getString(R.string.un_login),
                ((TextView) activity.findViewById(R.id.tv_cloud_account_name)).getText().toString());

        activity.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals(activity.getString(R.string.quit_message), shadowOf(quit).getMessage().toString());
        // Finishes the lifecycle so the activity's teardown runs too.
        controller.pause().stop().destroy();
    }

    private static String actionBarTitle(MainActivity activity) {
        // The title lives in the action bar's custom view, read here as a TextView.
        View custom = activity.getActionBar().getCustomView();
        return ((TextView) custom).getText().toString();
    }
}
