package jp.ne.solsario.carpsp.rcccarpsp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131099693;
        public static int colorBlack = 2131099694;
        public static int colorPrimary = 2131099695;
        public static int colorPrimaryDark = 2131099696;
        public static int colorRed = 2131099697;
        public static int colorSplashBkgnd = 2131099698;
        public static int ic_launcher_background = 2131099741;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bottom_navigation_item_state = 2131230808;
        public static int ic_cancel = 2131230924;
        public static int ic_cancel1 = 2131230925;
        public static int ic_cancel2 = 2131230926;
        public static int ic_launcher_background = 2131230927;
        public static int ic_launcher_foreground = 2131230928;
        public static int ic_menu_data = 2131230929;
        public static int ic_menu_game = 2131230930;
        public static int ic_menu_home = 2131230931;
        public static int ic_menu_movie = 2131230932;
        public static int ic_menu_news = 2131230933;
        public static int ic_notification = 2131230937;
        public static int ic_splash = 2131230938;
        public static int ic_stop = 2131230939;
        public static int ic_stop2 = 2131230940;
        public static int ic_stop3 = 2131230941;
        public static int ic_stop4 = 2131230942;
        public static int ic_stop5 = 2131230943;
        public static int ic_stop6 = 2131230944;
        public static int ic_version = 2131230945;
        public static int logo_white = 2131230946;
        public static int tab_color_selector = 2131230963;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_drag_sort = 2131361851;
        public static int bottom_navigation = 2131361864;
        public static int btn_reload = 2131361865;
        public static int customView_frame = 2131361884;
        public static int item_check = 2131361979;
        public static int item_handle = 2131361980;
        public static int item_num = 2131361981;
        public static int item_text = 2131361982;
        public static int ll_splash = 2131361992;
        public static int ll_wait = 2131361993;
        public static int menu_item_setting = 2131361997;
        public static int menu_item_start_live_audio = 2131361998;
        public static int menu_item_stop_live_audio = 2131361999;
        public static int menu_item_subscribe = 2131362000;
        public static int my_recycler_view = 2131362007;
        public static int nav_data = 2131362008;
        public static int nav_game = 2131362009;
        public static int nav_home = 2131362010;
        public static int nav_movie = 2131362011;
        public static int nav_news = 2131362012;
        public static int pager = 2131362025;
        public static int swipelayout = 2131362088;
        public static int text_tab_guide = 2131362110;
        public static int tool_bar = 2131362119;
        public static int txtV_name = 2131362128;
        public static int txtV_version = 2131362129;
        public static int webView = 2131362142;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_setting_tab = 2131558430;
        public static int fragment_web = 2131558458;
        public static int my_adapter_view = 2131558462;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_navigation_item = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886107;
        public static int app_name_billing_test = 2131886108;
        public static int app_name_dev = 2131886109;
        public static int app_name_unlimited = 2131886110;
        public static int btn_reload = 2131886113;
        public static int carpcc_confirm_message = 2131886114;
        public static int carpcc_confirm_negative = 2131886115;
        public static int carpcc_confirm_positive = 2131886116;
        public static int carpcc_confirm_title = 2131886117;
        public static int default_web_client_id = 2131886139;
        public static int firebase_database_url = 2131886195;
        public static int gcm_defaultSenderId = 2131886196;
        public static int google_api_key = 2131886197;
        public static int google_app_id = 2131886198;
        public static int google_crash_reporting_api_key = 2131886199;
        public static int google_storage_bucket = 2131886200;
        public static int key_fcm_topics01 = 2131886202;
        public static int key_fcm_topics02 = 2131886203;
        public static int key_fcm_topics03 = 2131886204;
        public static int key_fcm_topics04 = 2131886205;
        public static int key_fcm_topics05 = 2131886206;
        public static int key_fcm_topics06 = 2131886207;
        public static int key_fcm_topics07 = 2131886208;
        public static int key_fcm_topics08 = 2131886209;
        public static int key_fcm_topics09 = 2131886210;
        public static int key_setting_notify = 2131886211;
        public static int key_setting_tab = 2131886212;
        public static int menu_item_setting = 2131886213;
        public static int menu_item_start_live_audio = 2131886214;
        public static int menu_item_stop_live_audio = 2131886215;
        public static int menu_item_subscribe = 2131886216;
        public static int notification_permission_message = 2131886219;
        public static int notification_permission_negative = 2131886220;
        public static int notification_permission_positive = 2131886221;
        public static int notification_permission_title = 2131886222;
        public static int pinable_alert_message = 2131886228;
        public static int pinable_alert_message2 = 2131886229;
        public static int pinable_alert_negative = 2131886230;
        public static int pinable_alert_positive = 2131886231;
        public static int pinable_alert_title = 2131886232;
        public static int presents1 = 2131886234;
        public static int presents2 = 2131886235;
        public static int project_id = 2131886236;
        public static int summary_fcm_topics01 = 2131886240;
        public static int summary_fcm_topics02 = 2131886241;
        public static int summary_fcm_topics03 = 2131886242;
        public static int summary_fcm_topics04 = 2131886243;
        public static int summary_fcm_topics05 = 2131886244;
        public static int summary_fcm_topics06 = 2131886245;
        public static int summary_fcm_topics07 = 2131886246;
        public static int summary_fcm_topics08 = 2131886247;
        public static int summary_fcm_topics09 = 2131886248;
        public static int title_fcm_topics01 = 2131886249;
        public static int title_fcm_topics02 = 2131886250;
        public static int title_fcm_topics03 = 2131886251;
        public static int title_fcm_topics04 = 2131886252;
        public static int title_fcm_topics05 = 2131886253;
        public static int title_fcm_topics06 = 2131886254;
        public static int title_fcm_topics07 = 2131886255;
        public static int title_fcm_topics08 = 2131886256;
        public static int title_fcm_topics09 = 2131886257;
        public static int txt_err_msg_001 = 2131886258;
        public static int txt_err_msg_002 = 2131886259;
        public static int txt_title_name = 2131886260;
        public static int txt_title_presents = 2131886261;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951622;
        public static int TabTextAppearance = 2131951910;
        public static int ToolbarMenuAppearance = 2131952065;
        public static int ToolbarSubTextAppearance = 2131952066;
        public static int ToolbarTextAppearance = 2131952067;
        public static int ToolbarTheme = 2131952068;

        private style() {
        }
    }

    public static final class xml {
        public static int notify = 2132082689;
        public static int setting = 2132082690;

        private xml() {
        }
    }
}
