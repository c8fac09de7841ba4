package com.norrodor.app;

/**
 * Resource identifiers for Norrodor.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int sycamore_logo = 0x7f040015;
        public static int about_photo = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Norrodor = 0x7f0a0009;
    }
}
