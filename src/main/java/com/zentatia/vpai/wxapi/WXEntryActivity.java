/*
 * An activity that receives responses from the WeChat SDK. On create it registers the app id and
 * hands the launch intent to the SDK, with this activity as the handler. A successful auth
 * response forwards its code to the current login helper to fetch a token. A cancel is silent and
 * other error codes show a failure toast. The activity finishes after every response it receives.
 */
package com.zentatia.vpai.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import com.zentatia.common.LibsConfig;
import com.zentatia.vpai.R;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.util.weixin.WXLoginHepler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "VPai_WXEntryActivity";
    
    private IWXAPI mApi;
    /**
     * Kept so that a new error toast first cancels the one still showing.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxentry_activity);
        registerApp2WeChat();
    }

    /**
     * Requests from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * finish runs after every branch, so the activity closes once any response has been handled.
     */
    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            break;
        case BaseResp.ErrCode.ERR_OK:
            try {
                SendAuth.Resp authResp = (SendAuth.Resp)resp;
                final String code = authResp.code;
                // With no current helper, the code has nowhere to go, so the failure toast is
                // shown.
                if (WXLoginHepler.currentWXLoginHepler() != null) {
                    WXLoginHepler.currentWXLoginHepler().requestGetToken(code);
                } else {
                    showGetUserInfoError();
                }
            } catch (ClassCastException e) {
                // not an auth response; nothing to do
            }
            break;
        default:
            showGetUserInfoError();
        }
        finish();
    }

    /**
     * 想微信客户端注册应用程序
     */
    private void registerApp2WeChat() {
        mApi = WXAPIFactory.createWXAPI(this, null, true);
        mApi.registerApp(LibsConfig.WX_APP_ID);
        // handleIntent reads the launch intent and calls back onReq or onResp on this activity.
        mApi.handleIntent(this.getIntent(), this);
    }

    private void showGetUserInfoError() {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, getString(R.string.msg_cloud_get_account_fail), Toast.LENGTH_SHORT);
        mToast.show();
    }
}
