package com.ralnotor.reader;

/**
 * Wrapper class for accessing Android resources.
 */
public final class R {
    public static final class style {
        public static final int ButtonX = 0x7f060000;
        public static final int CustomButton = 0x7f060001;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class raw {
        public static final int emtb_0 = 0x7f040000;
        public static final int emtb_binaries_0 = 0x7f040001;
        public static final int emtb_binaries_1 = 0x7f040002;
        public static final int emtb_strings_0 = 0x7f040003;
    }
    public static final class layout {
        public static final int account = 0x7f030000;
        public static final int browser = 0x7f030001;
        public static final int index = 0x7f030002;
        public static final int main = 0x7f030003;
        public static final int mpr_registration = 0x7f030004;
        public static final int navbar = 0x7f030005;
        public static final int prestitial_ad = 0x7f030006;
        public static final int prestitial_msg_layout = 0x7f030007;
        public static final int push_preferences_layout = 0x7f030008;
        public static final int splash = 0x7f030009;
        public static final int topbar = 0x7f03000a;
    }
    public static final class id {
        public static final int account = 0x7f070000;
        public static final int account_email = 0x7f070004;
        public static final int account_email_label = 0x7f070003;
        public static final int adLayout = 0x7f07001e;
        public static final int bottombar = 0x7f07001c;
        public static final int browser = 0x7f070012;
        public static final int buttons = 0x7f070023;
        public static final int check_for_updates = 0x7f070011;
        public static final int done = 0x7f07001d;
        public static final int email_field = 0x7f070002;
        public static final int end_time = 0x7f070033;
        public static final int expires = 0x7f07000c;
        public static final int expires_label = 0x7f07000b;
        public static final int indexList = 0x7f070013;
        public static final int last_update = 0x7f070010;
        public static final int last_update_label = 0x7f07000f;
        public static final int layout_root = 0x7f070020;
        public static final int logout = 0x7f070005;
        public static final int medical_pro_checkbox = 0x7f070014;
        public static final int mpr_date_of_birth = 0x7f070019;
        public static final int mpr_graduation_year = 0x7f07001a;
        public static final int mpr_primary_specialty = 0x7f070017;
        public static final int mpr_profession = 0x7f070016;
        public static final int mpr_reg_containter = 0x7f070015;
        public static final int mpr_secondary_specialty = 0x7f070018;
        public static final int my_account = 0x7f070001;
        public static final int navbarlayout = 0x7f07001b;
        public static final int pushMessageWebView = 0x7f07001f;
        public static final int push_categories = 0x7f070028;
        public static final int push_categories_description = 0x7f070029;
        public static final int push_layout_categories = 0x7f07002a;
        public static final int push_notification_type = 0x7f070034;
        public static final int push_notification_type_description = 0x7f070035;
        public static final int push_preferences_cancel = 0x7f070025;
        public static final int push_preferences_message = 0x7f070027;
        public static final int push_preferences_ok = 0x7f070024;
        public static final int push_quiet_time = 0x7f07002b;
        public static final int push_quiet_time_description = 0x7f07002c;
        public static final int push_scrollview = 0x7f070026;
        public static final int push_settings_title = 0x7f070022;
        public static final int push_settings_title_parent = 0x7f070021;
        public static final int quiet_time_enabled = 0x7f07002d;
        public static final int quiet_time_enabled_text = 0x7f07002e;
        public static final int quiet_time_from = 0x7f070030;
        public static final int quiet_time_layout = 0x7f07002f;
        public static final int quiet_time_to = 0x7f070032;
        public static final int sound_enable = 0x7f070036;
        public static final int sound_enable_text = 0x7f070037;
        public static final int splashscreen = 0x7f07003a;
        public static final int start_time = 0x7f070031;
        public static final int started = 0x7f070009;
        public static final int started_label = 0x7f070008;
        public static final int sub_separator = 0x7f07000a;
        public static final int subscription = 0x7f070006;
        public static final int subscription_field = 0x7f070007;
        public static final int topbar = 0x7f07003c;
        public static final int topbarlayout = 0x7f07003b;
        public static final int update_field = 0x7f07000e;
        public static final int updates = 0x7f07000d;
        public static final int vibrate_enable_text = 0x7f070039;
        public static final int vibrate_enabled = 0x7f070038;
    }
    public static final class drawable {
        public static final int about_icon = 0x7f020000;
        public static final int account_icon = 0x7f020001;
        public static final int bookmarks_icon = 0x7f020002;
        public static final int check_all = 0x7f020003;
        public static final int classes = 0x7f020004;
        public static final int contents_icon = 0x7f020005;
        public static final int contextbar_bookmark = 0x7f020006;
        public static final int contextbar_bookmark_normal = 0x7f020007;
        public static final int contextbar_bookmark_pressed = 0x7f020008;
        public static final int contextbar_jumpto = 0x7f020009;
        public static final int contextbar_jumpto_normal = 0x7f02000a;
        public static final int contextbar_jumpto_pressed = 0x7f02000b;
        public static final int data_location = 0x7f02000c;
        public static final int data_location_icon = 0x7f02000d;
        public static final int down = 0x7f02000e;
        public static final int down_disabled = 0x7f02000f;
        public static final int history_icon = 0x7f020010;
        public static final int home_icon = 0x7f020011;
        public static final int icon = 0x7f020012;
        public static final int index_icon = 0x7f020013;
        public static final int index_item_highlight = 0x7f020014;
        public static final int index_item_not_highlight = 0x7f020015;
        public static final int item_highlight = 0x7f020016;
        public static final int item_normal = 0x7f020017;
        public static final int item_selected = 0x7f020018;
        public static final int mfr_icon = 0x7f020019;
        public static final int right = 0x7f02001a;
        public static final int round_border = 0x7f02001b;
        public static final int splash = 0x7f02001c;
        public static final int tile = 0x7f02001d;
        public static final int title = 0x7f02001e;
        public static final int tools_icon = 0x7f02001f;
        public static final int topbar_addbookmark_normal = 0x7f020020;
        public static final int topbar_addbookmark_pressed = 0x7f020021;
        public static final int topbar_background = 0x7f020022;
        public static final int topbar_footnotes = 0x7f020023;
        public static final int topbar_footnotes_normal = 0x7f020024;
        public static final int topbar_footnotes_pressed = 0x7f020025;
        public static final int topbar_icon = 0x7f020026;
        public static final int topbar_title = 0x7f020027;
        public static final int up = 0x7f020028;
        public static final int up_disabled = 0x7f020029;
    }

    public static final class attr {
    }
}
