package com.valtenor.sdk;

public final class R {

    public static final class attr {
        public static final int font = 0x7f010115;
        public static final int fontProviderAuthority = 0x7f01010e;
        public static final int fontProviderCerts = 0x7f010111;
        public static final int fontProviderFetchStrategy = 0x7f010112;
        public static final int fontProviderFetchTimeout = 0x7f010113;
        public static final int fontProviderPackage = 0x7f01010f;
        public static final int fontProviderQuery = 0x7f010110;
        public static final int fontStyle = 0x7f010114;
        public static final int fontWeight = 0x7f010116;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f090000;
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0b0000;
        public static final int notification_icon_bg_color = 0x7f0b0048;
        public static final int ripple_material_light = 0x7f0b0057;
        public static final int secondary_text_default_material_light = 0x7f0b0059;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070059;
        public static final int compat_button_inset_vertical_material = 0x7f07005a;
        public static final int compat_button_padding_horizontal_material = 0x7f07005b;
        public static final int compat_button_padding_vertical_material = 0x7f07005c;
        public static final int compat_control_corner_material = 0x7f07005d;
        public static final int notification_action_icon_size = 0x7f070088;
        public static final int notification_action_text_size = 0x7f070089;
        public static final int notification_big_circle_margin = 0x7f07008a;
        public static final int notification_content_margin_start = 0x7f07001a;
        public static final int notification_large_icon_height = 0x7f07008b;
        public static final int notification_large_icon_width = 0x7f07008c;
        public static final int notification_main_column_padding_top = 0x7f07001b;
        public static final int notification_media_narrow_margin = 0x7f07001c;
        public static final int notification_right_icon_size = 0x7f07008d;
        public static final int notification_right_side_padding_top = 0x7f070018;
        public static final int notification_small_icon_background_padding = 0x7f07008e;
        public static final int notification_small_icon_size_as_large = 0x7f07008f;
        public static final int notification_subtext_size = 0x7f070090;
        public static final int notification_top_pad = 0x7f070091;
        public static final int notification_top_pad_large_text = 0x7f070092;
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f02007e;
        public static final int notification_bg = 0x7f02007f;
        public static final int notification_bg_low = 0x7f020080;
        public static final int notification_bg_low_normal = 0x7f020081;
        public static final int notification_bg_low_pressed = 0x7f020082;
        public static final int notification_bg_normal = 0x7f020083;
        public static final int notification_bg_normal_pressed = 0x7f020084;
        public static final int notification_icon_background = 0x7f020085;
        public static final int notification_template_icon_bg = 0x7f0200a3;
        public static final int notification_template_icon_low_bg = 0x7f0200a4;
        public static final int notification_tile_bg = 0x7f020086;
        public static final int notify_panel_notification_icon_bg = 0x7f020087;
    }

    public static final class id {
        public static final int action_container = 0x7f0d01a2;
        public static final int action_divider = 0x7f0d01a9;
        public static final int action_image = 0x7f0d01a3;
        public static final int action_text = 0x7f0d01a4;
        public static final int actions = 0x7f0d01b1;
        public static final int async = 0x7f0d0042;
        public static final int blocking = 0x7f0d0043;
        public static final int chronometer = 0x7f0d01ae;
        public static final int forever = 0x7f0d0044;
        public static final int icon = 0x7f0d0067;
        public static final int icon_group = 0x7f0d01b2;
        public static final int info = 0x7f0d01af;
        public static final int italic = 0x7f0d0045;
        public static final int line1 = 0x7f0d0006;
        public static final int line3 = 0x7f0d0007;
        public static final int normal = 0x7f0d001b;
        public static final int notification_background = 0x7f0d01b0;
        public static final int notification_main_column = 0x7f0d01ab;
        public static final int notification_main_column_container = 0x7f0d01aa;
        public static final int right_icon = 0x7f0d01b3;
        public static final int right_side = 0x7f0d01ac;
        public static final int text = 0x7f0d000c;
        public static final int text2 = 0x7f0d000d;
        public static final int time = 0x7f0d01ad;
        public static final int title = 0x7f0d000e;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0a0008;
    }

    public static final class layout {
        public static final int notification_action = 0x7f040053;
        public static final int notification_action_tombstone = 0x7f040054;
        public static final int notification_template_custom_big = 0x7f04005b;
        public static final int notification_template_icon_group = 0x7f04005c;
        public static final int notification_template_part_chronometer = 0x7f040060;
        public static final int notification_template_part_time = 0x7f040061;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f060025;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f080074;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f080075;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f080106;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f080078;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f08007a;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f08007c;
        public static final int Widget_Compat_NotificationActionText = 0x7f08007d;
    }

    public static final class styleable {
        public static final int[] FontFamily = {
                0x7f01010e, 0x7f01010f, 0x7f010110, 0x7f010111,
                0x7f010112, 0x7f010113
        };
        public static final int[] FontFamilyFont = {
                android.R.attr.font,  android.R.attr.fontWeight,  android.R.attr.fontStyle,
                0x7f010114, 0x7f010115, 0x7f010116
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
