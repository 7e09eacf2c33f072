/*
 * FileProvider subclass whose authority is built from the app package name on first request, then
 * cached in a static field.
 */
package com.zentatia.common;

import android.content.Context;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

/**
 * PanoShot 文件提供者
 */
public final class PanoFileProvider extends FileProvider{
    public static String AUTHORITIES;
    public static String getAuthorities(Context context){
        if(TextUtils.isEmpty(AUTHORITIES)){
            // For package a.b this gives a.b_pano.provider; any non-empty value already assigned
            // is returned as is.
            AUTHORITIES = context.getApplicationContext().getPackageName() + "_pano.provider";
        }

        return AUTHORITIES;
    }
}
