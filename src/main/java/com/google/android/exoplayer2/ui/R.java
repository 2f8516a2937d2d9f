package com.google.android.exoplayer2.ui;

/** ExoPlayer UI's resources that its notification manager uses, with the ids pinned in public.xml. */
public final class R {

  private R() {}

  public static final class drawable {
    public static int exo_notification_fastforward = 0x7f08035e;
    public static int exo_notification_next = 0x7f08035f;
    public static int exo_notification_pause = 0x7f080360;
    public static int exo_notification_play = 0x7f080361;
    public static int exo_notification_previous = 0x7f080362;
    public static int exo_notification_rewind = 0x7f080363;
    public static int exo_notification_small_icon = 0x7f080364;
    public static int exo_notification_stop = 0x7f080365;

    private drawable() {}
  }

  public static final class string {
    public static int exo_controls_fastforward_description = 0x7f130203;
    public static int exo_controls_next_description = 0x7f130204;
    public static int exo_controls_pause_description = 0x7f130205;
    public static int exo_controls_play_description = 0x7f130206;
    public static int exo_controls_previous_description = 0x7f130207;
    public static int exo_controls_rewind_description = 0x7f130208;
    public static int exo_controls_stop_description = 0x7f130209;

    private string() {}
  }
}
