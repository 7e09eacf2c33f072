package com.zentatia.vpai;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zentatia.vpai.app.BaseActivity;

/** About the app: its logo, name and version. */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.str_about);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
