package com.zentatia.vpai.gallery;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.zentatia.vpai.CameraTestSupport;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.account.LoginRegistActivity;
import com.zentatia.vpai.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class PanoShareTest {
    private VendorServer mServer;
    private ActivityController<MainActivity> mMain;
    private MainActivity mActivity;
    private GalleryView mGallery;

    @Before
    public void setUp() throws Exception {
        File dir = GalleryFiles.folder();
        // One photo only, so position 0 in the listing is always this file.
        GalleryFiles.photo(dir, "P2026_01_08_10_00_00.jpg", 8);
        CameraTestSupport.joinWifi();
        mServer = ServerTestSupport.startServer();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        mActivity.findViewById(R.id.my_gallery).performClick();
        mGallery = mActivity.findViewById(R.id.local_files_view);
        // The listing is polled rather than read at once; until the no-file view is hidden, item 0
        // may not exist for the clicks that follow.
        waitFor("the listing", 10, () -> !mGallery.findViewById(R.id.phone_no_file).isShown());
    }

    @After
    public void tearDown() {
        // Runs the activity down in the order Android would; the server is stopped last, since
        // each test starts its own in setUp.
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    private void sharePhotoAsPanorama() {
        // Calls the gallery's handler directly with null parent and view and 0 for position and
        // id, so item 0 becomes the selection without a real touch.
        mGallery.onItemLongClick(null, null, 0, 0);
        mGallery.findViewById(R.id.id_share).performClick();
        // Idling lets the posted fragment transaction run, so the "ModeDialog" fragment and its
        // view exist before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment mode = mActivity.getFragmentManager().findFragmentByTag("ModeDialog");
        mode.getView().findViewById(R.id.tv_dialog_panoshare_pano).performClick();
        // Runs whatever the panorama choice posted, so the toast, upload or next dialog is visible
        // to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void panoramaShareNeedsALogin() {
        sharePhotoAsPanorama();
        assertEquals(mActivity.getString(R.string.warning_un_login_before_share), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginRegistActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void panoramaUploadsAndItsLinkGoesToWeChatOrAsText() throws Exception {
        ServerTestSupport.loginNewUser(mActivity, mServer, "13700001111");
        sharePhotoAsPanorama();
        // The fragment can be found before its view is created, so both must be non-null before a
        // button is clicked.
        waitFor("the link dialog", 15, () -> mActivity.getFragmentManager().findFragmentByTag("ShareDialog") != null
                && mActivity.getFragmentManager().findFragmentByTag("ShareDialog").getView() != null);
        // The server keeps uploaded panoramas as .jpg files under its data folder's "pano"
        // directory; exactly one means a single upload.
        File[] stored = new File(mServer.data(), "pano").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, stored.length);

        Fragment link = mActivity.getFragmentManager().findFragmentByTag("ShareDialog");
        link.getView().findViewById(R.id.tv_dialog_link_sharing_direct).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT, so the
        // text is read from the inner one.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // For a stored file X.jpg the link must contain the vpai.server setting followed by
        // /pano/X.html; the text is the failure message so a mismatch shows it.
        assertTrue(text, text.contains(System.getProperty("vpai.server") + "/pano/" + stored[0].getName().replace(".jpg", ".html")));

        // The same flow runs a second time to reach the WeChat button through a fresh
        // "ShareDialog".
        sharePhotoAsPanorama();
        waitFor("the link dialog again", 15, () -> mActivity.getFragmentManager().findFragmentByTag("ShareDialog") != null
                && mActivity.getFragmentManager().findFragmentByTag("ShareDialog").getView() != null);
        mActivity.getFragmentManager().findFragmentByTag("ShareDialog").getView()
                .findViewById(R.id.tv_dialog_link_sharing_wx_friend).performClick();
        // The WeChat launch is read from the application's shadow, not the activity's, because it
        // is started through the application context.
        Intent wechat = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // The entry activity is built from the recorded intent and must finish itself during
        // setup.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get();
        assertTrue(answer.isFinishing());
    }
}
