package com.renrolio.link;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
        public static int renrolio_bg = 0x7f020007;
        public static int renrolio_blue = 0x7f020008;
        public static int renrolio_navy = 0x7f020009;
        public static int renrolio_teal = 0x7f02000a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_RenrolioLink = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0c0000;
    }
}
