package com.zentatia.vpai.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * A page of the main screen (and the main view that hosts them). The host activity passes its
 * lifecycle, menu, back and result calls on to the page; onActivate and onDeactivate tell a page
 * that it is shown or left.
 */
public abstract class IPagerView extends FrameLayout {

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onActivate();

    public abstract void onDeactivate();

    public abstract void onActivityStart();

    public abstract void onActivityResume();

    public abstract void onActivityPause();

    public abstract void onActivityStop();

    public abstract void onActivityDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /** true when the page used the back press */
    public abstract boolean onBackPressed();

    public abstract void refresh();

    public abstract boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);
}
