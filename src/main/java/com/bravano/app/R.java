package com.bravano.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int brand_logo = 2130968577;

    public static int cat_apotek = 2130968578;

    public static int cat_bangunan = 2130968579;

    public static int cat_belanja = 2130968580;

    public static int cat_bengkel = 2130968581;

    public static int cat_event = 2130968582;

    public static int cat_ibadah = 2130968583;

    public static int cat_jasa = 2130968584;

    public static int cat_kantor = 2130968585;

    public static int cat_klinik = 2130968586;

    public static int cat_kost = 2130968587;

    public static int cat_kuliner = 2130968588;

    public static int cat_laundry = 2130968589;

    public static int cat_pariwisata = 2130968590;

    public static int cat_penginapan = 2130968591;

    public static int cat_penting = 2130968592;

    public static int cat_sekolah = 2130968593;

    public static int cat_sembako = 2130968594;

    public static int cat_umkm = 2130968595;

    public static int google_g = 2130968596;

    public static int launcher_foreground = 2130968603;
  }

  public static final class font {
    private font() {}

    public static int poppins_bold = 2131034112;

    public static int poppins_regular = 2131034113;

    public static int poppins_semibold = 2131034114;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131427328;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131558400;
  }
}
