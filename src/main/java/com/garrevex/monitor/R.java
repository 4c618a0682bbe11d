package com.garrevex.monitor;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int app_background = 0x7f010000;
        public static int cyan = 0x7f010001;
        public static int navy = 0x7f010002;
    }

    public static final class style {
        private style() {}
        public static int Theme_WaterTank = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int tank_icon = 0x7f020000;
        public static int tank_icon_v16 = 0x7f020001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f050000;
    }
}
