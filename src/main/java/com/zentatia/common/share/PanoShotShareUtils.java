/*
 * Entry point for sharing captured files. A single file whose media list type is 1 gets a choice:
 * upload it as a panorama link (login required), or share the original file through the system.
 * Every other list goes straight to system sharing. The panorama path chains dialogs:
 * ShareModeDialog, then UploadPanoDialog, then SharePanoLinkDialog, which receives the link
 * returned by the upload.
 */
package com.zentatia.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zentatia.vpai.R;
import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.account.LoginRegistActivity;
import com.zentatia.vpai.gallery.FileInfo;
import com.zentatia.vpai.util.SocialShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 全景拍摄分享工具类
 */
public class PanoShotShareUtils {
    /**
     * path:文件名
     * fileType：文件类型(图片/视频)
     */
    public static void shareFiles(Context context, String path, int fileType){
        // Only fileType and name are set, and name holds the path given here.
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileType = fileType;
        fileInfo.name = path;

        List<FileInfo> paths = new ArrayList<>();
        paths.add(fileInfo);
        shareFiles(context, paths);
    }
    /**
     * paths:文件列表
     * context 上下文（Activity）,其他context兼容性将会有问题
     * 有两种分享方式：
     * 1.原文件分享（视频和图片分享）
     * 2.全景链接分享(仅仅分享图片)
     */
    public static void shareFiles(final Context context, List<FileInfo> paths){
        if(paths == null || paths.size() == 0){
            return;
        }

        // The copy is final so the anonymous listeners can use it, and later edits to the caller's
        // list do not affect a share still in progress.
        final List<FileInfo> files = new ArrayList<>();
        files.addAll(paths);

        int typePreview = SocialShareUtil.instance().getMediaListType(files);

        //单个文件且类型为1时，可选择分享方式
        if(files.size() == 1 && typePreview == 1){
            ShareModeDialog dialog = new ShareModeDialog();
            dialog.setOnModeSelectedListener(new ShareModeDialog.OnModeSelectedListener() {
                @Override
                public void onSelectedPanoMode() {
                    // Without a login the upload is not started; the user gets a toast and the
                    // login screen instead.
                    if(LoginHelper.getInstance().isLogin(context)){
                        // The same local path feeds the upload and, later, the link dialog, which
                        // builds a thumbnail from it.
                        final String path1 = files.get(0).getFullPath();
                        UploadPanoDialog dialog = UploadPanoDialog.create(path1);
                        dialog.setOnUploadListener(new UploadPanoDialog.OnUploadListener() {
                            @Override
                            public void onSuccess(String link) {
                                // Runs only after a successful upload, with the link string taken
                                // from the server response.
                                SharePanoLinkDialog dialog1 = SharePanoLinkDialog.create(path1, link);
                                dialog1.show(((Activity)context).getFragmentManager(), "ShareDialog");
                            }
                        });
                        dialog.show(((Activity)context).getFragmentManager(), "UploadDialog");
                    }
                    else{
                        Toast.makeText(context, R.string.warning_un_login_before_share,Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, LoginRegistActivity.class);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onSelectedOriginMode() {
                    SocialShareUtil.instance().shareBySystem((Activity) context, files);
                }
            });
            // Every branch casts context to Activity, so any other Context throws
            // ClassCastException.
            dialog.show(((Activity)context).getFragmentManager(), "ModeDialog");
        }
        //其他情况直接以原文件通过系统分享
        else{
            SocialShareUtil.instance().shareBySystem((Activity) context, files);
        }
    }
}
