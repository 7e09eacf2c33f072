/*
 * Keeps one process-wide instance that owns the current login user, whose openid, unionid,
 * nickname and image URL are read from and written to the default shared preferences. initialize
 * must be called once before inst or curUser, and both throw if it hasn't been; a second
 * initialize call also throws. LoginUser.login opens a lazily created AppServerTCPClient using
 * unionid as its token. When it connects it sets userid; on disconnect or error it clears userid
 * and the client. Each outcome reaches an optional callback that is posted to the Handler the
 * caller passes in.
 */
package com.zentatia.vpai.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zentatia.vpai.util.AppServerTCPClient;

public final class CloudConfig {
    /**
     * These preference keys are shared by load and save; userid has no key, so it exists only in
     * memory.
     */
    private static final String KEY_OPENID = "openid";
    private static final String KEY_UNIONID = "unionid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_IMAGE_URL = "image_url";

    private static CloudConfig sInst;

    public static void initialize(Context context) {
        if (sInst != null) {
            throw new RuntimeException("CloudConfig.initialize already called");
        }
        // Storing the application context means the singleton never keeps an Activity alive for
        // the life of the process.
        sInst = new CloudConfig(context.getApplicationContext());
    }

    public static CloudConfig inst() {
        if (sInst == null) {
            throw new RuntimeException(
                    "CloudConfig.initialize has not been called");
        }
        return sInst;
    }

    public static LoginUser curUser() {
        return inst().mCurUser;
    }

    private Context mContext;
    private final LoginUser mCurUser;

    private CloudConfig(Context applicationContext) {
        mContext = applicationContext;
        mCurUser = new LoginUser(mContext);
        // The user is filled from preferences at once, so curUser returns stored values as soon as
        // initialize returns; userid stays null until a login connects.
        mCurUser.load();
    }

    public static final class LoginUser {
        private static final String TAG = "LoginUser";
        private Context mContext;

        public String openid;
        public String unionid;
        public String nickname;
        public String imageurl;

        /**
         * Set only by a successful connect; null or empty means the user is not logged in to the
         * cloud.
         */
        public String userid;

        /**
         * Created on the first login and set back to null on disconnect or error. While it exists,
         * later login calls reuse its listener, so results go to the handler and callback of the
         * call that created it.
         */
        private AppServerTCPClient mTCPClient;

        private LoginUser(Context context) {
            mContext = context;
        }

        /**
         * Every field is set to an empty string rather than null, so the isEmpty checks in
         * isWXLogin still work; the cleared values are then saved.
         */
        public void reset() {
            imageurl = "";
            nickname = "";
            unionid = "";
            openid = "";
            userid = "";
            save();
        }

        public boolean isWXLogin() {
            // Both unionid and nickname must be non-empty; for example, unionid "abc" with
            // nickname "" gives false.
            return !unionid.isEmpty() && !nickname.isEmpty();
        }

        public boolean isCloudLogin() {
            // Both null (never connected, or after a disconnect or error) and "" (after reset)
            // count as logged out.
            return userid != null && !userid.isEmpty();
        }

        public void load() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // A missing key defaults to "", so these four fields are never null after load.
            openid = sp.getString(KEY_OPENID, "");
            unionid = sp.getString(KEY_UNIONID, "");
            nickname = sp.getString(KEY_NICKNAME, "");
            imageurl = sp.getString(KEY_IMAGE_URL, "");
        }

        @Override
        public String toString() {
            return "unionid=" + unionid + ",nickname=" + nickname + ",imageurl=" + imageurl
                    + ",authorid=" + userid;
        }

        public void save() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(KEY_OPENID, openid);
            ed.putString(KEY_UNIONID, unionid);
            ed.putString(KEY_IMAGE_URL, imageurl);
            ed.putString(KEY_NICKNAME, nickname);
            // commit writes synchronously, so save blocks the calling thread until the preferences
            // are written.
            ed.commit();
        }

        public void login(final Handler uiHandler, final LoginResultCallback cb) {
            if (mTCPClient == null) {
                mTCPClient = new AppServerTCPClient(new AppServerTCPClient.Listener() {
                    @Override
                    public void onConnect(String uid) {
                        // userid is set even when uiHandler is null; in that case the success
                        // callback is never invoked.
                        userid = uid;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cb != null) {
                                        cb.onSuccess();
                                    }
                                }
                            });
                        }
                        // Saves the stored fields after the success post has been queued; userid
                        // is not one of the saved keys.
                        save();
                    }

                    @Override
                    public void onMessage(String message) {
                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        // Clearing mTCPClient makes the next login build a new client; disconnect
                        // and error take the same path.
                        userid = null;
                        mTCPClient = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cb != null) {
                                        cb.onFailure();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        userid = null;
                        mTCPClient = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cb != null) {
                                        cb.onFailure();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Connects only when isWXLogin holds; otherwise a failure is posted and no connection
            // is attempted.
            if (isWXLogin()) {
                mTCPClient.connect(unionid, AppServerTCPClient.TokenType.WX_TOKEN);
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onFailure();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Both methods run on the thread of the Handler that was passed to login.
     */
    public interface LoginResultCallback {
        public void onSuccess();
        public void onFailure();
    }
}
