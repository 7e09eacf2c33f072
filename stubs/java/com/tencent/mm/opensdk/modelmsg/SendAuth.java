/* Stand-in for the WeChat open SDK (a sign-in service), see WXAPIFactory: the sign-in request. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /** the one-time code the app exchanges for a token */
        public String code;
        public String state;
    }
}
