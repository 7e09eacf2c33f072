/* Stand-in for the WeChat open SDK (a sign-in service), see WXAPIFactory: WeChat's answer. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String transaction;
}
