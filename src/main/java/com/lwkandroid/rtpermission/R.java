package com.lwkandroid.rtpermission;

public final class R {

    public static final class color {
        public static final int black_rtdialog = 2131361800;
        public static final int green_rtdialog = 2131361804;
    }

    public static final class dimen {
        public static final int radius_bg_rtdialog = 2131427339;
    }

    public static final class drawable {
        public static final int ic_audio = 2130837573;
        public static final int ic_body_sensor = 2130837574;
        public static final int ic_calendar = 2130837575;
        public static final int ic_camera = 2130837576;
        public static final int ic_contact = 2130837577;
        public static final int ic_location = 2130837580;
        public static final int ic_phone = 2130837582;
        public static final int ic_sdcard = 2130837585;
        public static final int ic_sms = 2130837588;
        public static final int ic_unkonw_permission = 2130837589;
    }

    public static final class id {
        public static final int img_permission_logo = 2131624102;
        public static final int lv_rtdialog = 2131624095;
        public static final int tv_permission_desc = 2131624104;
        public static final int tv_permission_name = 2131624103;
        public static final int tv_rtdialog_message = 2131624094;
        public static final int tv_rtdialog_negative = 2131624096;
        public static final int tv_rtdialog_positive = 2131624097;
        public static final int tv_rtdialog_title = 2131624093;
    }

    public static final class layout {
        public static final int activity_rtpermission = 2130968580;
        public static final int layout_rtdialog = 2130968606;
        public static final int listitem_rtdialog = 2130968609;
    }

    public static final class string {
        public static final int permission_audio = 2131296680;
        public static final int permission_calendar = 2131296681;
        public static final int permission_camera = 2131296682;
        public static final int permission_contact = 2131296683;
        public static final int permission_location = 2131296684;
        public static final int permission_phone = 2131296685;
        public static final int permission_sdcard = 2131296686;
        public static final int permission_sensors = 2131296687;
        public static final int permission_sms = 2131296688;
        public static final int permission_unkown = 2131296689;
        public static final int rationale_audio = 2131296690;
        public static final int rationale_calendar = 2131296691;
        public static final int rationale_camera = 2131296692;
        public static final int rationale_contact = 2131296693;
        public static final int rationale_location = 2131296694;
        public static final int rationale_phone = 2131296695;
        public static final int rationale_sdcard = 2131296696;
        public static final int rationale_sensors = 2131296697;
        public static final int rationale_sms = 2131296698;
        public static final int rationale_unknow = 2131296699;
        public static final int rtpermission_dialog_title = 2131296700;
        public static final int rtpermission_nerverask_dialog_cancel = 2131296701;
        public static final int rtpermission_nerverask_dialog_message = 2131296702;
        public static final int rtpermission_nerverask_dialog_setting = 2131296703;
        public static final int rtpermission_rationale_dialog_message = 2131296704;
        public static final int rtpermission_rationale_dialog_next = 2131296705;
    }

    public static final class style {
        public static final int RTPActStyle = 2131230727;
    }
}
