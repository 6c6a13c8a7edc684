package com.landelin.mydisk;

public final class R {
    public static final class drawable {
        public static final int ic_minimize     = 2130771991;
        public static final int ic_maximize     = 2130771990;
        public static final int ic_close        = 2130771979;
        public static final int ic_sun          = 2130771996;
        public static final int ic_moon         = 2130771992;
        public static final int ic_info         = 2130771985;
        public static final int ic_help         = 2130771982;
        public static final int ic_search       = 2130771994;
        public static final int ic_refresh      = 2130771993;
        public static final int ic_up           = 2130771998;
        public static final int ic_home         = 2130771983;
        public static final int ic_folder       = 2130771981;
        public static final int ic_drive        = 2130771980;
        public static final int ic_treemap      = 2130771997;
        public static final int ic_icicle       = 2130771984;
        public static final int ic_split        = 2130771995;
        public static final int ic_logo         = 2130771989;
        public static final int ic_launcher_bg  = 2130771986;
        public static final int ic_launcher_fg  = 2130771987;
        public static final int ic_launcher_mono= 2130771988;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }
    public static final class string {
        public static final int app_name = 2130903040;
    }
    public static final class style {
        public static final int Theme_MyDisk = 2130968576;
    }
}
