package com.ralnorio.common;

public final class R {
    public static final class drawable {
        public static final int bralavo_core_backward = 2131099807;
        public static final int bralavo_core_cbox_selector = 2131099808;
        public static final int bralavo_core_ckbox = 2131099809;
        public static final int bralavo_core_close = 2131099810;
        public static final int bralavo_core_forward = 2131099811;
        public static final int bralavo_core_icon_close = 2131099812;
        public static final int bralavo_core_loading = 2131099813;
        public static final int bralavo_core_refresh = 2131099814;
        public static final int bralavo_core_unckbox = 2131099815;
    }

    public static final class layout {
        public static final int bralavo_privace_policy_layout = 2131296302;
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
        public static final int bralavo_webview_bg = 2131165353;
    }
}
