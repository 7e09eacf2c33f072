package com.zentatia.http;

import android.app.ProgressDialog;
import android.content.Context;

import com.lzy.okgo.request.Request;

/** A CXHttpCallBack that shows a progress dialog with the given message while the request runs. */
public abstract class CXDialogCallBack<T> extends CXHttpCallBack<T> {
    private final ProgressDialog mDialog;

    public CXDialogCallBack(Context context, int messageRes) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(messageRes));
        mDialog.setCancelable(false);
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        super.onStart(request);
        mDialog.show();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
