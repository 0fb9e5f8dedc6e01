package com.galvavia.androidcctv;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_android_gms_fonts_certs = 0x7f030000;
        public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;
        public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;
        public static int fps_options = 0x7f030003;
        public static int fps_values = 0x7f030004;
        public static int preloaded_fonts = 0x7f030005;
        public static int quality_spinner_entries = 0x7f030006;
        public static int quality_spinner_values = 0x7f030007;
        public static int resolution_options = 0x7f030008;
        public static int resolution_values = 0x7f030009;
        public static int rotation_options = 0x7f03000a;
        public static int rotation_values = 0x7f03000b;
        public static int stream_format_options = 0x7f03000c;
        public static int stream_format_values = 0x7f03000d;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int blue = 0x7f060022;
        public static int green = 0x7f06007a;
        public static int red = 0x7f0603c1;
        public static int white = 0x7f0603d2;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_camera_back = 0x7f08008e;
        public static int ic_camera_front = 0x7f08008f;
        public static int ic_home = 0x7f080094;
        public static int ic_settings = 0x7f08009f;
        public static int ic_snapshot = 0x7f0800a0;
        public static int ir_record = 0x7f0800a1;
        public static int qr_code_scanner_24px = 0x7f0800a2;
    }

    public static final class font {
        private font() {}

        public static int alexandria_thin = 0x7f090000;
        public static int diplomata_sc = 0x7f090001;
        public static int secular_one = 0x7f090002;
    }

    public static final class id {
        private id() {}

        public static int nav_graph = 0x7f0a014b;
        public static int nav_item_camera = 0x7f0a014d;
        public static int nav_item_home = 0x7f0a014e;
        public static int nav_item_settings = 0x7f0a014f;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 0x7f0f0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int cctvcamera = 0x7f100000;
        public static int ic_launcher = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph_container = 0x7f110000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f14001c;
        public static int title_activity_settings = 0x7f14010b;
        public static int title_camera = 0x7f14010c;
        public static int title_home = 0x7f14010d;
        public static int title_settings = 0x7f14010e;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Camstream = 0x7f150058;
        public static int Theme_Camstream = 0x7f15028b;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f170000;
        public static int data_extraction_rules = 0x7f170001;
    }
}
