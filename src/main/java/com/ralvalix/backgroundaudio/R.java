package com.ralvalix.backgroundaudio;

public final class R
{
  public static final class string
  {
    public static final int app_name = 2131099681;
  }
  public static final class layout
  {
    public static final int customnotice = 2130903067;
  }
  public static final class id
  {
    public static final int notice = 2131427414;
    public static final int widget_album = 2131427416;
    public static final int widget_artist = 2131427418;
    public static final int widget_close = 2131427415;
    public static final int widget_next = 2131427421;
    public static final int widget_play = 2131427420;
    public static final int widget_prev = 2131427419;
    public static final int widget_title = 2131427417;
  }
  public static final class drawable
  {
    public static final int global_btn_close = 2130837615;
    public static final int global_btn_close_select = 2130837616;
    public static final int global_close = 2130837617;
    public static final int icon = 2130837618;
    public static final int widget_btn_next_normal = 2130837632;
    public static final int widget_btn_next_press = 2130837633;
    public static final int widget_btn_pause_normal = 2130837634;
    public static final int widget_btn_pause_press = 2130837635;
    public static final int widget_btn_play_normal = 2130837636;
    public static final int widget_btn_play_press = 2130837637;
    public static final int widget_btn_prev_normal = 2130837638;
    public static final int widget_btn_prev_press = 2130837639;
    public static final int widget_next = 2130837640;
    public static final int widget_pause = 2130837641;
    public static final int widget_play = 2130837642;
    public static final int widget_prev = 2130837643;
  }
}
