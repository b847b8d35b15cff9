package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f040029;

    public static int font = 0x7f040085;

    public static int fontProviderAuthority = 0x7f040087;

    public static int fontProviderCerts = 0x7f040088;

    public static int fontProviderFetchStrategy = 0x7f04008a;

    public static int fontProviderFetchTimeout = 0x7f04008b;

    public static int fontProviderPackage = 0x7f04008c;

    public static int fontProviderQuery = 0x7f04008d;

    public static int fontStyle = 0x7f04008f;

    public static int fontVariationSettings = 0x7f040090;

    public static int fontWeight = 0x7f040091;

    public static int ttcIndex = 0x7f040126;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060055;

    public static int notification_icon_bg_color = 0x7f060056;

    public static int ripple_material_light = 0x7f060060;

    public static int secondary_text_default_material_light = 0x7f060062;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f070053;

    public static int compat_button_inset_vertical_material = 0x7f070054;

    public static int compat_button_padding_horizontal_material = 0x7f070055;

    public static int compat_button_padding_vertical_material = 0x7f070056;

    public static int compat_control_corner_material = 0x7f070057;

    public static int compat_notification_large_icon_max_height = 0x7f070058;

    public static int compat_notification_large_icon_max_width = 0x7f070059;

    public static int notification_action_icon_size = 0x7f070064;

    public static int notification_action_text_size = 0x7f070065;

    public static int notification_big_circle_margin = 0x7f070066;

    public static int notification_content_margin_start = 0x7f070067;

    public static int notification_large_icon_height = 0x7f070068;

    public static int notification_large_icon_width = 0x7f070069;

    public static int notification_main_column_padding_top = 0x7f07006a;

    public static int notification_media_narrow_margin = 0x7f07006b;

    public static int notification_right_icon_size = 0x7f07006c;

    public static int notification_right_side_padding_top = 0x7f07006d;

    public static int notification_small_icon_background_padding = 0x7f07006e;

    public static int notification_small_icon_size_as_large = 0x7f07006f;

    public static int notification_subtext_size = 0x7f070070;

    public static int notification_top_pad = 0x7f070071;

    public static int notification_top_pad_large_text = 0x7f070072;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f08007a;

    public static int notification_bg = 0x7f08007b;

    public static int notification_bg_low = 0x7f08007c;

    public static int notification_bg_low_normal = 0x7f08007d;

    public static int notification_bg_low_pressed = 0x7f08007e;

    public static int notification_bg_normal = 0x7f08007f;

    public static int notification_bg_normal_pressed = 0x7f080080;

    public static int notification_icon_background = 0x7f080081;

    public static int notification_template_icon_bg = 0x7f080083;

    public static int notification_template_icon_low_bg = 0x7f080084;

    public static int notification_tile_bg = 0x7f080085;

    public static int notify_panel_notification_icon_bg = 0x7f080086;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f09002e;

    public static int action_divider = 0x7f090030;

    public static int action_image = 0x7f090031;

    public static int action_text = 0x7f090037;

    public static int actions = 0x7f090038;

    public static int async = 0x7f090040;

    public static int blocking = 0x7f090043;

    public static int chronometer = 0x7f090050;

    public static int forever = 0x7f090069;

    public static int icon = 0x7f09006f;

    public static int icon_group = 0x7f090070;

    public static int info = 0x7f090074;

    public static int italic = 0x7f090075;

    public static int line1 = 0x7f090078;

    public static int line3 = 0x7f090079;

    public static int normal = 0x7f090081;

    public static int notification_background = 0x7f090082;

    public static int notification_main_column = 0x7f090083;

    public static int notification_main_column_container = 0x7f090084;

    public static int right_icon = 0x7f09008d;

    public static int right_side = 0x7f09008e;

    public static int tag_transition_group = 0x7f0900b9;

    public static int tag_unhandled_key_event_manager = 0x7f0900ba;

    public static int tag_unhandled_key_listeners = 0x7f0900bb;

    public static int text = 0x7f0900bd;

    public static int text2 = 0x7f0900be;

    public static int time = 0x7f0900c2;

    public static int title = 0x7f0900c3;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0a0006;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 0x7f0c0025;

    public static int notification_action_tombstone = 0x7f0c0026;

    public static int notification_template_custom_big = 0x7f0c0027;

    public static int notification_template_icon_group = 0x7f0c0028;

    public static int notification_template_part_chronometer = 0x7f0c0029;

    public static int notification_template_part_time = 0x7f0c002a;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f0f004a;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1000f6;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1000f7;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1000f8;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1000f9;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1000fa;

    public static int Widget_Compat_NotificationActionContainer = 0x7f100169;

    public static int Widget_Compat_NotificationActionText = 0x7f10016a;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 0x00000003;

    public static int ColorStateListItem_android_alpha = 0x00000001;

    public static int ColorStateListItem_android_color = 0x00000000;

    public static int ColorStateListItem_android_lStar = 0x00000002;

    public static int ColorStateListItem_lStar = 0x00000004;

    public static int FontFamilyFont_android_font = 0x00000000;

    public static int FontFamilyFont_android_fontStyle = 0x00000002;

    public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;

    public static int FontFamilyFont_android_fontWeight = 0x00000001;

    public static int FontFamilyFont_android_ttcIndex = 0x00000003;

    public static int FontFamilyFont_font = 0x00000005;

    public static int FontFamilyFont_fontStyle = 0x00000006;

    public static int FontFamilyFont_fontVariationSettings = 0x00000007;

    public static int FontFamilyFont_fontWeight = 0x00000008;

    public static int FontFamilyFont_ttcIndex = 0x00000009;

    public static int FontFamily_fontProviderAuthority = 0x00000000;

    public static int FontFamily_fontProviderCerts = 0x00000001;

    public static int FontFamily_fontProviderFallbackQuery = 0x00000002;

    public static int FontFamily_fontProviderFetchStrategy = 0x00000003;

    public static int FontFamily_fontProviderFetchTimeout = 0x00000004;

    public static int FontFamily_fontProviderPackage = 0x00000005;

    public static int FontFamily_fontProviderQuery = 0x00000006;

    public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;

    public static int GradientColorItem_android_color = 0x00000000;

    public static int GradientColorItem_android_offset = 0x00000001;

    public static int GradientColor_android_centerColor = 0x00000007;

    public static int GradientColor_android_centerX = 0x00000003;

    public static int GradientColor_android_centerY = 0x00000004;

    public static int GradientColor_android_endColor = 0x00000001;

    public static int GradientColor_android_endX = 0x0000000a;

    public static int GradientColor_android_endY = 0x0000000b;

    public static int GradientColor_android_gradientRadius = 0x00000005;

    public static int GradientColor_android_startColor = 0x00000000;

    public static int GradientColor_android_startX = 0x00000008;

    public static int GradientColor_android_startY = 0x00000009;

    public static int GradientColor_android_tileMode = 0x00000006;

    public static int GradientColor_android_type = 0x00000002;

    public static int[] ColorStateListItem;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int[] GradientColor;

    public static int[] GradientColorItem;

    static {
      ColorStateListItem = new int[] {
        16843173, 16843551, 16844359, 2130968617,
        2130968740
      };
      FontFamily = new int[] {
        2130968711, 2130968712, 2130968713, 2130968714,
        2130968715, 2130968716, 2130968717, 2130968718
      };
      FontFamilyFont = new int[] {
        16844082, 16844083, 16844095, 16844143,
        16844144, 2130968709, 2130968719, 2130968720,
        2130968721, 2130968870
      };
      GradientColor = new int[] {
        16843165, 16843166, 16843169, 16843170,
        16843171, 16843172, 16843265, 16843275,
        16844048, 16844049, 16844050, 16844051
      };
      GradientColorItem = new int[] {
        16843173, 16844052
      };
    }

    private styleable() {}
  }
}
