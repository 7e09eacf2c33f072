/*
 * Keeps the signed-in user for the app: one process-wide instance caches a LoginBaseInfo in memory
 * and mirrors it as JSON under one key in a private SharedPreferences file named after the
 * package. The getters and isLogin all read through getInfo, which loads the stored copy on first
 * use, so a session survives app restarts. The login, register, SMS-code and logout methods post
 * form requests through OkGo. They report results to the user by toast and to other screens by
 * EventBus flags. Only doLogin writes the session and only doLogout clears it.
 */
package com.zentatia.vpai.account;

import com.zentatia.vpai.Config;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentatia.http.CXDialogCallBack;
import com.zentatia.http.CXHttpCallBack;
import com.zentatia.http.CXHttpResultCode;
import com.zentatia.http.GsonParser;
import com.zentatia.vpai.R;
import com.zentatia.vpai.event.EventBean;
import com.zentatia.vpai.event.EventBusHelper;
import com.zentatia.vpai.event.EventFlag;
import com.zentatia.vpai.util.UMengUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;

public class LoginHelper {
    /**
     * Key of the single JSON entry holding the saved user; saveInfo writes it, getInfo reads it
     * and clearInfo removes it.
     */
    private static final String SP_KEY = "login_info";
    private static final String TAG = "LoginHelper";
    /**
     * In-memory copy of the saved user with its session id attached. Null means either logged out
     * or not yet loaded, which is why getInfo retries preferences whenever it is null.
     */
    private LoginBaseInfo mLoginBaseInfo;

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is
     * created lazily, and JVM class initialization guarantees it is created once even across
     * threads.
     */
    private static class LoginHelperHolder {
        private static final LoginHelper sInstance = new LoginHelper();
    }

    public static LoginHelper getInstance() {
        return LoginHelperHolder.sInstance;
    }

    private LoginHelper() {
    }

    /**
     * True when either the cached field or the stored JSON yields a user; calling it may load the
     * user from preferences as a side effect.
     */
    public boolean isLogin(Context context) {
        return getInfo(context) != null;
    }

    public String getAvatar(Context context) {
        LoginBaseInfo info = getInfo(context);
        return info != null ? info.getHead() : null;
    }

    public String getName(Context context) {
        LoginBaseInfo info = getInfo(context);
        return info != null ? info.getName() : null;
    }

    public String getPhone(Context context) {
        LoginBaseInfo info = getInfo(context);
        return info != null ? info.getPhone() : null;
    }

    public String getUid(Context context) {
        LoginBaseInfo info = getInfo(context);
        return info != null ? info.getUid() : null;
    }

    /**
     * The session id comes from the login response's top-level field, which saveInfo copies onto
     * the user object, not from base_info as received.
     */
    public String getSessionId(Context context) {
        LoginBaseInfo info = getInfo(context);
        return info != null ? info.getSession_id() : null;
    }

    /**
     * A blank phone or password returns silently, with no toast and no request, so callers must
     * check and warn first. The dialog callback shows the logging-in progress text while the
     * request runs.
     */
    public void doLogin(final Context context, String phone, String pwd) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
            return;
        }
        PostRequest request = OkGo.<LoginHttpResult>post(Config.serverUrl("https://api.service.example/home/api/user/login")).params("phone", phone).params("pwd", pwd);
        request.execute(new CXDialogCallBack<LoginHttpResult>(context, R.string.dialog_logining) {
            @Override
            public void _onSuccess(LoginHttpResult loginInfo) {
                // saveInfo must run before recordSignIn, because it is what sets mLoginBaseInfo.
                // LOGIN_SUCCESS is posted only when a non-null result was saved.
                if (saveInfo(context, loginInfo)) {
                    UMengUtils.recordSignIn(mLoginBaseInfo.getUid());
                    Toast.makeText(context.getApplicationContext(), R.string.toast_login_success, Toast.LENGTH_SHORT).show();
                    EventBusHelper.getInstance().post(new EventBean(EventFlag.LOGIN_SUCCESS));
                }
            }

            @Override
            public void _onError(int code) {
                // Maps the HTTP result code to a message, falling back to the generic
                // login-failure string when the code has no specific text.
                String error = CXHttpResultCode.getErrorDescByCode(context, code, R.string.error_login_fail);
                Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only phone and password are checked here; the SMS code is sent as given. Registration saves
     * no session: listeners of REGIST_SUCCESS are expected to log in afterwards.
     */
    public void doRegist(final Context context, String phone, String pwd, String smsCode) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
            return;
        }
        PostRequest request = OkGo.<String>post(Config.serverUrl("https://api.service.example/home/api/user/register")).params("phone", phone).params("pwd", pwd).params("code", smsCode);
        request.execute(new CXDialogCallBack<String>(context, R.string.dialog_logining) {
            @Override
            public void _onSuccess(String s) {
                Toast.makeText(context.getApplicationContext(), R.string.toast_regist_success, Toast.LENGTH_SHORT).show();
                EventBusHelper.getInstance().post(new EventBean(EventFlag.REGIST_SUCCESS));
            }

            @Override
            public void _onError(int code) {
                String error = CXHttpResultCode.getErrorDescByCode(context, code, R.string.error_regist_fail);
                Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses a callback without a progress dialog. SEND_SMSCODE_SUCCESS is posted only after the server accepts
     * the request.
     */
    public void getSmsCode(final Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // The type parameter is always sent as 1 here, whichever screen asks for the code.
        PostRequest request = OkGo.<String>post(Config.serverUrl("https://api.service.example/home/api/access/getVerifyCode")).params("phone", phone).params("type", "1");
        request.execute(new CXHttpCallBack<String>() {
            @Override
            public void _onSuccess(String s) {
                Toast.makeText(context.getApplicationContext(), R.string.toast_send_smscode_success, Toast.LENGTH_SHORT)
                        .show();
                EventBusHelper.getInstance().post(new EventBean(EventFlag.SEND_SMSCODE_SUCCESS));
            }

            @Override
            public void _onError(int code) {
                String error = CXHttpResultCode.getErrorDescByCode(context, code, R.string.error_send_smscode_fail);
                Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the in-memory field is checked. If the info has not been loaded from preferences yet,
     * no request is sent and only local state is cleared. Both server outcomes end the local
     * session and post LOGOUT_SUCCESS.
     */
    public void doLogout(final Context context) {
        if (mLoginBaseInfo != null) {
            PostRequest request =
                    OkGo.<String>post(Config.serverUrl("https://api.service.example/home/api/user/logout")).params("session_id", getInfo(context).getSession_id());
            request.execute(new CXDialogCallBack<String>(context, R.string.dialog_logouting) {
                @Override
                public void _onSuccess(String s) {
                    clearInfo(context);
                    EventBusHelper.getInstance().post(new EventBean(EventFlag.LOGOUT_SUCCESS));
                }

                @Override
                public void _onError(int code) {
                    clearInfo(context);
                    EventBusHelper.getInstance().post(new EventBean(EventFlag.LOGOUT_SUCCESS));
                }
            });
        } else {
            clearInfo(context);
            EventBusHelper.getInstance().post(new EventBean(EventFlag.LOGOUT_SUCCESS));
        }
        // Sign-out is recorded at once, before any server reply, and on both paths, including when
        // no request is sent at all.
        UMengUtils.recordSignOut();
    }

    /**
     * Shape of the login response: the user fields sit in base_info with the session id beside
     * them, and saveInfo merges the two into one object.
     */
    private static class LoginHttpResult {
        private LoginBaseInfo base_info;

        private String session_id;

        public LoginBaseInfo getBase_info() {
            return base_info;
        }

        public void setBase_info(LoginBaseInfo base_info) {
            this.base_info = base_info;
        }

        public String getSession_id() {
            return session_id;
        }

        public void setSession_id(String session_id) {
            this.session_id = session_id;
        }
    }

    /**
     * Returns false only for a null response, leaving earlier state untouched. Otherwise it
     * replaces the cached user, stamps the session id onto it and stores it with commit. commit
     * blocks until the preferences file is written, so the stored copy is in place before doLogin
     * fires its success event.
     */
    private boolean saveInfo(Context context, LoginHttpResult loginInfo) {
        boolean result = false;
        if (loginInfo != null) {
            mLoginBaseInfo = loginInfo.getBase_info();
            mLoginBaseInfo.setSession_id(loginInfo.getSession_id());
            SharedPreferences sp = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            String baseInfo = GsonParser.get().toJson(mLoginBaseInfo);
            sp.edit().putString(SP_KEY, baseInfo).commit();
            result = true;
        }
        return result;
    }

    /**
     * Lazy load: preferences are read only while the field is null. A missing or empty string
     * leaves the field null, so while logged out every call reads preferences again.
     */
    private LoginBaseInfo getInfo(Context context) {
        if (mLoginBaseInfo == null) {
            SharedPreferences sp = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            String infoStr = sp.getString(SP_KEY, null);
            mLoginBaseInfo = !TextUtils.isEmpty(infoStr) ? GsonParser.get().parseJsonObject(infoStr, LoginBaseInfo.class) : null;
        }
        return mLoginBaseInfo;
    }

    /**
     * Clears memory first and then the stored entry, so the next getInfo finds nothing in either
     * place and reports logged out.
     */
    private void clearInfo(Context context) {
        mLoginBaseInfo = null;
        SharedPreferences sp = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        sp.edit().remove(SP_KEY).commit();
    }
}
