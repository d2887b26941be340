package com.lanrenor.music;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 2131099702;

    public static int iconBackground = 2131099762;

    public static int splashscreen_background = 2131100605;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int assets_images_bg = 2131230839;

    public static int assets_images_welcomebg = 2131230840;

    public static int ic_launcher_background = 2131230901;

    public static int node_modules_exporouter_assets_arrow_down = 2131231054;

    public static int node_modules_exporouter_assets_arrow_right = 2131231055;

    public static int node_modules_exporouter_assets_checkmark = 2131231056;

    public static int node_modules_exporouter_assets_error = 2131231057;

    public static int node_modules_exporouter_assets_file = 2131231058;

    public static int node_modules_exporouter_assets_forward = 2131231059;

    public static int node_modules_exporouter_assets_pkg = 2131231060;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231061;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231062;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231063;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231064;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231065;

    public static int node_modules_exporouter_assets_sitemap = 2131231066;

    public static int node_modules_exporouter_assets_unmatched = 2131231067;

    public static int rn_edit_text_material = 2131231085;

    public static int splashscreen_logo = 2131231087;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_background = 2131689473;

    public static int ic_launcher_foreground = 2131689474;

    public static int ic_launcher_monochrome = 2131689475;

    public static int ic_launcher_round = 2131689476;
  }

  public static final class raw {
    private raw() {
    }

    public static int assets_fonts_outfitbold = 2131820544;

    public static int assets_fonts_outfitmedium = 2131820545;

    public static int assets_fonts_outfitregular = 2131820546;

    public static int assets_fonts_outfitsemibold = 2131820547;

    public static int keep = 2131820548;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820549;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820552;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820553;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820554;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820555;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820556;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820557;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820558;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820559;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820560;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820561;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820562;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820563;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820564;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820565;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820566;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820567;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820568;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131886111;

    public static int expo_splash_screen_resize_mode = 2131886222;

    public static int expo_system_ui_user_interface_style = 2131886223;

    public static int react_native_dev_server_ip = 2131886447;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952234;
  }
}
