/*
 * Modal dialog that uploads one local panorama file and reports the resulting link. create puts
 * the path in the arguments; the caller then sets an OnUploadListener and shows the dialog. Once
 * the activity is created, an OkGo multipart POST sends the user id, session id and file, and the
 * progress text shows the percent sent. On success, the data string from the response goes to the
 * listener. On error a toast is shown. In both cases onFinish dismisses the dialog. Back presses
 * and outside taps cannot close it while the request runs.
 */
package com.zentatia.common.share;

import com.zentatia.vpai.Config;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.http.CXHttpCallBack;
import com.zentatia.http.CXHttpResultCode;
import com.zentatia.vpai.R;
import com.zentatia.vpai.account.LoginHelper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.io.File;

/**
 * 上传全景
 */

public class UploadPanoDialog extends DialogFragment{
    private static final String BUNDLE_FILE_PATH = "file";
    private String mFilePath;
    private TextView mTvProgress;

    /**
     * A plain field, not kept in the arguments, so a re-created instance has no listener until one
     * is set again.
     */
    private OnUploadListener mListener;

    /**
     * Type the response is parsed into; only data is read, and it is passed on as the share link.
     */
    private static class UploadResultBean{
        private String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    public static UploadPanoDialog create(String filePath) {

        UploadPanoDialog dialog = new UploadPanoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FILE_PATH, filePath);

        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnUploadListener(OnUploadListener listener){
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            mFilePath = bundle.getString(BUNDLE_FILE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Not cancelable, so the upload cannot be left running behind a closed dialog; the back
        // key is blocked separately in onStart.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_upload_pano, container, false);

        mTvProgress = (TextView) view.findViewById(R.id.tv_dialog_upload_pano_progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mTvProgress already exists for the initial 0 and for
        // callback updates.
        mTvProgress.setText(getString(R.string.dialog_upload_pano_message, "0"));

        // new File throws NullPointerException if the dialog was built without a path, so create
        // must receive a non-null one.
        OkGo.<UploadResultBean>post(Config.serverUrl("https://upload.example/home/vpai/upload"))
                .params("uid", LoginHelper.getInstance().getUid(getActivity()))
                .params("sid", LoginHelper.getInstance().getSessionId(getActivity()))
                .params("vr_upload", new File(mFilePath))
                .execute(mCallBack);
    }

    private CXHttpCallBack<UploadResultBean> mCallBack = new CXHttpCallBack<UploadResultBean>() {

        @Override
        public void uploadProgress(Progress progress) {
            super.uploadProgress(progress);
            // fraction runs from 0 to 1 and is not rounded; for example, 0.5 is shown as "50.0".
            mTvProgress.setText(getString(R.string.dialog_upload_pano_message,
                    String.valueOf(100 * progress.fraction)));
        }

        @Override
        public void _onSuccess(UploadResultBean uploadResultBean) {
            if(mListener != null){
                // Error responses never reach the listener, so no link dialog follows a failed
                // upload.
                mListener.onSuccess(uploadResultBean.getData());
            }
        }

        @Override
        public void _onError(int errorCode) {
            String errorMessage = CXHttpResultCode.getErrorDescByCode(getActivity(), errorCode, R.string.error_upload_pano_fail);
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            // OkGo calls onFinish after either success or error, so the dialog closes in both
            // cases.
            super.onFinish();
            dismiss();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int minScreen = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The width is the shorter screen side minus 100 px, the same as in the link dialog.
        params.width = minScreen - 100;
        // The window is already shown here, so the change takes effect only once it is set.
        getDialog().getWindow().setAttributes(params);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so it cannot dismiss the dialog; all other
                // keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * Receives the link string from the upload response, only on success.
     */
    public interface OnUploadListener{
        void onSuccess(String link);
    }
}
