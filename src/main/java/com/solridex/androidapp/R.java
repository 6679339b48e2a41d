package com.solridex.androidapp;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int canal_commandes = 2131689510;
        public static int canal_commandes_description = 2131689511;
        public static int title_activity_main = 2131689554;
        public static int package_name = 2131689550;
        public static int custom_url_scheme = 2131689531;
        public static int gcm_defaultSenderId = 2131689541;
        public static int google_api_key = 2131689545;
        public static int google_app_id = 2131689546;
        public static int google_crash_reporting_api_key = 2131689547;
        public static int google_storage_bucket = 2131689548;
        public static int project_id = 2131689551;
        private string() {}
    }

    public static final class drawable {
        public static int splash = 2131230860;
        public static int demarrage_logo = 2131230829;
        public static int ic_notification = 2131230842;
        public static int ic_launcher_background = 2131230840;
        public static int ic_launcher_foreground = 2131230841;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        private mipmap() {}
    }

    public static final class color {
        public static int fond_icone_business = 2131099712;
        public static int ic_launcher_background = 2131099717;
        private color() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int regles_extraction = 2131886082;
        private xml() {}
    }
}
