package com.zentatia.vpai.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** The app's two Picasso instances: one for pictures on the camera or the web, one for files. */
public class VPaiPicasso {
    private static Picasso sNetwork;
    private static Picasso sLocal;

    public static synchronized Picasso networkPicasso(Context context) {
        if (sNetwork == null) {
            sNetwork = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sNetwork;
    }

    public static synchronized Picasso localPicasso(Context context) {
        if (sLocal == null) {
            sLocal = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sLocal;
    }
}
