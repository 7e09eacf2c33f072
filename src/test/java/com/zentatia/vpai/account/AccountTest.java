/*
 * Runs the account screens end to end against a local vendor server. Each test starts
 * MainActivity, reaches the login/register page through the cloud tab, types into its fields, and
 * checks toasts, button labels and the cloud tab's account text. The server also answers for what
 * happened on its side: lastCode gives the SMS code it sent, and sessionCount tells whether a
 * login or logout took effect. Every login page opened is recorded, so that tearDown can destroy
 * it before the main activity and before the server stops.
 */
package com.zentatia.vpai.account;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PHONE = "13800001234";
    private VendorServer mServer;
    private ActivityController<MainActivity> mMain;
    /**
     * A test can open the login page more than once; each controller is kept here so that tearDown
     * destroys every one.
     */
    private final java.util.List<ActivityController<LoginRegistActivity>> mLogins = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestSupport.startServer();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The login pages are destroyed first, then the main activity, and the server is stopped
        // last.
        for (ActivityController<LoginRegistActivity> login : mLogins) {
            login.pause().stop().destroy();
        }
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    /**
     * Robolectric does not start the next activity; it only records the intent. The intent is
     * checked to be for LoginRegistActivity and then built with setup(), which takes the page
     * through create, start and resume.
     */
    private LoginRegistActivity openLoginFromCloudTab() {
        MainActivity main = mMain.get();
        main.findViewById(R.id.cloud).performClick();
        main.findViewById(R.id.ll_cloud_account).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginRegistActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LoginRegistActivity> login = Robolectric.buildActivity(LoginRegistActivity.class, next).setup();
        mLogins.add(login);
        return login.get();
    }

    private static void type(LoginRegistActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Toasts that depend on a server reply arrive later, so the latest toast is polled until it
     * equals the text.
     */
    private static void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, 10, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerLogsInThenLogoutAndLoginAgain() throws Exception {
        MainActivity main = mMain.get();
        TextView name = main.findViewById(R.id.tv_cloud_account_name);
        assertEquals(main.getString(R.string.un_login), name.getText().toString());

        LoginRegistActivity login = openLoginFromCloudTab();
        login.findViewById(R.id.tv_regist_now).performClick();
        assertEquals(login.getString(R.string.btn_start_regist),
                ((Button) login.findViewById(R.id.btn_login_regist_confirm)).getText().toString());
        type(login, R.id.ed_input_phone, PHONE);
        type(login, R.id.ed_input_pwd, "secret1");
        login.findViewById(R.id.btn_resend_smscode).performClick();
        Button send = login.findViewById(R.id.btn_resend_smscode);
        // After the send tap, the button is disabled while the countdown runs. Its label becomes
        // the send text followed by a full-width bracketed count, for example "（59s）".
        waitFor("the code countdown", 10, () -> !send.isEnabled());
        assertTrue(send.getText().toString().matches(login.getString(R.string.send_smscode) + "（\\d+s）"));
        type(login, R.id.ed_input_smscode, mServer.lastCode(PHONE));
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitFor("the login after registering", 10, login::isFinishing);
        // The expected name ends in the phone number's last four digits: 13800001234 gives
        // user1234.
        waitFor("the account on the cloud tab", 10, () -> name.getText().toString().equals("user1234"));
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.tv_cloud_account_phone)).getText().toString());
        // Advancing the main looper by 61 seconds lets the code countdown run out, after which the
        // send button must be enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(send.isEnabled());

        main.findViewById(R.id.btn_cloud_account_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_alert_logout_message), shadowOf(confirm).getMessage().toString());
        // Confirming the logout dialog must end the session on the server (a count of 0) and in
        // LoginHelper.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the logout", 10, () -> name.getText().toString().equals(main.getString(R.string.un_login)));
        assertTrue(mServer.sessionCount() == 0);
        assertFalse(LoginHelper.getInstance().isLogin(main));

        // The second login sends only phone and password, with no SMS code, and waits for exactly
        // one session on the server.
        login = openLoginFromCloudTab();
        type(login, R.id.ed_input_phone, PHONE);
        type(login, R.id.ed_input_pwd, "secret1");
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitFor("the second login", 10, () -> LoginHelper.getInstance().isLogin(main) && mServer.sessionCount() == 1);
    }

    @Test
    public void loginAndRegisterShowWhatIsWrong() throws Exception {
        LoginRegistActivity login = openLoginFromCloudTab();
        // Empty phone and empty password are checked without a wait, so these toasts must appear
        // at once, before any request. The phone is checked first.
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        assertEquals(login.getString(R.string.warning_input_phone_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.ed_input_phone, PHONE);
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        assertEquals(login.getString(R.string.warning_input_pwd_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.ed_input_pwd, "secret1");
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        // A phone that was never registered gets the server's "user does not exist" error.
        waitForToast(login.getString(R.string.error_user_not_exist));

        login.findViewById(R.id.tv_regist_now).performClick();
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        // In register mode, an empty code is refused at once.
        assertEquals(login.getString(R.string.warning_input_smscode_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.ed_input_smscode, "000000");
        login.findViewById(R.id.btn_resend_smscode).performClick();
        waitForToast(login.getString(R.string.toast_send_smscode_success));
        // The wrong code is chosen to differ from the one the server sent: if it sent 000000, then
        // 111111 is used; otherwise 000000.
        String wrong = mServer.lastCode(PHONE).equals("000000") ? "111111" : "000000";
        type(login, R.id.ed_input_smscode, wrong);
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitForToast(login.getString(R.string.error_smscode_incorrect));

        type(login, R.id.ed_input_smscode, mServer.lastCode(PHONE));
        login.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitForToast(login.getString(R.string.toast_login_success));

        // The logout here goes through LoginHelper directly, not through the dialog.
        LoginHelper.getInstance().doLogout(mMain.get());
        waitFor("the logout", 10, () -> !LoginHelper.getInstance().isLogin(mMain.get()));
        LoginRegistActivity again = openLoginFromCloudTab();
        again.findViewById(R.id.tv_regist_now).performClick();
        type(again, R.id.ed_input_phone, PHONE);
        type(again, R.id.ed_input_pwd, "other");
        // Asking for a code for a phone that is already registered is refused with "user already
        // exists".
        again.findViewById(R.id.btn_resend_smscode).performClick();
        waitForToast(again.getString(R.string.error_user_already_exist));

        // A second tap on tv_regist_now returns to login mode, so the confirm sends the password
        // "other" and gets "password incorrect".
        again.findViewById(R.id.tv_regist_now).performClick();
        again.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitForToast(again.getString(R.string.error_password_incorrect));

        // The five-digit phone "12345" must draw the phone-format error.
        type(again, R.id.ed_input_phone, "12345");
        again.findViewById(R.id.btn_login_regist_confirm).performClick();
        waitForToast(again.getString(R.string.error_phone_format));
    }
}
