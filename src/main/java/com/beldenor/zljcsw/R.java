package com.beldenor.zljcsw;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2130771968;
        public static int ic_launcher_background = 2130771969;
        public static int primary = 2130771970;
        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 2130837504;
        public static int bg_header = 2130837505;
        public static int bg_icon_blue = 2130837506;
        public static int bg_icon_indigo = 2130837507;
        public static int bg_icon_orange = 2130837508;
        public static int bg_icon_teal = 2130837509;
        public static int bg_line_pill = 2130837510;
        public static int ic_launcher_bg = 2130837511;
        public static int ic_launcher_fg = 2130837512;
        private drawable() {}
    }

    public static final class id {
        public static int btnLine = 2130903040;
        public static int cardCscxj = 2130903041;
        public static int cardCssjy = 2130903042;
        public static int cardSchoolLogin = 2130903043;
        public static int cardZrsqm = 2130903044;
        public static int progress = 2130903045;
        public static int subCssjy = 2130903046;
        public static int txtAdmin = 2130903047;
        public static int txtCopyright = 2130903048;
        public static int txtIcp = 2130903049;
        public static int txtPrivacy = 2130903050;
        public static int txtVersion = 2130903051;
        public static int webview = 2130903052;
        private id() {}
    }

    public static final class layout {
        public static int activity_menu = 2130968576;
        public static int activity_webview = 2130968577;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int header_title = 2131099649;
        public static int sub_cssjy = 2131099650;
        public static int switch_line = 2131099651;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131165184;
        public static int MenuArrow = 2131165185;
        public static int MenuCard = 2131165186;
        public static int MenuCardSub = 2131165187;
        public static int MenuCardText = 2131165188;
        public static int MenuCardTitle = 2131165189;
        public static int MenuIcon = 2131165190;
        private style() {}
    }
}
