package com.zentatia.http;

import android.content.Context;

import com.zentatia.vpai.R;

/**
 * The codes of the app server's answers ({"code": ..., ...}): 22000 is success, the others name
 * what went wrong. NO_ANSWER stands for a request that got no readable answer.
 */
public class CXHttpResultCode {
    public static final int OK = 22000;
    public static final int USER_NOT_EXIST = 22001;
    public static final int USER_ALREADY_EXIST = 22002;
    public static final int PASSWORD_INCORRECT = 22003;
    public static final int PHONE_FORMAT = 22004;
    public static final int SMSCODE_INCORRECT = 22005;
    public static final int UNKNOWN = 22099;
    public static final int NO_ANSWER = -1;

    /** The message for code, or the string defaultRes for a code without its own message. */
    public static String getErrorDescByCode(Context context, int code, int defaultRes) {
        int res;
        switch (code) {
            case USER_NOT_EXIST:
                res = R.string.error_user_not_exist;
                break;
            case USER_ALREADY_EXIST:
                res = R.string.error_user_already_exist;
                break;
            case PASSWORD_INCORRECT:
                res = R.string.error_password_incorrect;
                break;
            case PHONE_FORMAT:
                res = R.string.error_phone_format;
                break;
            case SMSCODE_INCORRECT:
                res = R.string.error_smscode_incorrect;
                break;
            case UNKNOWN:
                res = R.string.error_unkonw;
                break;
            default:
                res = defaultRes;
        }
        return context.getString(res);
    }
}
