package com.zentatia.vpai.util.weixin;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentatia.common.LibsConfig;

import java.io.ByteArrayOutputStream;

/** The app's link to WeChat (ids from LibsConfig): sign-in and sharing a web page. */
public class WXManager {
    private static WXManager sInstance;

    private final IWXAPI mApi;

    private WXManager(Context context) {
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), LibsConfig.WX_APP_ID, true);
        mApi.registerApp(LibsConfig.WX_APP_ID);
    }

    public static void initialize(Context context) {
        sInstance = new WXManager(context);
    }

    public static WXManager getInstance() {
        return sInstance;
    }

    public boolean isWXAppInstalled() {
        return mApi.isWXAppInstalled();
    }

    /** Asks WeChat for a sign-in; the answer comes to wxapi.WXEntryActivity. */
    public boolean loginWeChat() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "vpai_login";
        req.transaction = "login" + System.currentTimeMillis();
        return mApi.sendReq(req);
    }

    /**
     * Shares a web page to a friend, or to the timeline when timeline is true, with thumb as its
     * picture (recycled afterwards when recycleThumb).
     */
    public boolean shareWebPage(boolean timeline, String url, String title, String description,
                                Bitmap thumb, boolean recycleThumb) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            message.thumbData = out.toByteArray();
            if (recycleThumb) {
                thumb.recycle();
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return mApi.sendReq(req);
    }
}
