/*
 * Static wrappers over MobclickAgent, the Umeng analytics client. init() reads the app key and
 * channel through AnalyticsConfig and starts the agent in the normal scenario with debug mode off.
 * The other methods each forward one lifecycle, page, account or shutdown event to the agent.
 */
package com.zentatia.vpai.util;

import android.content.Context;

import com.socks.library.KLog;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class UMengUtils {


    /**
     * Passed as the provider name with every sign-in that recordSignIn reports.
     */
    public static final String LOGIN_TYPE_DEFAULT = "Examplecorp";

    /**
     * 初始化友盟
     */
    public static void init(Context context) {
        String appKey = AnalyticsConfig.getAppkey(context);
        String channel = AnalyticsConfig.getChannel(context);
        // Logs the key and channel read from the app's configuration, so a wrong build setup shows
        // up at startup.
        KLog.i("初始化友盟统计：" + appKey + " " + channel);
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, appKey,
                channel, MobclickAgent.EScenarioType.E_UM_NORMAL));
        MobclickAgent.setDebugMode(false);
    }

    /**
     * 记录onResume事件
     */
    public static void recordOnResume(Context context) {
        MobclickAgent.onResume(context);
    }

    /**
     * 记录onPause事件
     */
    public static void recordOnPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * 记录登录用户id
     */
    public static void recordSignIn(String uid) {
        // Later events are tied to this uid until recordSignOut() is called.
        MobclickAgent.onProfileSignIn(uid, LOGIN_TYPE_DEFAULT);
    }

    /**
     * 记录退出登录事件
     */
    public static void recordSignOut() {
        MobclickAgent.onProfileSignOff();
    }

    /**
     * 记录页面起始位置
     *
     * @param pageName 页面名称
     */
    public static void recordPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    /**
     * 记录页面结束位置
     * @param pageName 页面名称
     */
    public static void recordPageEnd(String pageName){
        MobclickAgent.onPageEnd(pageName);
    }

    /**
     * 进程被杀死前保存统计数据
     */
    public static void recordBeforeKilled(Context context) {
        MobclickAgent.onKillProcess(context);
    }

}
