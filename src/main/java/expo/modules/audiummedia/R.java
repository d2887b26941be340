package expo.modules.audiummedia;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int lanrenor_widget_bottom_gradient = 2131230841;

    public static int lanrenor_widget_placeholder = 2131230842;

    public static int lanrenor_widget_preview = 2131230843;

    public static int lanrenor_widget_rounded = 2131230844;

    public static int cover = 2131230878;

    public static int fallback_artwork = 2131230884;

    public static int ic_like = 2131230902;

    public static int ic_like_full = 2131230903;

    public static int ic_loop = 2131230904;

    public static int ic_notification = 2131230913;

    public static int sponsor = 2131231088;
  }

  public static final class font {
    private font() {
    }

    public static int outfit_bold = 2131296256;

    public static int outfit_medium = 2131296257;

    public static int outfit_regular = 2131296258;

    public static int outfit_semibold = 2131296259;
  }

  public static final class id {
    private id() {
    }

    public static int lanrenor_background = 2131361898;

    public static int lanrenor_deal_button = 2131361899;

    public static int lanrenor_label = 2131361900;

    public static int lanrenor_offer = 2131361901;

    public static int lanrenor_sponsor = 2131361902;

    public static int lanrenor_sponsored = 2131361903;

    public static int playlist_sponsored = 2131362227;

    public static int song_title = 2131362296;

    public static int sponsor_name = 2131362303;

    public static int sponsored_label = 2131362304;

    public static int sponsored_label_container = 2131362305;

    public static int widget_background = 2131362404;

    public static int widget_bottom_gradient = 2131362405;

    public static int widget_text_container = 2131362406;
  }

  public static final class layout {
    private layout() {
    }

    public static int lanrenor_deal_notification = 2131558429;

    public static int lanrenor_deal_widget = 2131558430;
  }

  public static final class raw {
    private raw() {
    }

    public static int test = 2131820569;

    public static int test2 = 2131820570;
  }

  public static final class xml {
    private xml() {
    }

    public static int lanrenor_deal_widget_info = 2132082688;
  }
}
