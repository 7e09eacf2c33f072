/*
 * Tests WeChat sign-in and the app-server login and link, against a vendor server and an AppServer
 * bound to the host of the vpai.server property. mListener and mCallback append short strings to
 * mEvents, which tests poll with waitFor or compare afterwards. signInWithWeChat triggers the
 * WeChat login and returns the intent for WXEntryActivity, and building that activity with it
 * completes the sign-in. Two tests drive AppServerTCPClient directly: one against the AppServer,
 * and one against a plain socket that reads one frame and then closes.
 */
package com.zentatia.vpai.cloud;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zentatia.common.LibsConfig;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.util.AppServerTCPClient;
import com.zentatia.vpai.util.weixin.WXLoginHepler;
import com.zentatia.vpai.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import standin.server.AppServer;
import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private VendorServer mServer;
    private AppServer mAppServer;
    private ActivityController<MainActivity> mMain;
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestSupport.startServer();
        // The app server listens on the same host as the vendor server, taken from the vpai.server
        // property.
        mAppServer = new AppServer(URI.create(System.getProperty("vpai.server")).getHost());
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp.
        mMain.pause().stop().destroy();
        mAppServer.stop();
        mServer.stop();
    }

    /**
     * Records WeChat outcomes as "wx ok" or "wx error"; the error code is not kept.
     */
    private final WXLoginHepler.WXLoginListener mListener = new WXLoginHepler.WXLoginListener() {
        @Override
        public void onWXLoginSuccess() {
            mEvents.add("wx ok");
        }

        @Override
        public void onWXLoginError(int errorCode) {
            mEvents.add("wx error");
        }
    };

    /**
     * Records app-server login outcomes as "server ok" or "server failure".
     */
    private final CloudConfig.LoginResultCallback mCallback = new CloudConfig.LoginResultCallback() {
        @Override
        public void onSuccess() {
            mEvents.add("server ok");
        }

        @Override
        public void onFailure() {
            mEvents.add("server failure");
        }
    };

    /** What WeChat hands back: the app's WXEntryActivity, started with the answer. */
    private Intent signInWithWeChat() {
        // loginWX must start the WXEntryActivity next; the assertion fails for any other activity.
        new WXLoginHepler(mMain.get(), mListener).loginWX();
        Intent answer = shadowOf(mMain.get().getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    @Test
    public void weChatSignInThenAppServerLogin() throws Exception {
        assertEquals("wx-app-id-placeholder", LibsConfig.WX_APP_ID);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, signInWithWeChat()).setup().get();
        // The entry activity finishes itself as soon as it has passed the answer on.
        assertTrue(entry.isFinishing());
        waitFor("the WeChat account", 10, () -> mEvents.contains("wx ok"));
        CloudConfig.LoginUser user = CloudConfig.curUser();
        assertEquals("WeChat user", user.nickname);
        assertTrue(user.unionid.startsWith("u") && user.isWXLogin());

        // The callback arrives through a handler on the main looper; this app-server login runs
        // only after the WeChat sign-in above.
        user.login(new Handler(Looper.getMainLooper()), mCallback);
        waitFor("the app server", 10, () -> mEvents.contains("server ok"));
        assertTrue(user.isCloudLogin());
        // The app server must return user id 100000.
        assertEquals("100000", user.userid);
    }

    @Test
    public void aCodeUsedTwiceIsRefused() throws Exception {
        Intent answer = signInWithWeChat();
        // The same answer intent is used twice; the second use of its code must be refused,
        // producing "wx error" and the account-failure toast.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        waitFor("the first sign-in", 10, () -> mEvents.contains("wx ok"));
        new WXLoginHepler(mMain.get(), mListener).loginWX();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        waitFor("the refusal", 10, () -> mEvents.contains("wx error"));
        assertEquals(mMain.get().getString(R.string.msg_cloud_get_account_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appServerSendsItsTimeAndTheAppLogsInAgain() throws Exception {
        // With the app server's clock shifted by 3600, the client must log in a second time after
        // the server's time answer, so logins() reaches 2.
        mAppServer.setClockOffset(3600);
        List<String> messages = new ArrayList<>();
        AppServerTCPClient client = new AppServerTCPClient(new AppServerTCPClient.Listener() {
            @Override
            public void onConnect(String userId) {
                messages.add("user " + userId);
            }

            @Override
            public void onError(Exception error) {
                messages.add("error");
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                messages.add("disconnect");
            }
        });
        client.connect("unionid-1", AppServerTCPClient.TokenType.WX_TOKEN);
        waitFor("the login after the time answer", 10, () -> messages.contains("user 100000"));
        assertEquals(2, mAppServer.logins());

        client.sendMsg("hello over the encrypted frames");
        // A size of two means the echo arrived after the "user 100000" entry; it must contain the
        // sent text.
        waitFor("the echo", 10, () -> messages.size() == 2);
        assertTrue(messages.get(1), messages.get(1).contains("hello over the encrypted frames"));
        client.disconnect();
    }

    /** The stopped stand-in's port is free once its accept thread has let go of it. */
    private static ServerSocket bindWhenFree(InetSocketAddress address) throws Exception {
        // Tries up to 51 binds, i from 0 to 50, 100 ms apart, and rethrows the last BindException
        // after about five seconds; SO_REUSEADDR is set before each bind.
        for (int i = 0; ; i++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(address);
                return server;
            } catch (java.net.BindException stillHeld) {
                // A socket whose bind failed is closed before the next try.
                server.close();
                if (i == 50) throw stillHeld;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void appServerClosingTheLinkIsADisconnect() throws Exception {
        // The AppServer is stopped so that a bare socket can take its port.
        mAppServer.stop();
        String host = URI.create(System.getProperty("vpai.server")).getHost();
        try (ServerSocket server = bindWhenFree(new InetSocketAddress(host, AppServer.PORT))) {
            Thread closer = new Thread(() -> {
                // Accepts one connection, reads one frame and closes it: a 6-byte header whose
                // bytes 4 and 5 hold a big-endian body length, then that many body bytes. For
                // example, 0x01 and 0x02 give 258 bytes. IO errors are ignored because only the
                // close matters.
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] header = new byte[6];
                    in.readFully(header);
                    in.readFully(new byte[((header[4] & 0xff) << 8) | (header[5] & 0xff)]);
                } catch (IOException ignored) {
                }
            });
            closer.start();
            List<String> events = new ArrayList<>();
            new AppServerTCPClient(new AppServerTCPClient.Listener() {
                @Override
                public void onConnect(String userId) {
                }

                @Override
                public void onError(Exception error) {
                    events.add("error");
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    events.add("disconnect");
                }
            }).connect("unionid-1", AppServerTCPClient.TokenType.WX_TOKEN);
            // Waits for the first event, which must be a disconnect alone and not an error.
            waitFor("the end of the link", 10, () -> !events.isEmpty());
            assertEquals(List.of("disconnect"), events);
        }
    }

    @Test
    public void appServerLoginNeedsAWeChatAccount() throws Exception {
        // A reset user has no WeChat account, so login must fail at once.
        CloudConfig.curUser().reset();
        CloudConfig.curUser().login(new Handler(Looper.getMainLooper()), mCallback);
        // Running the main looper delivers the failure posted to the handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("server failure"), mEvents);
        assertFalse(CloudConfig.curUser().isCloudLogin());
        // Zero logins shows that the request never reached the app server.
        assertEquals(0, mAppServer.logins());
    }
}
