/*
 * Exercises the cloud tab of MainActivity against a vendor server started by ServerTestSupport,
 * whose base address comes from the vpai.server system property. setUp starts the server, builds
 * the activity and opens the cloud tab, so each test begins there. tearDown destroys the activity
 * before stopping the server. The tests cover the home button's routing to login or history, the
 * about and FAQ pages, and the update check with its download.
 */
package com.zentatia.vpai.cloud;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentatia.vpai.AboutActivity;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.WebActivity;
import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.account.LoginRegistActivity;
import com.zentatia.common.share.UploadPanoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CloudPageTest {
    private VendorServer mServer;
    private ActivityController<MainActivity> mMain;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestSupport.startServer();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        // Every test assumes the cloud tab is already selected.
        mActivity.findViewById(R.id.cloud).performClick();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    @Test
    public void homeButtonOpensHistoryWhenLoggedInElseTheLoginScreen() throws Exception {
        mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // With no user logged in, home only shows a warning and starts the login screen.
        assertEquals(mActivity.getString(R.string.warning_un_login_before_share), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginRegistActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        ServerTestSupport.loginNewUser(mActivity, mServer, "13900005678");
        File photo = new File(Files.createTempDirectory("pano").toFile(), "P2026_01_09_10_00_00.jpg");
        // The four bytes are only the JPEG start and end markers, which is all the upload needs
        // for a .jpg file.
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        String[] link = new String[1];
        UploadPanoDialog upload = UploadPanoDialog.create(photo.getPath());
        // The listener stores the uploaded link in a one-element array so the lambda can set it;
        // the test waits until it is non-null.
        upload.setOnUploadListener(uploaded -> link[0] = uploaded);
        upload.show(mActivity.getFragmentManager(), "upload");
        waitFor("the upload", 10, () -> link[0] != null);
        // The uploaded link must serve an HTML page.
        assertTrue(new URL(link[0]).openConnection().getContentType().startsWith("text/html"));

        mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent web = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.adweb)).getLastLoadedUrl();
        // The history URL is the server base, a fixed path with from=1, and the logged-in uid; the
        // message argument shows the actual URL if the check fails.
        assertTrue(url, url.startsWith(System.getProperty("vpai.server") + "/home/vr/demo5/pageType/history?from=1&uid="
                + LoginHelper.getInstance().getUid(mActivity)));
        HttpURLConnection history = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(history.getContentType().startsWith("text/html"));
        try (java.io.InputStream in = history.getInputStream()) {
            // The history page must contain a link to the picture uploaded above.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"" + link[0] + "\""));
        }
    }

    @Test
    public void aboutAndFaqPagesOpen() {
        mActivity.findViewById(R.id.about_view).performClick();
        Intent about = shadowOf(mActivity).getNextStartedActivity();
        AboutActivity aboutPage = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about page formats its version string with 1.0.
        assertEquals(aboutPage.getString(R.string.about_version, "1.0"),
                ((TextView) aboutPage.findViewById(R.id.app_version)).getText().toString());

        mActivity.findViewById(R.id.faq_view).performClick();
        Intent faq = shadowOf(mActivity).getNextStartedActivity();
        WebActivity faqPage = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
        assertEquals(mActivity.getString(R.string.about_problem), faqPage.getActionBar().getTitle().toString());
        // The FAQ page loads the instruction path under the server base.
        assertEquals(System.getProperty("vpai.server") + "/home/pano/instruction",
                shadowOf((WebView) faqPage.findViewById(R.id.adweb)).getLastLoadedUrl());
    }

    @Test
    public void updateCheckSaysNewestOrOffersAndDownloadsTheNewerApp() throws Exception {
        File apks = new File(mServer.data(), "apk");
        // With only version 1 on the server, the check must report the app as newest.
        Files.write(new File(apks, "vpai-1.apk").toPath(), new byte[] {1, 2, 3});
        mActivity.findViewById(R.id.upgrade_check_view).performClick();
        waitFor("newest", 10, () -> mActivity.getString(R.string.hint_version_newest).equals(ShadowToast.getTextOfLatestToast()));

        // Adding version 5 with a text file beside it makes the check offer an update whose dialog
        // message is that file's text.
        Files.write(new File(apks, "vpai-5.apk").toPath(), "not signed like the app".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(apks, "vpai-5.txt").toPath(), "Faster live view".getBytes(StandardCharsets.UTF_8));
        mActivity.findViewById(R.id.upgrade_check_view).performClick();
        waitFor("the update dialog", 10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster live view", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File saved = new File(Config.APK_PATH);
        // 23 is the byte length of the UTF-8 text written as the version 5 apk, so the whole file
        // was downloaded and it is the only file in the folder.
        waitFor("the downloaded app", 10, () -> saved.list() != null && saved.list().length == 1
                && saved.listFiles()[0].length() == 23);
        // The pause gives the app time to start an install request if it were going to, before
        // asserting that none was started.
        Thread.sleep(300);
        // it is not signed like the app, so nothing is asked to install it
        Intent next = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertNull(next);
    }
}
