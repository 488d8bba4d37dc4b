package com.alvelix.transfer;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 2131689472;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099750;
        public static int ic_launcher_foreground = 2131099751;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Beam = 2131558670;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {
        }
    }
}
