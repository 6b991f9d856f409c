package com.zaldevel.locsdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020110;
    }
    public static final class id {
        public static final int loc_btn=0x7f06003d;
        public static final int loc_info=0x7f06003c;
    }
    public static final class layout {
        public static final int activity_main=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f090069;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
