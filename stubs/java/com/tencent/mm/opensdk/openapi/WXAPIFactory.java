/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), a sign-in and sharing service that
 * can't be had here; its served AAR fails the JVM verifier under Robolectric. It answers as the
 * WeChat app would: each request sent with sendReq comes back by starting the app's
 * <package>.wxapi.WXEntryActivity, whose handleIntent hands the answer to onResp: a sign-in
 * request gets ERR_OK with a fresh one-time code, a share request ERR_OK.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public final class WXAPIFactory {
    private static final String EXTRA_KIND = "wx_standin_kind";
    private static final String EXTRA_CODE = "wx_standin_code";
    private static final String EXTRA_STATE = "wx_standin_state";
    private static final String EXTRA_TRANSACTION = "wx_standin_transaction";

    private WXAPIFactory() {
    }

    /**
     * The checkSignature flag is ignored in this stub.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext(), appId);
    }

    private static final class StandInApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        StandInApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here, unlike the SDK, which reports whether the WeChat app is on the
            // device.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (mAppId == null) {
                return false;
            }
            Intent answer = new Intent().setComponent(new ComponentName(mContext.getPackageName(),
                    mContext.getPackageName() + ".wxapi.WXEntryActivity"));
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                answer.putExtra(EXTRA_KIND, "auth");
                answer.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
                answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            } else if (req instanceof SendMessageToWX.Req && ((SendMessageToWX.Req) req).message != null) {
                answer.putExtra(EXTRA_KIND, "share");
            } else {
                // Requests other than sign-in and share get no answer here and return false.
                return false;
            }
            mContext.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
            BaseResp resp;
            if ("auth".equals(kind)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else if ("share".equals(kind)) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            // Every answer is ERR_OK; the user-cancel outcome that WeChat can send never comes
            // from this stub.
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
