/*
 * Builds a two-page pager whose USB page (index 0) and Wi-Fi page (index 1) are inflated once in
 * the constructor and handed to an inner adapter that attaches and detaches those same views. The
 * USB page text comes from the OTGSupportPhoneManager singleton: the values it already holds are
 * shown at once, and a later result from its check is posted back onto this view and shown the
 * same way. The Wi-Fi page switches between an idle state and a searching state through the show
 * methods. Taps on its two buttons are forwarded by id to one registered listener. The starting
 * page is read from default shared preferences, and the overridden setCurrentItem only lets page 1
 * through.
 */
package com.zentatia.vpai.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatia.vpai.R;
import com.zentatia.vpai.util.OTGSupportPhoneManager;

public class ConnectViewPager extends ViewPager implements View.OnClickListener{

    /**
     * Page indexes that match the order of the views given to the adapter in initView.
     */
    public static final int USB = 0;
    public static final int WIFI = 1;
    /**
     * Preference key under which saveFirstPage stores the page and getFirstPage reads it back.
     */
    private static final String FIRST_PAGE = "first_page";
    private ImageView mImgConnectWifi;
    private TextView mTxtConnectWifiTips1;
    private TextView mTxtConnectWifiTips2;
    private TextView mTxtConnectUsbTips1;
    private TextView mTxtConnectUsbTips2;
    private Button mBtnConnectWifi;
    private Button mBtnCancelWifi;
    /**
     * Single receiver of Wi-Fi button taps; while it is null, onClick drops the taps.
     */
    private OnClickWifiButtonListener listener;
    /**
     * Returns the current text unchanged, so the layout listener below sets the same text back; an
     * empty result is skipped there.
     */
    private String autoSplitText(final TextView tv) {
        return tv.getText().toString();
    }
    /**
     * One-shot hook: after the first layout pass of its TextView, it unregisters itself and resets
     * the text through autoSplitText.
     */
    private class OnTvGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private TextView mText;

        public OnTvGlobalLayoutListener(TextView textView) {
            mText = textView;
        }

        @Override
        public void onGlobalLayout() {
            // Removed before setText, so a layout pass that setText may trigger does not call this
            // listener again.
            mText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String newText = autoSplitText(mText);
            if(!TextUtils.isEmpty(newText)) {
                mText.setText(newText);
            }
        }

    }
    public ConnectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ConnectViewPager(Context context) {
        super(context);
        initView(context);
    }
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Both pages are inflated with no parent; the adapter adds them to the pager when it
        // instantiates each page.
        View connectUsbView = inflater.inflate(R.layout.connect_viewpager_usb, null);
        View connectWifiView = inflater.inflate(R.layout.connect_viewpager_wifi, null);

        mImgConnectWifi = (ImageView) connectWifiView.findViewById(R.id.img_connecting_wifi);

        mTxtConnectUsbTips1 = (TextView) connectUsbView.findViewById(R.id.connect_usb_status_1);
        mTxtConnectUsbTips1.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectUsbTips1));
        mTxtConnectUsbTips2 = (TextView) connectUsbView.findViewById(R.id.connect_usb_status_2);
        mTxtConnectUsbTips2.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectUsbTips2));
        mTxtConnectWifiTips1 = (TextView) connectWifiView.findViewById(R.id.connect_wifi_status_1);
        mTxtConnectWifiTips1.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectWifiTips1));
        mTxtConnectWifiTips2 = (TextView) connectWifiView.findViewById(R.id.connect_wifi_status_2);
        mTxtConnectWifiTips2.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectWifiTips2));
        TextView wifitipView = (TextView) connectWifiView.findViewById(R.id.wifi_tip);
        wifitipView.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(wifitipView));

        mBtnConnectWifi = (Button) connectWifiView.findViewById(R.id.btn_connect_wifi);
        mBtnCancelWifi = (Button) connectWifiView.findViewById(R.id.btn_cancel_wifi);
        mBtnConnectWifi.setOnClickListener(this);
        mBtnCancelWifi.setOnClickListener(this);

        // Must run after the USB tip views are found, because showUsbTips writes to them at once.
        getUsbTips();

        // Array order fixes the page indexes: USB at 0, Wi-Fi at 1.
        ConnectPagerAdapter pagerAdapter = new ConnectPagerAdapter(new View[] {
                connectUsbView, connectWifiView });

        setAdapter(pagerAdapter);
        // With the default of 0 from getFirstPage, the override below ignores the call and the
        // pager stays on its first page.
        setCurrentItem(getFirstPage());
    }

    private void getUsbTips() {
        //Getting and showing usb tips
        OTGSupportPhoneManager otgManager = OTGSupportPhoneManager.instance();
        // Creates the singleton on first use, then fetches it again.
        if (otgManager == null) {
            OTGSupportPhoneManager.create(getContext());
            otgManager = OTGSupportPhoneManager.instance();
        }
        // Shows what the manager already holds before the check below reports back.
        showUsbTips(otgManager.getSupportOTG(), otgManager.getHowSetting());

        otgManager.setCheckSupportPhoneListener(new OTGSupportPhoneManager.CheckSupportPhoneListener() {
            @Override
            public void resultResponse(final int supportOtg, final String tips) {
                // The result is posted onto this view's queue, so the TextViews are changed on the
                // UI thread whichever thread delivers it.
                ConnectViewPager.this.post(new Runnable() {
                    @Override
                    public void run() {
                        showUsbTips(supportOtg, tips);
                    }});
            }
        });
        otgManager.checkSupportPhone();
    }
    /**
     * Code 3 is the only value that shows the second line, filled with howSetting; 2 shows the
     * unsupported text; 1 and any other value show the supported text and hide the second line.
     * Example: (3, s) sets the second tip to s and makes it visible.
     */
    private void showUsbTips(int support, String howSetting){
        if (support == 1) {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        } else if (support == 2) {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_unsupport);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        } else if (support == 3) {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setText(howSetting);
            mTxtConnectUsbTips2.setVisibility(View.VISIBLE);
        } else {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        }
    }
    public void setOnClickWifiButtonListener(OnClickWifiButtonListener l){
        listener=l;
    }
    @Override
    public void setCurrentItem(int item) {
        // Accepts only item 1. A value of 0, a negative value or 2 and above is dropped with no
        // effect, so a saved page of 0 changes nothing here.
        if (item > 0 && item < 2) {
            super.setCurrentItem(item);
        }
    }

    /**
     * Idle Wi-Fi state: the image and the cancel button are hidden and only the connect button is
     * offered.
     */
    public void showUnConnectedWifiContent() {
        mTxtConnectWifiTips1.setText(R.string.connect_wifi_tips_1);
        mTxtConnectWifiTips2.setText(R.string.connect_wifi_tips_2);
        mImgConnectWifi.setVisibility(View.GONE);
        mBtnConnectWifi.setVisibility(View.VISIBLE);
        mBtnCancelWifi.setVisibility(View.GONE);
    }

    /**
     * Searching state: the SSID of the current Wi-Fi connection is formatted into the second tip,
     * and only the cancel button is offered.
     */
    public void showConnectingWifiContent() {
        mTxtConnectWifiTips1.setText(R.string.searching_device_tips_1);
        mTxtConnectWifiTips2.setText(getContext().getString(R.string.searching_device_tips_2,
                getConnectedWifiSsid()));
        mImgConnectWifi.setVisibility(View.VISIBLE);
        mBtnConnectWifi.setVisibility(View.GONE);
        mBtnCancelWifi.setVisibility(View.VISIBLE);
    }

    /**
     * true gives the same state as showConnectingWifiContent and false the same as
     * showUnConnectedWifiContent. Keep the three methods in step.
     */
    public void showConnectContent(boolean isConnecting) {
        if (isConnecting) {
            mTxtConnectWifiTips1.setText(R.string.searching_device_tips_1);
            mTxtConnectWifiTips2.setText(getContext().getString(
                    R.string.searching_device_tips_2, getConnectedWifiSsid()));
            mImgConnectWifi.setVisibility(View.VISIBLE);
            mBtnConnectWifi.setVisibility(View.GONE);
            mBtnCancelWifi.setVisibility(View.VISIBLE);
        } else {
            mTxtConnectWifiTips1.setText(R.string.connect_wifi_tips_1);
            mTxtConnectWifiTips2.setText(R.string.connect_wifi_tips_2);
            mImgConnectWifi.setVisibility(View.GONE);
            mBtnConnectWifi.setVisibility(View.VISIBLE);
            mBtnCancelWifi.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the SSID from WifiManager's current connection info on every call; nothing is cached.
     */
    private String getConnectedWifiSsid() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public void saveFirstPage(int page) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(FIRST_PAGE, page);
        // commit writes synchronously on the calling thread before returning.
        ed.commit();
    }

    public int getFirstPage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Returns 0 when no page has been saved yet.
        return sp.getInt(FIRST_PAGE, 0);
    }

     /**
      * Serves the fixed views built in initView instead of creating new ones, so the same view
      * object is added, removed and re-added as pages come and go.
      */
     class ConnectPagerAdapter extends PagerAdapter {
        private View[] list;

        public ConnectPagerAdapter(View[] views) {
            this.list = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // With a null array, nothing is added and null is returned; getCount is 0 in that
            // case, so the pager has no position to ask for.
            if (list != null) {
                container.addView(list[position], null);
                view = list[position];
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the view itself as the page key.
            return view == object;
        }

    }

    @Override
    public void onClick(View v) {
        // Passes the tapped view's id, which the listener can compare with WIFI_CONNECT or
        // WIFI_CANCEL.
        if(listener!=null)
        listener.onClick(v.getId());
    }
    public interface OnClickWifiButtonListener{
        /**
         * These equal the ids of the only two views that register this class as click listener, so
         * they are the only values onClick passes on.
         */
        public static int WIFI_CONNECT=R.id.btn_connect_wifi;
        public static int WIFI_CANCEL=R.id.btn_cancel_wifi;
        public void onClick(int i);
    }
}
