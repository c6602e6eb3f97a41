package com.telneren.volleydemo;

public final class R {
    public static final class string {
        public static final int app_name=0x7f09001f;
        public static final int status_bar_notification_info_overflow=0x7f090012;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020062;
        public static final int flickr=0x7f020060;
        public static final int notification_action_background=0x7f02006e;
        public static final int notification_bg=0x7f02006f;
        public static final int notification_bg_low=0x7f020070;
        public static final int notification_bg_low_normal=0x7f020071;
        public static final int notification_bg_low_pressed=0x7f020072;
        public static final int notification_bg_normal=0x7f020073;
        public static final int notification_bg_normal_pressed=0x7f020074;
        public static final int notification_icon_background=0x7f020075;
        public static final int notification_template_icon_bg=0x7f020082;
        public static final int notification_template_icon_low_bg=0x7f020083;
        public static final int notification_tile_bg=0x7f020076;
        public static final int notify_panel_notification_icon_bg=0x7f020077;
    }
    public static final class id {
        public static final int action_settings=0x7f1000ff;
        public static final int networkimage=0x7f1000dc;
        public static final int string_request=0x7f1000de;
        public static final int json_request=0x7f1000dd;
        public static final int gson_response=0x7f1000df;
        public static final int ssl_connection=0x7f1000e0;
        public static final int imageview1=0x7f1000e1;
        public static final int imageview2=0x7f1000e2;
        public static final int imageview3=0x7f1000e3;
        public static final int networkimageview=0x7f1000e4;
        public static final int end_padder=0x7f1000f7;
        public static final int title=0x7f10001a;
        public static final int text=0x7f100016;
        public static final int text2=0x7f100017;
        public static final int left=0x7f100024;
        public static final int icon_group=0x7f1000f6;
        public static final int time=0x7f1000f0;
        public static final int icon=0x7f100075;
        public static final int right_side=0x7f1000ef;
        public static final int right_icon=0x7f1000f3;
        public static final int info=0x7f1000f2;
        public static final int notification_background=0x7f1000f4;
        public static final int chronometer=0x7f1000f1;
        public static final int normal=0x7f100038;
        public static final int notification_main_column=0x7f1000ee;
        public static final int notification_main_column_container=0x7f1000ed;
        public static final int media_actions=0x7f1000eb;
        public static final int action0=0x7f1000e8;
        public static final int status_bar_latest_event_content=0x7f1000ea;
        public static final int cancel_action=0x7f1000e9;
        public static final int action_container=0x7f1000e5;
        public static final int action_image=0x7f1000e6;
        public static final int action_text=0x7f1000e7;
        public static final int actions=0x7f1000f5;
        public static final int action_divider=0x7f1000ec;
        public static final int tag_transition_group=0x7f100015;
        public static final int result_txt=0x7f1000fb;
        public static final int image=0x7f100072;
        public static final int image_list=0x7f1000d6;
        public static final int all=0x7f100058;
        public static final int async=0x7f10005a;
        public static final int blocking=0x7f10005b;
        public static final int bottom=0x7f100022;
        public static final int center=0x7f10004e;
        public static final int center_horizontal=0x7f10004f;
        public static final int center_vertical=0x7f100050;
        public static final int clip_horizontal=0x7f100054;
        public static final int clip_vertical=0x7f100055;
        public static final int end=0x7f100023;
        public static final int fill=0x7f100056;
        public static final int fill_horizontal=0x7f100057;
        public static final int fill_vertical=0x7f100051;
        public static final int forever=0x7f10005c;
        public static final int italic=0x7f10005d;
        public static final int line1=0x7f100009;
        public static final int line3=0x7f10000a;
        public static final int none=0x7f100035;
        public static final int right=0x7f100025;
        public static final int send_http=0x7f1000d5;
        public static final int start=0x7f100026;
        public static final int test=0x7f1000db;
        public static final int top=0x7f100027;
        public static final int user_detail_layout=0x7f1000da;
    }
    public static final class dimen {
        public static final int notification_right_side_padding_top=0x7f0a0019;
        public static final int compat_button_inset_vertical_material=0x7f0a005c;
        public static final int compat_button_padding_vertical_material=0x7f0a005e;
        public static final int compat_button_inset_horizontal_material=0x7f0a005b;
        public static final int compat_button_padding_horizontal_material=0x7f0a005d;
        public static final int activity_horizontal_margin=0x7f0a0018;
        public static final int activity_vertical_margin=0x7f0a0058;
        public static final int notification_content_margin_start=0x7f0a001b;
        public static final int notification_main_column_padding_top=0x7f0a001c;
        public static final int notification_media_narrow_margin=0x7f0a001d;
        public static final int notification_large_icon_width=0x7f0a00a8;
        public static final int notification_large_icon_height=0x7f0a00a7;
        public static final int notification_subtext_size=0x7f0a00ac;
        public static final int notification_small_icon_size_as_large=0x7f0a00ab;
        public static final int notification_big_circle_margin=0x7f0a00a6;
        public static final int notification_small_icon_background_padding=0x7f0a00aa;
        public static final int notification_right_icon_size=0x7f0a00a9;
        public static final int notification_top_pad=0x7f0a00ad;
        public static final int notification_top_pad_large_text=0x7f0a00ae;
        public static final int notification_action_icon_size=0x7f0a00a4;
        public static final int notification_action_text_size=0x7f0a00a5;
        public static final int compat_control_corner_material=0x7f0a005f;
        public static final int padding_small=0x7f0a00b2;
        public static final int padding_normal=0x7f0a00b1;
        public static final int padding_large=0x7f0a00b0;
        public static final int padding_extra_large=0x7f0a00af;
        public static final int margin_small=0x7f0a00a2;
        public static final int margin_normal=0x7f0a00a1;
        public static final int margin_large=0x7f0a00a0;
        public static final int margin_extra_large=0x7f0a009e;
        public static final int margin_very_large=0x7f0a00a3;
        public static final int margin_extra_small=0x7f0a009f;
        public static final int image_small=0x7f0a009a;
        public static final int image_normal=0x7f0a0099;
        public static final int image_medium=0x7f0a0098;
        public static final int image_large=0x7f0a0097;
        public static final int image_extra_large=0x7f0a0096;
        public static final int button_normal_height=0x7f0a0059;
        public static final int button_normal_width=0x7f0a005a;
    }
    public static final class raw {
        public static final int production_test_client=0x7f080001;
        public static final int production_test_ca=0x7f080000;
    }
    public static final class menu {
        public static final int main=0x7f110000;
    }
    public static final class layout {
        public static final int main_layout = 0x7f040039;
        public static final int networkimage_layout = 0x7f04003a;
        public static final int networkimage_list_item = 0x7f04003b;
        public static final int notification_action=0x7f04003c;
        public static final int notification_action_tombstone=0x7f04003d;
        public static final int notification_media_action=0x7f04003e;
        public static final int notification_media_cancel_action=0x7f04003f;
        public static final int notification_template_big_media=0x7f040040;
        public static final int notification_template_big_media_narrow=0x7f040042;
        public static final int notification_template_lines_media=0x7f040046;
        public static final int notification_template_media=0x7f040047;
        public static final int notification_template_part_chronometer=0x7f040049;
        public static final int notification_template_part_time=0x7f04004a;
        public static final int notification_template_big_media_custom=0x7f040041;
        public static final int notification_template_big_media_narrow_custom=0x7f040043;
        public static final int notification_template_custom_big=0x7f040044;
        public static final int notification_template_icon_group=0x7f040045;
        public static final int notification_template_media_custom=0x7f040048;
        public static final int string_object_layout = 0x7f04004f;
        public static final int json_object_layout = 0x7f040036;
        public static final int list_item = 0x7f040038;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum=0x7f0d0009;
        public static final int cancel_button_image_alpha=0x7f0d0005;
    }
    public static final class color {
        public static final int notification_action_color_filter=0x7f0e0000;
        public static final int notification_material_background_media_default_color=0x7f0e003d;
        public static final int primary_text_default_material_dark=0x7f0e0042;
        public static final int ripple_material_light=0x7f0e0047;
        public static final int secondary_text_default_material_light=0x7f0e004a;
        public static final int secondary_text_default_material_dark=0x7f0e0049;
        public static final int text_black=0x7f0e0052;
        public static final int text_dark_gray=0x7f0e0053;
        public static final int text_gray=0x7f0e0054;
        public static final int text_light_gray=0x7f0e0055;
        public static final int text_orange=0x7f0e0056;
        public static final int text_purple=0x7f0e0057;
        public static final int text_red=0x7f0e0058;
        public static final int text_white=0x7f0e005c;
        public static final int text_tab_normal=0x7f0e0059;
        public static final int text_tab_selected=0x7f0e005a;
        public static final int text_tab_shadow=0x7f0e005b;
        public static final int gray_back=0x7f0e002d;
        public static final int button_normal_text_color=0x7f0e0018;
        public static final int bg_white=0x7f0e000e;
        public static final int bg_light_cyan=0x7f0e000c;
        public static final int bg_black=0x7f0e000b;
        public static final int bg_search_bar=0x7f0e000d;
        public static final int venue_list_divider=0x7f0e0060;
        public static final int notification_icon_bg_color=0x7f0e003c;
        public static final int search_bar_normal_background_color=0x7f0e0048;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f0c0000;
    }
    public static final class attr {
        public static final int keylines=0x7f010106;
        public static final int statusBarBackground=0x7f010107;
        public static final int layout_behavior=0x7f010108;
        public static final int layout_anchor=0x7f010109;
        public static final int layout_keyline=0x7f01010a;
        public static final int layout_anchorGravity=0x7f01010b;
        public static final int layout_insetEdge=0x7f01010c;
        public static final int layout_dodgeInsetEdges=0x7f01010d;
        public static final int coordinatorLayoutStyle=0x7f010006;
        public static final int font=0x7f01012e;
        public static final int fontProviderAuthority=0x7f010127;
        public static final int fontProviderCerts=0x7f01012a;
        public static final int fontProviderFetchStrategy=0x7f01012b;
        public static final int fontProviderFetchTimeout=0x7f01012c;
        public static final int fontProviderPackage=0x7f010128;
        public static final int fontProviderQuery=0x7f010129;
        public static final int fontStyle=0x7f01012d;
        public static final int fontWeight=0x7f01012f;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout=new int[]{0x7f010106, 0x7f010107};
        public static final int CoordinatorLayout_keylines=0;
        public static final int CoordinatorLayout_statusBarBackground=1;
        public static final int[] CoordinatorLayout_Layout=new int[]{0x010100b3, 0x7f010108, 0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c, 0x7f01010d};
        public static final int CoordinatorLayout_Layout_android_layout_gravity=0;
        public static final int CoordinatorLayout_Layout_layout_behavior=1;

        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderFetchTimeout=5;

        public static final int CoordinatorLayout_Layout_layout_anchor=2;
        public static final int CoordinatorLayout_Layout_layout_insetEdge=5;
        public static final int[] FontFamilyFont=new int[]{0x01010532, 0x01010533, 0x0101053f, 0x7f01012d, 0x7f01012e, 0x7f01012f};
        public static final int FontFamilyFont_fontStyle=3;
        public static final int CoordinatorLayout_Layout_layout_keyline=3;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamily_fontProviderCerts=3;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity=4;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges=6;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int[] FontFamily=new int[]{0x7f010127, 0x7f010128, 0x7f010129, 0x7f01012a, 0x7f01012b, 0x7f01012c};
        public static final int FontFamilyFont_font=4;
        public static final int FontFamily_fontProviderFetchStrategy=4;
        public static final int FontFamily_fontProviderPackage=1;
        public static final int FontFamilyFont_fontWeight=5;
        public static final int FontFamily_fontProviderQuery=2;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b000c;
        public static final int AppTheme = 0x7f0b0099;
        public static final int TextAppearance_Compat_Notification = 0x7f0b0077;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0b0078;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0b0079;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0b0102;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0b0103;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0b007a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0b007b;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0b007c;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0b007d;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0b007e;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0b007f;
        public static final int Widget_Compat_NotificationActionText = 0x7f0b0080;
        public static final int Widget_Support_CoordinatorLayout = 0x7f0b017e;
    }

    public static final class anim {
        public static final int fade_in = 0x7f050010;
    }
}
