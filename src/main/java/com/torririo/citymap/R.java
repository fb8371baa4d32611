package com.torririo.citymap;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int atekinto = 2130837504;
        public static final int back_left = 2130837505;
        public static final int bpattekinto = 2130837506;
        public static final int category_arrow_close = 2130837507;
        public static final int category_arrow_open = 2130837508;
        public static final int citylogo = 2130837509;
        public static final int citymaplogo_new = 2130837510;
        public static final int citymaplogo_new_half = 2130837511;
        public static final int cover = 2130837512;
        public static final int ic_action_icon_info = 2130837513;
        public static final int ic_action_icon_menu = 2130837514;
        public static final int ic_action_icon_menu_android = 2130837515;
        public static final int ic_action_icon_search = 2130837516;
        public static final int ic_info = 2130837517;
        public static final int icon = 2130837518;
        public static final int icon_label_call = 2130837519;
        public static final int icon_label_call_android = 2130837520;
        public static final int icon_label_call_old = 2130837521;
        public static final int icon_label_fav = 2130837522;
        public static final int icon_label_fav_android = 2130837523;
        public static final int icon_label_fav_old = 2130837524;
        public static final int icon_label_mail = 2130837525;
        public static final int icon_label_mail_android = 2130837526;
        public static final int icon_label_mail_old = 2130837527;
        public static final int icon_label_nav = 2130837528;
        public static final int icon_label_nav_android = 2130837529;
        public static final int icon_label_nav_old = 2130837530;
        public static final int icon_label_web = 2130837531;
        public static final int icon_label_web_android = 2130837532;
        public static final int icon_label_web_old = 2130837533;
        public static final int icon_locate_me = 2130837534;
        public static final int icon_locate_me2 = 2130837535;
        public static final int icon_locate_me_old = 2130837536;
        public static final int icon_my_location = 2130837537;
        public static final int icon_shortcuts_menu = 2130837538;
        public static final int logo2 = 2130837539;
        public static final int logo_citymap = 2130837540;
        public static final int logo_citymap_old = 2130837541;
        public static final int marker_default = 2130837542;
        public static final int marker_default_focused_base = 2130837543;
        public static final int my_position = 2130837544;
        public static final int poi_group = 2130837545;
        public static final int poi_group_mdpi = 2130837546;
        public static final int poi_label = 2130837547;
        public static final int poi_label_bg = 2130837548;
        public static final int poi_to_profile = 2130837549;
        public static final int point_to_point_arrow_tile = 2130837550;
        public static final int point_to_point_arrow_tile_3 = 2130837551;
        public static final int shopper_icon = 2130837552;
        public static final int shortcuts_bg = 2130837553;
        public static final int splash = 2130837554;
        public static final int transparent = 2130837555;
    }

    public static final class id {
        public static final int balloon_inner_layout = 2131099652;
        public static final int balloon_main_layout = 2131099651;
        public static final int baloon_content = 2131099659;
        public static final int bubble_description = 2131099664;
        public static final int bubble_image = 2131099662;
        public static final int bubble_subdescription = 2131099665;
        public static final int bubble_title = 2131099663;
        public static final int detailsIcon = 2131099661;
        public static final int dialog_error_text = 2131099666;
        public static final int icon_computer = 2131099654;
        public static final int icon_direction = 2131099655;
        public static final int icon_email = 2131099656;
        public static final int icon_favorite = 2131099657;
        public static final int icon_phone = 2131099653;
        public static final int logo = 2131099658;
        public static final int logo_cont = 2131099660;
        public static final int message = 2131099649;
        public static final int password = 2131099668;
        public static final int purchase_buy_button = 2131099650;
        public static final int surfaceView1 = 2131099669;
        public static final int title = 2131099648;
        public static final int username = 2131099667;
    }

    public static final class layout {
        public static final int activity_purchase = 2130903040;
        public static final int bonuspack_bubble = 2130903041;
        public static final int dialog = 2130903042;
        public static final int preview = 2130903043;
    }

    public static final class raw {
        public static final int beep = 2130968576;
        public static final int beep_2 = 2130968577;
        public static final int beep_unsuccessful = 2130968578;
    }

    public static final class string {
        public static final int action_settings = 2131034114;
        public static final int actionbar_activity_not_found = 2131034139;
        public static final int alert_exit_message = 2131034132;
        public static final int alert_exit_title = 2131034131;
        public static final int alert_no = 2131034135;
        public static final int alert_yes = 2131034134;
        public static final int app_name = 2131034113;
        public static final int bkv_map = 2131034148;
        public static final int button_ok = 2131034133;
        public static final int button_text_save = 2131034127;
        public static final int cancel = 2131034177;
        public static final int d_address = 2131034157;
        public static final int d_email = 2131034152;
        public static final int d_phone = 2131034151;
        public static final int d_web = 2131034153;
        public static final int description_open = 2131034143;
        public static final int details_availability = 2131034144;
        public static final int details_description = 2131034141;
        public static final int dialog_btn_no = 2131034173;
        public static final int dialog_btn_yes = 2131034174;
        public static final int dialog_purchase_message = 2131034172;
        public static final int download_map_data = 2131034169;
        public static final int fav_added = 2131034137;
        public static final int fav_deleted = 2131034138;
        public static final int first_load_progress_text = 2131034136;
        public static final int friday = 2131034162;
        public static final int hello_world = 2131034115;
        public static final int hyphen = 2131034180;
        public static final int lang = 2131034112;
        public static final int monday = 2131034158;
        public static final int no_data_alert = 2131034166;
        public static final int no_date_message = 2131034167;
        public static final int no_internet = 2131034165;
        public static final int no_search_keyword = 2131034168;
        public static final int not_on_map = 2131034171;
        public static final int not_on_map_title = 2131034170;
        public static final int password_hint = 2131034176;
        public static final int phone_number_saved = 2131034145;
        public static final int phone_prefix_text = 2131034128;
        public static final int please_fill_phone = 2131034146;
        public static final int please_setup_your_phone_number = 2131034150;
        public static final int purchase = 2131034181;
        public static final int purchase_button = 2131034188;
        public static final int purchase_option_1 = 2131034183;
        public static final int purchase_option_2 = 2131034184;
        public static final int purchase_option_3 = 2131034185;
        public static final int purchase_option_4 = 2131034186;
        public static final int purchase_option_5 = 2131034187;
        public static final int purchase_title = 2131034182;
        public static final int saturday = 2131034163;
        public static final int search = 2131034140;
        public static final int search_categories = 2131034121;
        public static final int search_condition_text = 2131034120;
        public static final int search_help_text = 2131034119;
        public static final int search_hint = 2131034118;
        public static final int search_switcher_open = 2131034122;
        public static final int search_switcher_present = 2131034123;
        public static final int settings_category = 2131034126;
        public static final int settings_navigation = 2131034125;
        public static final int settings_phone_number = 2131034124;
        public static final int signin = 2131034178;
        public static final int sunday = 2131034164;
        public static final int tep_text = 2131034142;
        public static final int text_fullnav = 2131034130;
        public static final int text_guidelines = 2131034129;
        public static final int text_search = 2131034116;
        public static final int text_settings = 2131034117;
        public static final int thuesday = 2131034159;
        public static final int thursday = 2131034161;
        public static final int title_favorites = 2131034149;
        public static final int title_important = 2131034154;
        public static final int title_important_row = 2131034155;
        public static final int title_information = 2131034147;
        public static final int title_recomended = 2131034156;
        public static final int username_hint = 2131034175;
        public static final int wendsday = 2131034160;
        public static final int wrong_pwd = 2131034179;
    }
}
