package com.zentatia.common.share;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zentatia.vpai.R;

/**
 * Asks how to share one photo: as a panorama link or as the original file. The choice goes to
 * the OnModeSelectedListener and closes the dialog.
 */
public class ShareModeDialog extends DialogFragment implements View.OnClickListener {
    private OnModeSelectedListener mListener;

    public interface OnModeSelectedListener {
        void onSelectedPanoMode();

        void onSelectedOriginMode();
    }

    public void setOnModeSelectedListener(OnModeSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_share_mode, container, false);
        view.findViewById(R.id.tv_dialog_panoshare_pano).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_panoshare_origin).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.tv_dialog_panoshare_pano) {
            mListener.onSelectedPanoMode();
        } else if (v.getId() == R.id.tv_dialog_panoshare_origin) {
            mListener.onSelectedOriginMode();
        }
    }
}
