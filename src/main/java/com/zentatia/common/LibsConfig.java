/*
 * Holds the WeChat open platform app id and secret as mutable statics, null until assigned.
 */
package com.zentatia.common;

public class LibsConfig {
    /******************微信配置********************/
    /**微信开放平台appId**/
    public static String WX_APP_ID;
    /**微信开发平台secret**/
    public static String WX_APP_SECRET;
    /******************微信配置********************/
}
