/*
 * Dialog that shares a panorama link already uploaded, either to a WeChat friend chat, to the
 * WeChat timeline, or as plain text through the system chooser. create stores the local file path
 * and the link in the fragment arguments, and onCreate reads them back into fields. The path is
 * used only to build the WeChat thumbnail. Each share action dismisses the dialog, except when
 * WeChat is not installed, where it stays open so another option can be chosen.
 */
package com.zentatia.common.share;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zentatia.vpai.R;
import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.util.weixin.WXManager;
import com.zentatia.vpai.util.weixin.WXUtil;

/**
 * 分享全景链接
 */

public class SharePanoLinkDialog extends DialogFragment implements View.OnClickListener{
    private static final String KEY_PATH = "path";
    private static final String KEY_LINK = "link";

    private String mLink;
    private String mFilePath;

    /**
     * Arguments are restored by the framework when the fragment is re-created, unlike values
     * passed through a constructor.
     */
    public static SharePanoLinkDialog create(String path, String link) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, path);
        bundle.putString(KEY_LINK, link);

        SharePanoLinkDialog dialog = new SharePanoLinkDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments both fields stay null and the shares send a null link.
        if(bundle != null){
            mFilePath = bundle.getString(KEY_PATH);
            mLink = bundle.getString(KEY_LINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the dialog content is set, which the framework does after this method
        // returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_share_link, container, false);

        view.findViewById(R.id.tv_dialog_link_sharing_wx_friend).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_link_sharing_wx_timeline).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_link_sharing_direct).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Using the shorter side keeps the width the same in either orientation, e.g. 1080x1920
        // gives 1080 - 100 = 980 px.
        int minscreen = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = minscreen - 100;
        // The window is already shown here, so the change takes effect only once it is set.
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Clicks on other views fall through the switch and do nothing.
        switch(v.getId()){
            case R.id.tv_dialog_link_sharing_wx_friend:{
                share2Wechat(false);
                break;
            }
            case R.id.tv_dialog_link_sharing_wx_timeline:{
                share2Wechat(true);
                break;
            }
            case R.id.tv_dialog_link_sharing_direct:{
                shareLinkDirect();
                break;
            }
        }
    }

    /**
     * 分享到微信
     * 此接口将自动生成缩略图
     */
    private void share2Wechat(boolean circleFriend){
        // The dialog stays open here so the direct share can still be used.
        if(!WXManager.getInstance().isWXAppInstalled()){
            Toast.makeText(getActivity(), R.string.warning_not_install_wechat,Toast.LENGTH_SHORT).show();
        }
        else{
            // A 100x100 thumbnail is made from the local file, not from the link.
            Bitmap bitmap = WXUtil.extractThumbNail(mFilePath, 100, 100, true);

            String userName = LoginHelper.getInstance().getName(getActivity());
            String title = getActivity().getResources().getString(R.string.pano_web_link_shareEX02,userName);

            // circleFriend is true for the timeline button and false for the friend button, as set
            // in onClick.
            WXManager.getInstance().shareWebPage(circleFriend, mLink, title, mLink, bitmap, true);

            dismiss();
        }
    }

    /**
     * 直接分享链接
     */
    private void shareLinkDirect(){
        String appName = getActivity().getResources().getString(R.string.app_name);
        String userName = LoginHelper.getInstance().getName(getActivity());
        // The format string receives the link, app name and user name in that order.
        String shareText = getActivity().getResources().getString(R.string.pano_web_link_shareEX01,mLink,appName,userName);
        //        发分享
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,shareText);
        shareIntent.setType("text/plain");
        // createChooser shows the picker every time, titled with share_to, rather than reusing a
        // default app.
        getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share_to)));



        dismiss();
    }

}
