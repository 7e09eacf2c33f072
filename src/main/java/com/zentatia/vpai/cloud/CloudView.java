/*
 * A pager page that shows the account card (avatar, name, phone and logout button) plus entries
 * for checking for upgrades, opening About and opening the FAQ. The constructors inflate and wire
 * the views through initViews. init must supply an Activity context before any of those entries is
 * tapped, because their click handlers cast mActivityContext and launch from it. Between
 * onActivate and onDeactivate the view is registered on the event bus, so login and logout events
 * refresh the card through updateLoginState, which also runs on each activation. Tapping the
 * account row opens the login screen when logged out; the logout button asks for confirmation
 * before calling LoginHelper.doLogout.
 */
package com.zentatia.vpai.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatia.vpai.AboutActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.WebActivity;
import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.account.LoginRegistActivity;
import com.zentatia.vpai.event.EventBean;
import com.zentatia.vpai.event.EventBusHelper;
import com.zentatia.vpai.event.EventFlag;
import com.zentatia.vpai.util.UMengUtils;
import com.zentatia.vpai.util.UpgradeUtils;
import com.zentatia.vpai.util.VPaiPicasso;
import com.zentatia.vpai.widget.IPagerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudView extends IPagerView implements View.OnClickListener {
    private static final String TAG = "VPai_CloudView";

    Handler mHandler;
    /**
     * Set by init, not by the constructor; the upgrade, about and FAQ handlers use it as an
     * Activity, so it must be one.
     */
    private Context mActivityContext;
    private View mLlAccount;
    private ImageView mImgAccAvatar;
    private TextView mTvAccName, mTvAccPhone;
    private Button mBtnAccLogout;
    private AlertDialog mLogoutDlg;

    public CloudView(Context context) {
        super(context);
        initViews();
    }

    public CloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
        // Returns false: this page adds no options-menu items and handles no selections.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onActivate() {
        // Registering here and unregistering in onDeactivate means events reach the view only
        // while it is the active page.
        UMengUtils.recordPageStart(TAG);
        EventBusHelper.getInstance().regist(this);
        // Refreshes right away because the login state may have changed while the view was
        // unregistered and events were missed.
        updateLoginState();
    }

    @Override
    public void onDeactivate() {
        UMengUtils.recordPageEnd(TAG);
        EventBusHelper.getInstance().unregist(this);
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-button handling to the host.
        return false;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cloud_account:
                // When logged in, tapping the row does nothing; when logged out, it starts
                // LoginRegistActivity, which requires getContext() to be an Activity.
                if (!LoginHelper.getInstance().isLogin(getContext())) {
                    ((Activity) getContext()).startActivity(
                            new Intent(getContext(), LoginRegistActivity.class));
                }
                break;
            // A new dialog is built on each tap, and only the positive button logs out. The card
            // is not updated here; it refreshes when a LOGOUT_SUCCESS event arrives.
            case R.id.btn_cloud_account_logout:
                (new AlertDialog.Builder(getContext()))
                        .setTitle(R.string.dialog_alert_logout_title)
                        .setMessage(R.string.dialog_alert_logout_message)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        LoginHelper.getInstance().doLogout(getContext());
                                    }
                                }).create().show();
                break;
        }
    }

    /**
     * MAIN delivery is needed because updateLoginState() touches views. LOGIN_SUCCESS and
     * LOGOUT_SUCCESS both trigger a refresh; any other flag is ignored.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void getEventMessage(EventBean bean) {
        switch (bean.getFlag()) {
            case EventFlag.LOGIN_SUCCESS:
                updateLoginState();
                break;
            case EventFlag.LOGOUT_SUCCESS:
                updateLoginState();
                break;
        }
    }

    private void updateLoginState() {
        // When logged in, the avatar is fetched over the network, resized to 300x300 and
        // centre-cropped, with the default avatar shown while it loads and if it fails. When
        // logged out, the avatar and name are reset, the phone is set INVISIBLE so the row keeps
        // its height, and the logout button is set GONE so it takes no space.
        if (LoginHelper.getInstance().isLogin(getContext())) {
            VPaiPicasso.networkPicasso(getContext()).load(LoginHelper.getInstance().getAvatar(getContext())).resize(300, 300).centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(mImgAccAvatar);
            mTvAccName.setText(LoginHelper.getInstance().getName(getContext()));
            mTvAccPhone.setVisibility(View.VISIBLE);
            mTvAccPhone.setText(LoginHelper.getInstance().getPhone(getContext()));
            mBtnAccLogout.setVisibility(View.VISIBLE);
        } else {
            mImgAccAvatar.setImageResource(R.drawable.default_avatar);
            mTvAccName.setText(R.string.un_login);
            mTvAccPhone.setVisibility(View.INVISIBLE);
            mBtnAccLogout.setVisibility(View.GONE);
        }
    }

    public void init(Context context) {
        // The host must call this with an Activity context; the context given to the constructor
        // is not used to launch these screens.
        mActivityContext = context;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as the root attaches the layout's children to it, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.cloud_view, this);

        mHandler = new Handler();

        findViewById(R.id.upgrade_check_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the upgrade check against the Activity context stored by init.
                UpgradeUtils.get().checkVersion(mActivityContext);
            }
        });

        findViewById(R.id.about_view)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivityContext, AboutActivity.class);
                        ((Activity) mActivityContext).startActivity(intent);
                    }
                });

        // Opens WebActivity on a fixed instructions page, titled with the about_problem string.
        findViewById(R.id.faq_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WebActivity.start((Activity) mActivityContext,
                        mActivityContext.getString(R.string.about_problem),
                        "http://api.vendor.example/home/pano/instruction");
            }
        });

        mLlAccount = findViewById(R.id.ll_cloud_account);
        mImgAccAvatar = (ImageView) findViewById(R.id.img_cloud_account_avatar);
        mTvAccName = (TextView) findViewById(R.id.tv_cloud_account_name);
        mTvAccPhone = (TextView) findViewById(R.id.tv_cloud_account_phone);
        mBtnAccLogout = (Button) findViewById(R.id.btn_cloud_account_logout);
        // Both views share this class's onClick, which chooses what to do by view id.
        mLlAccount.setOnClickListener(this);
        mBtnAccLogout.setOnClickListener(this);
    }
}
