/*
 * Runs a WeChat sign-in in two HTTP steps and stores the result on the current cloud user. loginWX
 * records this instance in a static field and starts the WeChat login. The authorization code is
 * then passed to requestGetToken, which clears that field, shows a progress dialog and exchanges
 * the code for a token, openid and unionid. Those feed requestGetUserInfo, which saves the
 * nickname and avatar to CloudConfig.curUser() and then tells the listener of success. Other
 * failures dismiss the dialog, show a toast and report error code -1.
 */
package com.zentatia.vpai.util.weixin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zentatia.common.LibsConfig;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.R;
import com.zentatia.vpai.cloud.CloudConfig;
import com.zentatia.vpai.util.HttpRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLoginHepler {
    private static final String TAG = "VPai_WXLogin";
    private Context mContext;
    private WXLoginListener mWXLoginListener;
    private ProgressDialog mProgressDialog;
    private Toast mToast;
    Handler mHandler;

    public class WechatUserInfo {
        public String openid;
        public String unionid;
        public String nickname;
        public String headimgurl;

        @Override
        public String toString() {
            return "openid:" + openid + ", unionid:" + unionid + ", nickname:"
                    + nickname + ", headimgurl:" + headimgurl;
        }
    }

    public interface WXLoginListener {
        void onWXLoginSuccess();
        void onWXLoginError(int errorCode);
    }

    /**
     * Set by loginWX and cleared by requestGetToken, so currentWXLoginHepler returns this instance
     * only while a login is waiting for its code; it is null before the first login.
     */
    private static WXLoginHepler mCurrentWXLoginHepler;
    public static WXLoginHepler currentWXLoginHepler() {
        return mCurrentWXLoginHepler;
    }

    public WXLoginHepler(Context context, WXLoginListener listener) {
        mContext = context;
        mWXLoginListener = listener;
        // Built once and reused for both requests; only the user info step or an error path
        // dismisses it.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.msg_cloud_get_accountinfo));
        mHandler = new Handler();
    }

    public void loginWX() {
        mCurrentWXLoginHepler = this;
        WXManager.getInstance().loginWeChat();
    }

    /**
     * Expects the code from the login started by loginWX; calling it also drops the static
     * reference, so a second code for the same login finds no current helper.
     */
    public void requestGetToken(String code) {
        mCurrentWXLoginHepler = null;
        mProgressDialog.show();

        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?"
                + "appid=" + LibsConfig.WX_APP_ID
                + "&secret=" + LibsConfig.WX_APP_SECRET
                + "&code=" + code + "&grant_type=authorization_code";
        HttpRequestManager.instance().requestHttp(Config.serverUrl(url), new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                if (result == null) {
                    showGetUserInfoError();
                    notifyLoginError();
                } else {
                    try {
                        JSONObject jso = new JSONObject(result);
                        // getString throws JSONException when a key is missing, so a reply lacking
                        // any of access_token, openid or unionid goes to the error branch instead
                        // of the second request.
                        String token = jso.getString("access_token");
                        String openid = jso.getString("openid");
                        String unionid = jso.getString("unionid");
                        requestGetUserInfo(token, openid, unionid);
                    } catch (JSONException e) {
                        showGetUserInfoError();
                        notifyLoginError();
                    }
                }
            }
        });
    }

    /**
     * Runs only after a successful token exchange. The openid and unionid from that exchange are
     * kept as parameters for the fallback in the catch block.
     */
    private void requestGetUserInfo(String token, String openid, String unionid) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openid;
        HttpRequestManager.instance().requestHttp(Config.serverUrl(url), new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                if (result == null) {
                    showGetUserInfoError();
                    notifyLoginError();
                } else {
                    try {
                        JSONObject jso = new JSONObject(result);
                        // optString yields an empty string for an absent key, so missing profile
                        // fields are saved as "" rather than failing the login.
                        String openid = jso.optString("openid", "");
                        String unionid = jso.optString("unionid", "");
                        String nickname = jso.optString("nickname", "");
                        String headimgurl = jso.optString("headimgurl", "");
                        CloudConfig.LoginUser curUser = CloudConfig.curUser();

                        curUser.openid = openid;
                        curUser.nickname = nickname;
                        curUser.unionid = unionid;
                        curUser.imageurl = headimgurl;
                        curUser.save();
                        // The listener hears success before the dialog is dismissed; both happen
                        // only after the user record is saved.
                        if (mWXLoginListener != null) {
                            mWXLoginListener.onWXLoginSuccess();
                        }
                        mProgressDialog.dismiss();
                    } catch (JSONException e) {
                        mProgressDialog.dismiss();
                        // The locals parsed in the try block are out of scope here, so the
                        // fallback saves the openid and unionid from the token reply. The nickname
                        // becomes four spaces and the image URL null. Any other parse error
                        // dismisses the dialog, shows the toast and reports -1.
                        if (e.getMessage() != null && e.getMessage().contains("Unterminated string")) {
                            //返回的用户信息不完整，用固定的昵称来填充
                            CloudConfig.LoginUser curUser = CloudConfig.curUser();

                            curUser.openid = openid;
                            curUser.nickname = "    ";
                            curUser.unionid = unionid;
                            curUser.imageurl = null;
                            curUser.save();
                            if (mWXLoginListener != null) {
                                mWXLoginListener.onWXLoginSuccess();
                            }
                        } else {
                            showGetUserInfoError();
                            if (mWXLoginListener != null) {
                                mWXLoginListener.onWXLoginError(-1);
                            }
                        }
                    }
                }
            }
        });
    }

    /** A refused code or unanswered user info ends the sign-in: the listener hears it. */
    private void notifyLoginError() {
        if (mWXLoginListener != null) {
            mWXLoginListener.onWXLoginError(-1);
        }
    }

    /**
     * Cancelling the previous toast makes a repeated failure replace the shown message rather than
     * queue behind it; the dialog is dismissed first so the toast is not hidden.
     */
    private void showGetUserInfoError() {
        mProgressDialog.dismiss();
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, mContext.getString(R.string.msg_cloud_get_account_fail), Toast.LENGTH_SHORT);
        mToast.show();
    }
}
