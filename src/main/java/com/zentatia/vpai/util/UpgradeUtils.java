/*
 * Checks a server for a newer build of this app and, with the user's consent, downloads and
 * installs it. checkVersion() fetches an UpgradeBean and compares its version with the installed
 * versionCode. It then either toasts that the app is current or shows the upgrade dialog.
 * Confirming runs downloadApk(), which starts a DownloadTask into the APK folder. When the task
 * ends, installApk() checks that the file exists and carries this app's package name and
 * signatures, then opens the system installer. A single instance from get() holds the main-thread
 * handler and the downloading flag.
 */
package com.zentatia.vpai.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentatia.common.PanoFileProvider;
import com.zentatia.http.CXHttpCallBack;
import com.zentatia.http.CXHttpResultCode;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.R;
import com.lzy.okgo.OkGo;
import com.socks.library.KLog;

import java.io.File;
import java.util.Arrays;

public class UpgradeUtils {

    private static final String PATH = Config.serverUrl("http://api.example-vendor.example/cfg/updateApk?type=ps");
    private static final int RESULT_OK = 22000;
    private static final String TAG = "UpgradeUtils";
    /**
     * A main-looper handler lets showMessage() show toasts from download callbacks on whatever
     * thread they run.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDownloadStart and cleared in onDownloadEnd; while it is true, further confirm taps
     * start no download.
     */
    private boolean mIsDownloading;

    private UpgradeUtils(){}

    public static UpgradeUtils get(){
        return InnerHolder.instance;
    }

    /**
     * The JVM initialises the holder class on the first get(), so the instance is built lazily and
     * only once.
     */
    private static final class InnerHolder{
        public static final UpgradeUtils instance = new UpgradeUtils();
    }




    public void checkVersion(Context context) {
        OkGo.get(PATH)
                .execute(new CXHttpCallBack<UpgradeBean>() {
                    @Override
                    public void _onSuccess(UpgradeBean bean) {

                        // A null bean is treated as up to date. Example: an installed versionCode
                        // of 12 against a server version of 13 opens the dialog, while 13 against
                        // 13 only shows a toast. If the versionCode can't be read, it is -1, so
                        // any server version of 0 or more opens the dialog.
                        if (bean != null) {
                            // 当前版本
                            int currentCode = getAppVersionCode(context);
                            // 已是最新版本则提示，否则弹出升级对话框
                            if (currentCode >= bean.getVersion()) {
                                showMessage(context, R.string.hint_version_newest);
                            } else {
                                showUpgradeDialog(context, bean);
                            }
                        } else {
                            showMessage(context, R.string.hint_version_newest);
                        }


                    }

                    @Override
                    public void _onError(int responseErrorCode) {
                        String errorTip = CXHttpResultCode.getErrorDescByCode(context, responseErrorCode, R.string.error_check_version_status_unnormal);
                        // Shown directly, not posted through mHandler as showMessage() does.
                        Toast.makeText(context, errorTip, Toast.LENGTH_SHORT).show();
                    }

                });

    }

    private void showUpgradeDialog(final Context context, final UpgradeBean bean) {
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so
        // only its buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_upgrade_title)
                .setMessage(bean.getContent()).setCancelable(false)
                .setPositiveButton(R.string.dialog_upgrade_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(context, bean);
                    }
                });

        // A forced upgrade gets no cancel button, which leaves confirm as the only way out.
        if (!bean.isForce()) {
            builder.setNegativeButton(R.string.dialog_upgrade_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    private void downloadApk(final Context context, final UpgradeBean bean) {

        // Does nothing while a download is running or when the bean has no APK path.
        if (mIsDownloading) {
            return;
        }
        if (TextUtils.isEmpty(bean.getApk_path())) {
            return;
        }
        String apkName = createApkName();
        String savePath = getSavePath();
        // Built from the same folder and file name that are handed to the task, so installApk()
        // looks where the download was told to write.
        final String absPath = savePath + apkName;
        DownloadTask task = new DownloadTask(apkName, bean.getApk_path(), new HttpDownloadManager.OnDownloadListener() {

            @Override
            public void onDownloadStart(DownloadTask task) {
                KLog.i(TAG, "downloadApk---> onDownloadStart");
                mIsDownloading = true;
                showMessage(context, R.string.hint_download_apk_start);
            }

            @Override
            public void onDownloadEnd(DownloadTask task, boolean succeed) {
                // Runs whether or not succeed is true; the existence and signature checks in
                // installApk() decide whether anything is installed.
                mIsDownloading = false;
                KLog.i(TAG, "downloadApk---> onDownloadEnd");
                installApk(context, absPath);
            }

            @Override
            public void onDownloadProgress(DownloadTask task, int percent) {
                KLog.i(TAG, "downloadApk---> onDownloadProgress:" + percent);
            }
        }, savePath);

        HttpDownloadManager.instance().requestDownloadWithNoAddToList(task);

    }

    private void installApk(Context context, String absPath) {

        if (TextUtils.isEmpty(absPath) || !new File(absPath).exists()) {
            KLog.e(TAG, "Can't install apk due to an invaild path !!!");
            return;
        }

        // Goes on only when the archive's package name matches this app and its signing
        // certificates equal those of the installed app.
        if (!isSignedLikeThisApp(context, absPath)) {
            KLog.e(TAG, "Can't install apk due to a package or signature mismatch !!!");
            return;
        }

        File file = new File(absPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, PanoFileProvider.getAuthorities(context), file);
        }

        intent.setDataAndType(uri, type);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    private boolean isSignedLikeThisApp(Context context, String absPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(absPath, PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null for a file it can't parse as an APK; an archive with
        // no signatures or with another package name is rejected without further checks.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the Signature arrays element by element and in order, so both
            // must list the same certificates in the same order.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private String createApkName() {
        // The current time in milliseconds gives each download its own file name: ExamplecorpApp_,
        // then the millis, then .apk.
        return new StringBuffer().append("ExamplecorpApp_")
                .append(System.currentTimeMillis())
                .append(".apk").toString();
    }

    private String getSavePath() {
        // The trailing separator lets callers append a file name directly.
        return Config.APK_PATH + File.separatorChar;
    }

    private void showMessage(final Context context, final int msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private int getAppVersionCode(Context ctx) {
        int code = -1;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            if (pi != null) {
                code = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Server reply for checkVersion(). version is compared with the installed versionCode,
     * force_upgrade set to 1 hides the cancel button, apk_path is handed to the download task, and
     * content becomes the dialog message.
     */
    public static class UpgradeBean implements Parcelable {

        private int version;
        private int force_upgrade;
        private String apk_path;
        private String content;

        public boolean isForce() {
            // Any value other than 1, including the default 0, makes the upgrade optional.
            return force_upgrade == 1;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getForce_upgrade() {
            return force_upgrade;
        }

        public void setForce_upgrade(int force_upgrade) {
            this.force_upgrade = force_upgrade;
        }

        public String getApk_path() {
            return apk_path;
        }

        public void setApk_path(String apk_path) {
            this.apk_path = apk_path;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return "UpgradeBean{" +
                    "version=" + version +
                    ", force_upgrade=" + force_upgrade +
                    ", apk_path='" + apk_path + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in UpgradeBean(Parcel); a mismatch
            // would load values into the wrong fields.
            dest.writeInt(this.version);
            dest.writeInt(this.force_upgrade);
            dest.writeString(this.apk_path);
            dest.writeString(this.content);
        }

        public UpgradeBean() {
        }

        protected UpgradeBean(Parcel in) {
            this.version = in.readInt();
            this.force_upgrade = in.readInt();
            this.apk_path = in.readString();
            this.content = in.readString();
        }

        /**
         * Lets Android rebuild a bean from a Parcel, for example after it has been put into an
         * Intent or Bundle.
         */
        public static final Parcelable.Creator<UpgradeBean> CREATOR = new Parcelable.Creator<UpgradeBean>() {
            @Override
            public UpgradeBean createFromParcel(Parcel source) {
                return new UpgradeBean(source);
            }

            @Override
            public UpgradeBean[] newArray(int size) {
                return new UpgradeBean[size];
            }
        };
    }
}
