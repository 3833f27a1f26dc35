package com.pelletix.app;

public final class R {

    public static final class drawable {
        public static int ic_stat = 0x7f050018;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090002;

        private string() {
        }
    }

    public static final class color {
        public static int noza_bg = 0x7f04000b;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    private R() {
    }
}
