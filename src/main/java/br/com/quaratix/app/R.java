package br.com.quaratix.app;

public final class R {

  public static final class color {
    public static final int natal_icon_background = 0x7f010000;
  }

  public static final class drawable {
    public static final int launch_scene = 0x7f020000;
    public static final int natal_icon_foreground = 0x7f020001;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
  }

  public static final class style {
    public static final int NexusTheme = 0x7f040000;
  }

  public static final class xml {
    public static final int network_security_config = 0x7f050000;
  }
}
