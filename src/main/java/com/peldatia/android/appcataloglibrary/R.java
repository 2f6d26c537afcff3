package com.peldatia.android.appcataloglibrary;

public final class R {
    public static final class anim {
        public static final int slide_bottom_to_top_a = 2130968577;
        public static final int slide_bottom_to_top_b = 2130968578;
        public static final int slide_left_to_right_a = 2130968579;
        public static final int slide_left_to_right_b = 2130968580;
        public static final int slide_right_to_left_a = 2130968581;
        public static final int slide_right_to_left_b = 2130968582;
        public static final int slide_top_to_bottom_a = 2130968583;
        public static final int slide_top_to_bottom_b = 2130968584;
    }

    public static final class attr {
        public static final int image_type = 2130771968;
    }

    public static final class drawable {
        public static final int bg_title = 2130837525;
        public static final int btn_back_p = 2130837539;
        public static final int btn_blue_n = 2130837540;
        public static final int btn_blue_p = 2130837541;
        public static final int btn_catalogue2_n = 2130837546;
        public static final int btn_catalogue2_p = 2130837547;
        public static final int btn_catalogue_n_gray = 2130837549;
        public static final int btn_catalogue_p_gray = 2130837551;
        public static final int btn_cataloguenew_n = 2130837552;
        public static final int btn_cataloguenew_n_gray = 2130837553;
        public static final int btn_cataloguenew_p = 2130837554;
        public static final int btn_cataloguenew_p_gray = 2130837555;
        public static final int btn_green_n = 2130837561;
        public static final int btn_green_p = 2130837562;
        public static final int btn_grey_n = 2130837563;
        public static final int btn_grey_p = 2130837564;
        public static final int btn_yellow_n = 2130837580;
        public static final int btn_yellow_p = 2130837581;
        public static final int ic_launcher = 2130837606;
        public static final int ico_back = 2130837607;
        public static final int ico_catalogue = 2130837610;
        public static final int ico_event = 2130837612;
        public static final int ico_hot = 2130837613;
        public static final int ico_new = 2130837617;
        public static final int ico_neworange = 2130837618;
        public static final int ico_unable = 2130837625;
        public static final int ico_unablegrey = 2130837626;
        public static final int ico_upgrade = 2130837627;
        public static final int no_icon = 2130837633;
        public static final int selector_btn_back_black = 2130837644;
        public static final int selector_btn_blue = 2130837645;
        public static final int selector_btn_catalog = 2130837647;
        public static final int selector_btn_catalog_gray = 2130837648;
        public static final int selector_btn_catalog_new = 2130837649;
        public static final int selector_btn_catalog_new_gray = 2130837650;
        public static final int selector_btn_green = 2130837654;
        public static final int selector_btn_grey = 2130837655;
        public static final int selector_btn_yellow = 2130837668;
    }

    public static final class id {
        public static final int btn_back = 2131492882;
        public static final int item_badge = 2131492952;
        public static final int item_btn_event = 2131492954;
        public static final int item_btn_func = 2131492955;
        public static final int item_icon = 2131492951;
        public static final int item_text_desc = 2131492956;
        public static final int item_text_title = 2131492953;
        public static final int layout_fail = 2131492884;
        public static final int layout_title_bar = 2131492881;
        public static final int list_view = 2131492883;
    }

    public static final class integer {
        public static final int animation_delay = 2131296256;
    }

    public static final class layout {
        public static final int activity_inven_main = 2130903043;
        public static final int item_app = 2130903055;
    }

    public static final class string {
        public static final int cancel_msg = 2131165192;
        public static final int cannot_install_msg = 2131165196;
        public static final int err_msg_1 = 2131165193;
        public static final int err_msg_2 = 2131165194;
        public static final int err_msg_3 = 2131165195;
        public static final int inventory_name = 2131165190;
        public static final int list_btn_cannot_install = 2131165202;
        public static final int list_btn_event = 2131165197;
        public static final int list_btn_home = 2131165198;
        public static final int list_btn_install = 2131165201;
        public static final int list_btn_run = 2131165200;
        public static final int list_btn_update = 2131165199;
        public static final int loading_msg = 2131165191;
        public static final int title_activity_install_receiver = 2131165203;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230721;
        public static final int AppTheme = 2131230722;
    }

    public static final class styleable {
        public static final int[] CatalogButton = {R.attr.image_type};
        public static final int CatalogButton_image_type = 0;
    }
}
