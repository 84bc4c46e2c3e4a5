package com.bralavo.video;

public final class R {
    public static final class dimen {
        public static final int bralavo_video_adchoice_size = 2131034209;
        public static final int bralavo_video_button_height = 2131034210;
        public static final int bralavo_video_button_text_size = 2131034211;
        public static final int bralavo_video_close_margin_1 = 2131034212;
        public static final int bralavo_video_close_margin_2 = 2131034213;
        public static final int bralavo_video_close_size = 2131034214;
        public static final int bralavo_video_desc_margin_top_bottom_1 = 2131034215;
        public static final int bralavo_video_desc_text_size = 2131034216;
        public static final int bralavo_video_icon_margin_bottom_1 = 2131034217;
        public static final int bralavo_video_icon_margin_left_right_2 = 2131034218;
        public static final int bralavo_video_icon_margin_top_1 = 2131034219;
        public static final int bralavo_video_icon_size_1 = 2131034220;
        public static final int bralavo_video_title_size = 2131034221;
    }

    public static final class color {
        public static final int bralavo_videoad_button_bg_color = 2130968664;
        public static final int bralavo_videoad_button_bg_color_def = 2130968665;
        public static final int bralavo_videoad_component_transparent = 2130968666;
        public static final int bralavo_videoad_component_white = 2130968667;
        public static final int bralavo_videoad_count_color = 2130968668;
        public static final int bralavo_videoad_desc_color = 2130968669;
        public static final int bralavo_videoad_icon_bg = 2130968670;
        public static final int bralavo_videoad_title_color = 2130968671;
        public static final int bralavo_videoad_transparent = 2130968672;
    }

    public static final class mipmap {
        public static final int bralavo_video_icon_ad = 2131361796;
        public static final int bralavo_video_icon_close = 2131361797;
        public static final int bralavo_video_soundclose_close = 2131361798;
        public static final int bralavo_video_soundclose_open = 2131361799;
    }

    public static final class style {
        public static final int bralavoVideoDialogActivityTheme = 2131493240;
    }

    public static final class drawable {
        public static final int bralavo_component_shape_btn = 2131099806;
        public static final int bralavo_core_backward = 2131099807;
        public static final int bralavo_core_cbox_selector = 2131099808;
        public static final int bralavo_core_ckbox = 2131099809;
        public static final int bralavo_core_close = 2131099810;
        public static final int bralavo_core_forward = 2131099811;
        public static final int bralavo_core_icon_close = 2131099812;
        public static final int bralavo_core_loading = 2131099813;
        public static final int bralavo_core_refresh = 2131099814;
        public static final int bralavo_core_unckbox = 2131099815;
        public static final int bralavo_video_icon_close = 2131099816;
        public static final int bralavo_video_icon_loading = 2131099817;
        public static final int bralavo_video_round_border = 2131099818;
        public static final int bralavo_video_showinstall_border = 2131099819;
        public static final int bralavo_video_star = 2131099820;
        public static final int bralavo_video_star_gray = 2131099821;
    }

    public static final class layout {
        public static final int bralavo_privace_policy_layout = 2131296302;
        public static final int bralavo_video_activity_player = 2131296303;
        public static final int bralavo_video_common_player_view = 2131296304;
        public static final int bralavo_video_cta_view = 2131296305;
        public static final int bralavo_video_dialog = 2131296306;
        public static final int bralavo_video_fullscreen = 2131296307;
    }

    public static final class id {
        public static final int bralavo_policy_agree_view = 2131165317;
        public static final int bralavo_policy_check_box = 2131165318;
        public static final int bralavo_policy_check_text = 2131165319;
        public static final int bralavo_policy_check_view = 2131165320;
        public static final int bralavo_policy_close_view = 2131165321;
        public static final int bralavo_policy_content_view = 2131165322;
        public static final int bralavo_policy_loading_view = 2131165323;
        public static final int bralavo_policy_reject_view = 2131165324;
        public static final int bralavo_policy_webview = 2131165325;
        public static final int bralavo_video_ad_base = 2131165326;
        public static final int bralavo_video_ad_choice = 2131165327;
        public static final int bralavo_video_adclose = 2131165328;
        public static final int bralavo_video_adcountDwon = 2131165329;
        public static final int bralavo_video_adsoundclose = 2131165330;
        public static final int bralavo_video_app_banner = 2131165331;
        public static final int bralavo_video_app_desc = 2131165332;
        public static final int bralavo_video_app_icon = 2131165333;
        public static final int bralavo_video_app_name = 2131165334;
        public static final int bralavo_video_app_rating = 2131165335;
        public static final int bralavo_video_bottom_view = 2131165336;
        public static final int bralavo_video_content = 2131165337;
        public static final int bralavo_video_content_view = 2131165338;
        public static final int bralavo_video_cta_app_icon = 2131165339;
        public static final int bralavo_video_cta_app_name = 2131165340;
        public static final int bralavo_video_cta_download = 2131165341;
        public static final int bralavo_video_cta_loading_view = 2131165342;
        public static final int bralavo_video_download = 2131165343;
        public static final int bralavo_video_icon_Bottom = 2131165344;
        public static final int bralavo_video_icon_close = 2131165345;
        public static final int bralavo_video_layout = 2131165346;
        public static final int bralavo_video_layout_back = 2131165347;
        public static final int bralavo_video_loading_view = 2131165348;
        public static final int bralavo_video_playercommon_ll_loading = 2131165349;
        public static final int bralavo_video_playercommon_ll_sur_container = 2131165350;
        public static final int bralavo_video_playercommon_rl_root = 2131165351;
        public static final int bralavo_video_progressBar = 2131165352;
        public static final int bralavo_webview_bg = 2131165353;
    }
}
