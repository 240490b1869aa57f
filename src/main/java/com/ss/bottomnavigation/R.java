package com.ss.bottomnavigation;

public final class R {
    public static final class attr {
        public static final int mode = 2130969057;
        public static final int tab_icon = 2130969204;
        public static final int tab_text = 2130969205;
        public static final int tab_text_color = 2130969206;
        public static final int unselected_tab_icon = 2130969253;
        public static final int unselected_tab_text_color = 2130969254;
    }

    public static final class color {
        public static final int default_text_color = 2131099759;
    }

    public static final class dimen {
        public static final int bottom_navigation_min_width = 2131165265;
        public static final int tab_item_icon_size = 2131165495;
        public static final int tab_item_text_size = 2131165496;
    }

    public static final class drawable {
        public static final int tab_forground = 2131231212;
    }

    public static final class id {
        public static final int phone = 2131297090;
        public static final int tablet = 2131297267;
    }

    public static final class string {
        public static final int app_name = 2131689543;
    }

    public static final class styleable {
        public static final int[] BottomNavigation = {2130969057};
        public static final int BottomNavigation_mode = 0;
        public static final int[] TabItem = {16842754, 16842994, 16843087, 2130969204, 2130969205, 2130969206, 2130969253, 2130969254};
        public static final int TabItem_android_icon = 0;
        public static final int TabItem_android_layout = 1;
        public static final int TabItem_android_text = 2;
        public static final int TabItem_tab_icon = 3;
        public static final int TabItem_tab_text = 4;
        public static final int TabItem_tab_text_color = 5;
        public static final int TabItem_unselected_tab_icon = 6;
        public static final int TabItem_unselected_tab_text_color = 7;
    }
}
