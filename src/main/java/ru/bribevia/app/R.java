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
}
