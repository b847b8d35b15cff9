package work.aasc.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060048;

    public static int widget_background = 0x7f06006d;

    public static int widget_muted = 0x7f06006e;

    public static int widget_text = 0x7f06006f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080077;

    public static int ic_launcher_foreground = 0x7f080078;

    public static int splash = 0x7f080087;

    public static int widget_background = 0x7f08008b;

    private drawable() {}
  }

  public static final class id {
    public static int widget_headline = 0x7f0900d4;

    public static int widget_root = 0x7f0900d5;

    public static int widget_top = 0x7f0900d6;

    public static int widget_updated = 0x7f0900d7;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int widget_aasc = 0x7f0c0030;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int package_name = 0x7f0f0048;

    public static int title_activity_main = 0x7f0f004b;

    public static int widget_description = 0x7f0f004c;

    public static int widget_empty = 0x7f0f004d;

    public static int widget_updated = 0x7f0f004e;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f100005;

    public static int AppTheme_NoActionBar = 0x7f100006;

    public static int AppTheme_NoActionBarLaunch = 0x7f100007;

    private style() {}
  }

  public static final class xml {
    public static int aasc_widget_info = 0x7f120000;

    public static int backup_rules = 0x7f120001;

    public static int config = 0x7f120002;

    public static int data_extraction_rules = 0x7f120003;

    public static int file_paths = 0x7f120004;

    public static int network_security_config = 0x7f120006;

    private xml() {}
  }
}
