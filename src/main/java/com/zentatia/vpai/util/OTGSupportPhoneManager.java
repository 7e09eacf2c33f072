/*
 * Asks a server whether the current phone model is supported over OTG and keeps the answer in
 * default SharedPreferences, so it survives restarts. create() builds the single instance, and its
 * constructor loads the last saved verdict. checkSupportPhone() then sends the model and a
 * language code, parses the reply, updates the three cached fields, notifies the listener and
 * saves. getSupportOTG(), getHowSetting() and isStopPrevView() only read those fields. Before any
 * reply they return the loaded values, which on a fresh install are SUPPORT_UNKNOWN, an empty
 * string and false.
 */
package com.zentatia.vpai.util;

import com.zentatia.vpai.Config;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.socks.library.KLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OTGSupportPhoneManager {

    private static final String TAG = "Vpai_OTGSupportPhoneManager";
    private static final String SupportFileName = "supportphone.json";
    private static final String SUPPORT_TYPE = "support_type";
    private static final String HOW_SETTING = "how_setting";

    private static final String STOP_PREVIEW = "takepicture2stopprevview";

    // 0：未知， 1：可以使用， 2:不可用， 3:需设置
    public static final int SUPPORT_UNKNOWN = 0;
    public static final int SUPPORT_OK = 1;
    public static final int SUPPORT_NA = 2;
    public static final int SUPPORT_SET = 3;

    private static OTGSupportPhoneManager sIns;

    private Context mContext;

    private CheckSupportPhoneListener mCheckSupportPhoneListener;
    /**
     * Raw word from the server's supportvpai field; getSupportOTG() maps it to one of the
     * SUPPORT_* codes.
     */
    private String mSupportType = "";
    private String mHowToSetting = "";
    
    /**
     * True only when the last accepted reply had flag equal to 1; it is persisted under the
     * STOP_PREVIEW key.
     */
    private boolean mIsStopPrevView = false;

    private OTGSupportPhoneManager(Context ctx) {
        mContext = ctx;
        // Loading here makes the cached verdict readable before checkSupportPhone() has ever been
        // called.
        load();
    }

    /**
     * Each call replaces the instance and reloads the cached verdict. instance() returns null
     * before the first create() and after destroy().
     */
    public static void create(Context ctx) {
        sIns = new OTGSupportPhoneManager(ctx);
    }

    public static void destroy() {
        sIns = null;
    }

    public static OTGSupportPhoneManager instance() {
        return sIns;
    }

    public void checkSupportPhone() {
        String model = Build.MODEL;
        String language = getLanguage();
        try {
            // UTF-8 is always supported, so the empty catch never runs; encoding stops spaces and
            // symbols in the model name from breaking the query string.
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        String servurl = Config.serverUrl("https://api.example-camera.example/upgrade/phonecheck?model=" + model + "&language=" + language);

        HttpRequestManager.instance().requestHttps(servurl,
                new HttpRequestManager.OnHttpResponseListener() {
                    @Override
                    public void onHttpResponse(String result) {
                        KLog.d(TAG, "checkSupportPhone:result = " + result);
                        if (result == null) return;
                        try {
                            JSONObject jsb = new JSONObject(result);
                            // A reply is accepted only if ret is 0 and f equals phonecheck; any
                            // other reply leaves the cached fields unchanged.
                            int ret = jsb.optInt("ret", -1);
                            if (ret != 0) {
                                KLog.d(TAG, "Error:  ret!= 0 ");
                                return;
                            }
                            String phonecheck = jsb.getString("f");
                            if (phonecheck == null || !phonecheck.equals("phonecheck")) {
                                KLog.d(TAG, "Error: is not phonecheck");
                                return;
                            }

                            // getString throws JSONException on a missing key, which the catch
                            // below logs. If sethint is missing, mSupportType and mIsStopPrevView
                            // have already been updated, but the listener call and save() are
                            // skipped.
                            String supportType = jsb.getString("supportvpai");
                            if (supportType != null) {
                                mSupportType = supportType;
                            }
                            mIsStopPrevView = jsb.optInt("flag", 0)==1;
                            mHowToSetting = jsb.getString("sethint");
                            // The listener receives the new verdict before it is written to
                            // preferences.
                            if(mCheckSupportPhoneListener != null){
                                mCheckSupportPhoneListener.resultResponse(
                                        getSupportOTG(), mHowToSetting);
                            }
                            save();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

    public boolean isStopPrevView() {
        return mIsStopPrevView;
    }
    
    public int getSupportOTG() {
        // Example: a supportvpai value of set gives SUPPORT_SET (3), while an empty or
        // unrecognised value gives SUPPORT_UNKNOWN (0).
        if ("ok".equals(mSupportType)) {
            return SUPPORT_OK;
        } else if ("na".equals(mSupportType)) {
            return SUPPORT_NA;
        } else if ("set".equals(mSupportType)) {
            return SUPPORT_SET;
        }
        return SUPPORT_UNKNOWN;
    }

    public String getHowSetting() {
        return mHowToSetting;
    }

    public void save() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(SUPPORT_TYPE, mSupportType);
        ed.putString(HOW_SETTING, mHowToSetting);
        ed.putBoolean(STOP_PREVIEW, mIsStopPrevView);
        // commit() writes synchronously, so the values are on disk when save() returns.
        ed.commit();
    }

    public void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSupportType = sp.getString(SUPPORT_TYPE, "");
        mHowToSetting = sp.getString(HOW_SETTING, "");
        mIsStopPrevView = sp.getBoolean(STOP_PREVIEW, false);
    }

    /**
     * Returns only zh or en. zh is returned for Chinese with no country or with country CN in any
     * case, and en for everything else. Examples: zh_CN gives zh, zh_TW gives en, fr_FR gives en.
     */
    private String getLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.isEmpty()) {
            KLog.d(TAG, "language isEmpty");
            return "en";
        } else if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country != null && !country.isEmpty() && !country.toLowerCase().equals("cn")) {
                return "en";
            }
        } else {
            return "en";
        }
        return language;
    }

    public void setCheckSupportPhoneListener(CheckSupportPhoneListener listener) {
        this.mCheckSupportPhoneListener = listener;
    }

    /**
     * Called once for each accepted reply, with a SUPPORT_* code and the server's setting hint.
     */
    public interface CheckSupportPhoneListener {
        void resultResponse(int support, String howtoset);
    }

}
