package fr.lanbenex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006f;
        public static int white = 0x7f050314;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int nfs_refresh_ring = 0x7f0700ec;

        private drawable() {
        }
    }

    public static final class id {
        public static int main = 0x7f0800fe;
        public static int nfsWebView = 0x7f080145;
        public static int refreshLoader = 0x7f08017b;
        public static int splashVideo = 0x7f0801ac;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int app_splash_nfs = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f10004b;
        public static int google_api_key = 0x7f10004c;
        public static int google_app_id = 0x7f10004d;
        public static int google_crash_reporting_api_key = 0x7f10004e;
        public static int google_storage_bucket = 0x7f10004f;
        public static int project_id = 0x7f1000c5;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LanbeNex = 0x7f110078;
        public static int Theme_LanbeNex = 0x7f110277;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {
        }
    }
}
