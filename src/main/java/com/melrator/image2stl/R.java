package com.melrator.image2stl;

public final class R {

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int colorAccent = 2131099699;
        public static int colorDownload = 2131099700;
        public static int colorPrimary = 2131099701;
        public static int colorPrimaryDark = 2131099702;
        public static int ic_launcher_background = 2131099762;
        public static int white = 2131100257;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_add_24 = 2131230810;
        public static int baseline_add_photo_alternate_24 = 2131230811;
        public static int baseline_auto_fix_high_24 = 2131230812;
        public static int baseline_save_24 = 2131230813;
        public static int ic_add_img_background = 2131230848;
        public static int ic_add_img_foreground = 2131230849;
        public static int ic_launcher_background = 2131230852;
        public static int ic_launcher_foreground = 2131230853;
        public static int logo_new_t = 2131230861;
        public static int paypal_logo_ok = 2131230903;

        private drawable() {
        }
    }

    public static final class font {
        public static int montserrat = 2131296256;
        public static int montserrat_medium = 2131296257;
        public static int montserrat_medium_ok = 2131296258;
        public static int roboto_medium = 2131296259;
        public static int roboto_thin = 2131296260;

        private font() {
        }
    }

    public static final class id {
        public static int adView = 2131361862;
        public static int fabSave = 2131361982;
        public static int floatingActionButton = 2131361992;
        public static int frameLayout = 2131361995;
        public static int imageView = 2131362019;
        public static int imageView2 = 2131362020;
        public static int layout_image = 2131362032;
        public static int linearLayout = 2131362040;
        public static int linearLayout2 = 2131362041;
        public static int progressBar = 2131362138;
        public static int seekAltura = 2131362171;
        public static int seekBar = 2131362172;
        public static int stlFrameLayout = 2131362209;
        public static int switch2 = 2131362215;
        public static int textView = 2131362241;
        public static int textView2 = 2131362242;
        public static int textView3 = 2131362243;
        public static int txtInfo = 2131362269;
        public static int txtseekAlt = 2131362270;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_process = 2131558429;
        public static int dialog_donate = 2131558449;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_DStudio = 2131820634;
        public static int Theme_DStudio = 2131821039;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
