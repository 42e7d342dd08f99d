package app.tellerel.ime;

public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131034118;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_foreground = 2131296257;
    public static int ic_launcher_round = 2131296258;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361793;
    public static int ime_label = 2131361806;

    private string() {}
  }

  public static final class xml {
    public static int cloud_network_security = 2131558400;
    public static int file_paths = 2131558401;
    public static int method = 2131558402;

    private xml() {}
  }
}
