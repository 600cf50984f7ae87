/*
 * Holds integer resource identifiers in nested classes named after Android resource kinds
 * (booleans, colours, drawables, integers, layouts, mipmaps, strings, styles and XML files), so
 * code can refer to a resource by a field name instead of a raw number. The outer class and every
 * nested class are final and hold only static fields, so nothing here keeps per-instance state.
 * Every field is public, static and not final, so any code in the process can read or reassign a
 * value, and a reassignment is seen by every later reader.
 */
package com.selrero.investorapp;

public final class AppResources {

    /**
     * A private constructor means the class cannot be instantiated from outside; it serves only as
     * a namespace for the nested groups.
     */
    private AppResources() {
    }

    /**
     * Only the identifiers of boolean resources are stored here; the true or false values live
     * wherever the ID is resolved, not in this class.
     */
    public static final class bool {
        public static int fb_advertiser_id_collection_enabled = 2131034117;
        public static int fb_auto_log_app_events_enabled = 2131034118;
        public static int fb_hybrid_app_events = 2131034119;
    }

    /**
     * IDs rise with field order but are not consecutive (2131100279 is followed by 2131100284), so
     * a value cannot be computed from its neighbour and each must be copied exactly.
     */
    public static final class color {
        public static int cdv_splashscreen_background = 2131099698;
        public static int nv_actionbarButtonColor = 2131100270;
        public static int nv_actionbarTitleTextColor = 2131100271;
        public static int nv_center_cardview_borderColor = 2131100272;
        public static int nv_center_contentBgColor = 2131100273;
        public static int nv_center_cta_first = 2131100276;
        public static int nv_center_cta_firstBgColor = 2131100277;
        public static int nv_center_cta_second = 2131100278;
        public static int nv_center_cta_secondBgColor = 2131100279;
        public static int nv_center_push_titleColor = 2131100284;
        public static int nv_emptyImageTintColor = 2131100289;
    }

    public static final class drawable {
        public static int download_statement = 2131230872;
        public static int ic_action_next_item = 2131230878;
        public static int ic_action_previous_item = 2131230879;
        public static int ic_action_remove = 2131230880;
        public static int ic_cdv_splashscreen = 2131230881;
        public static int invest_now_lumpsum = 2131230892;
        public static int invest_now_sip = 2131230893;
        public static int no_notification = 2131230932;
        public static int sm_push_logo = 2131230962;
        public static int view_portfolio = 2131230968;
    }

    /**
     * These fields are IDs of integer resources, so a size such as nv_emptyImageWidth must be
     * resolved through its ID rather than used directly as a pixel value.
     */
    public static final class integer {
        public static int nv_actionbarButtonSize = 2131361857;
        public static int nv_actionbarTitleFontSize = 2131361858;
        public static int nv_emptyImageHeight = 2131361864;
        public static int nv_emptyImageWidth = 2131361865;
        public static int nv_show_NC_header = 2131361887;
    }

    public static final class layout {
        public static int biometric_activity = 2131492894;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
    }

    /**
     * String IDs include keys and identifiers for Firebase, Google APIs and Facebook; only the IDs
     * are kept here, so the actual text comes from whatever table resolves them.
     */
    public static final class string {
        public static int activity_name = 2131755035;
        public static int app_name = 2131755038;
        public static int com_crashlytics_android_build_id = 2131755048;
        public static int default_web_client_id = 2131755099;
        public static int fb_app_id = 2131755106;
        public static int fb_app_name = 2131755107;
        public static int fb_client_token = 2131755108;
        public static int fb_login_protocol_scheme = 2131755109;
        public static int firebase_database_url = 2131755119;
        public static int gcm_defaultSenderId = 2131755120;
        public static int google_api_key = 2131755130;
        public static int google_app_id = 2131755131;
        public static int google_crash_reporting_api_key = 2131755132;
        public static int google_storage_bucket = 2131755133;
        public static int launcher_name = 2131755138;
        public static int no_notifications = 2131755213;
        public static int nv_actionbarTitle = 2131755220;
        public static int nv_auto_start_dialog_btnOneName = 2131755222;
        public static int nv_auto_start_dialog_btnTwoName = 2131755223;
        public static int nv_auto_start_dialog_desc = 2131755224;
        public static int nv_auto_start_dialog_title = 2131755225;
        public static int nv_emptyImage = 2131755233;
        public static int nv_monoImageName = 2131755236;
        public static int nv_showDialogAfterLastAlertShown = 2131755243;
        public static int nv_showDialogAfterLastPushReceived = 2131755244;
        public static int project_id = 2131755254;
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131821089;
        public static int TransparentTheme = 2131821296;
    }

    /**
     * IDs of XML resources such as file-provider path lists and the network security config; the
     * files themselves are not part of this class.
     */
    public static final class xml {
        public static int camera_provider_paths = 2131951618;
        public static int cdv_core_file_provider_paths = 2131951619;
        public static int config = 2131951620;
        public static int emailcomposer_provider_paths = 2131951621;
        public static int network_security_config = 2131951623;
        public static int opener_paths = 2131951624;
        public static int sharing_paths = 2131951625;
    }
}
