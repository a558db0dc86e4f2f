package com.java.myapplication;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_whale_fg = 2130968586;
        public static int whale = 2130968600;
        public static int widget_bg = 2130968601;
    }

    public static final class id {
        private id() {}

        public static int w_balance = 2131034232;
        public static int w_root = 2131034233;
        public static int w_sub = 2131034234;
        public static int w_whale = 2131034235;
    }

    public static final class layout {
        private layout() {}

        public static int widget_whale = 2131165193;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class raw {
        private raw() {}

        public static int d1 = 2131296256;
        public static int d2 = 2131296257;
        public static int rua = 2131296258;
        public static int ya1 = 2131296259;
        public static int ya2 = 2131296260;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int widget_whale_info = 2131558402;
    }
}
