package ru.bribevia.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f040006;

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class color {
    public static int paper = 0x7f020006;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }

  public static final class string {
    public static int action_cancel = 0x7f0b0000;

    public static int action_done = 0x7f0b0001;

    public static int action_send_suggestion = 0x7f0b0002;

    public static int community_signin_body = 0x7f0b0003;

    public static int community_signin_confirm = 0x7f0b0004;

    public static int community_signin_title = 0x7f0b0005;

    public static int community_suggest_title = 0x7f0b0006;

    public static int cty_suggest_ask = 0x7f0b0007;

    public static int cty_suggest_no = 0x7f0b0008;

    public static int f_top_hint = 0x7f0b0009;

    public static int kind_cities = 0x7f0b000a;

    public static int kind_places = 0x7f0b000b;

    public static int kind_regions = 0x7f0b000c;

    public static int search_cities = 0x7f0b000d;

    public static int search_places = 0x7f0b000e;

    public static int search_regions = 0x7f0b000f;

    public static int suggest_add_photo = 0x7f0b0010;

    public static int suggest_anonymous = 0x7f0b0011;

    public static int suggest_describe_price = 0x7f0b0012;

    public static int suggest_me_move = 0x7f0b0013;

    public static int suggest_name_label = 0x7f0b0014;

    public static int suggest_photo_attached = 0x7f0b0015;

    public static int suggest_photo_consent = 0x7f0b0016;

    public static int suggest_region_country = 0x7f0b0017;

    public static int suggest_region_prompt = 0x7f0b0018;

    public static int suggest_required_missing = 0x7f0b0019;

    public static int suggest_sent = 0x7f0b001a;

    public static int suggest_title_label = 0x7f0b001b;

    public static int suggest_what_counter = 0x7f0b001c;

    private string() {}
  }
}
