/* Stand-in for the WeChat open SDK (a sign-in service), see WXAPIFactory: a request to WeChat. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
