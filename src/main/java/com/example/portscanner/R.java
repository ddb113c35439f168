package com.example.portscanner;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int background = 2131034142;

    public static int black = 2131034147;

    public static int ic_launcher_background = 2131034210;

    public static int kama_labs_background = 2131034211;

    public static int primary = 2131034865;

    public static int primary_dark = 2131034866;

    public static int white = 2131034889;

    private color() {}

  }

  public static final class drawable {
    public static int ic_browser = 2131165319;

    public static int ic_computer = 2131165328;

    public static int ic_kama_labs_logo = 2131165329;

    public static int ic_launcher_foreground = 2131165331;

    public static int ic_nixie_clock = 2131165339;

    public static int ic_nixie_tube = 2131165340;

    private drawable() {}

  }

  public static final class id {
    public static int descriptionTextView = 2131230864;

    public static int deviceIcon = 2131230870;

    public static int devicesRecyclerView = 2131230871;

    public static int ipAddressText = 2131230949;

    public static int mdnsScanButton = 2131230990;

    public static int openBrowserButton = 2131231046;

    public static int progressBar = 2131231079;

    public static int progressText = 2131231080;

    public static int responseTimeText = 2131231087;

    public static int statusTextView = 2131231151;

    private id() {}

  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int item_device = 2131427375;

    private layout() {}

  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}

  }

  public static final class string {
    public static int app_description = 2131689500;

    public static int app_name = 2131689501;

    public static int app_title = 2131689502;

    public static int device_icon = 2131689521;

    public static int ip_address_label = 2131689529;

    public static int mdns_devices_found = 2131689569;

    public static int mdns_scan_button = 2131689570;

    public static int no_mdns_devices_found = 2131689633;

    public static int open_browser = 2131689634;

    public static int port_80_open = 2131689640;

    public static int status_completed = 2131689648;

    public static int status_ready = 2131689649;

    public static int status_scanning = 2131689650;

    public static int stop_button = 2131689651;

    private string() {}

  }

  public static final class style {
    public static int Theme_PortScanner = 2131755633;

    private style() {}

  }
}
