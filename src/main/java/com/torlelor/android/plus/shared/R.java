package com.torlelor.android.plus.shared;

public final class R {

  private R() {}

  public static final class color {

    public static int colorControlActivated = 2131099736;

    public static int colorSwitchThumbNormal = 2131099737;

    private color() {}
  }

  public static final class drawable {

    public static int bloomberg = 2131230847;

    public static int bloomberg_grey = 2131230848;

    public static int ic_boston_radio = 2131231066;

    public static int ic_dc_radio = 2131231076;

    public static int ic_favorite_checked = 2131231079;

    public static int ic_favorite_unchecked = 2131231080;

    public static int ic_none_radio = 2131231258;

    public static int ic_ny_radio = 2131231259;

    public static int icon_44_forward = 2131231276;

    public static int icon_44_rewind = 2131231277;

    public static int icon_44_speed_08 = 2131231278;

    public static int icon_44_speed_10 = 2131231279;

    public static int icon_44_speed_11 = 2131231280;

    public static int icon_44_speed_15 = 2131231281;

    public static int icon_44_speed_17 = 2131231282;

    public static int icon_44_speed_20 = 2131231283;

    public static int news_art = 2131231460;

    public static int news_icon = 2131231461;

    public static int node_modules_reactnavigation_stack_src_views_assets_backicon = 2131231500;

    public static int node_modules_reactnavigation_stack_src_views_assets_backiconmask = 2131231501;

    public static int pause = 2131231517;

    public static int podcast_art = 2131231521;

    public static int podcast_icon = 2131231522;

    public static int radio_art = 2131231565;

    public static int radio_icon = 2131231566;

    public static int skip_next = 2131231575;

    public static int skip_previous = 2131231576;

    public static int splash_logo = 2131231577;

    public static int src_screens_businessweek_assets_businessweekarchiveplaceholder = 2131231580;

    public static int stop = 2131231581;

    private drawable() {}
  }

  public static final class string {

    public static int add_fav_text = 2131951643;

    public static int error_subtitle = 2131951824;

    public static int favorite_list_error = 2131951893;

    public static int forward_text = 2131951896;

    public static int network_error = 2131952052;

    public static int notification_channel = 2131952054;

    public static int notification_channel_description = 2131952055;

    public static int play_speed_notification_text = 2131952074;

    public static int play_speed_text1 = 2131952075;

    public static int play_speed_text11 = 2131952076;

    public static int play_speed_text15 = 2131952077;

    public static int play_speed_text17 = 2131952078;

    public static int play_speed_text2 = 2131952079;

    public static int play_speed_text8 = 2131952080;

    public static int play_text_stop = 2131952081;

    public static int provider_authority = 2131952086;

    public static int recent_played_list_error = 2131952089;

    public static int remove_fav_text = 2131952091;

    public static int retry_list_error = 2131952092;

    public static int retry_program_error = 2131952093;

    public static int retry_radio_error = 2131952094;

    public static int rewind_text = 2131952095;

    public static int skip_next_text = 2131952114;

    public static int skip_prev_text = 2131952115;

    public static int skip_stop_text = 2131952116;

    public static int tab_news = 2131952128;

    public static int tab_podcasts = 2131952129;

    public static int tab_radio = 2131952130;

    private string() {}
  }
}
