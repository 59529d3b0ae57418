package com.lanveza;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int mz_accent_red = 2131035033;
    public static int mz_accent_red_dim = 2131035034;
    public static int mz_background = 2131035035;
    public static int mz_divider = 2131035036;
    public static int mz_switch_thumb_off = 2131035037;
    public static int mz_switch_track_off = 2131035038;
    public static int mz_text_primary = 2131035039;
    public static int mz_text_secondary = 2131035040;
    public static int purple_200 = 2131035052;
    public static int purple_500 = 2131035053;
    public static int purple_700 = 2131035054;
    public static int teal_200 = 2131035067;
    public static int teal_700 = 2131035068;
    public static int white = 2131035071;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165332;
    public static int ic_launcher_foreground = 2131165333;
    public static int ic_launcher_monochrome = 2131165334;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int module_description = 2131689567;

    private string() {}
  }

  public static final class style {
    public static int Theme_LanveZa = 2131755659;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;
    public static int data_extraction_rules = 2131886081;

    private xml() {}
  }
}
