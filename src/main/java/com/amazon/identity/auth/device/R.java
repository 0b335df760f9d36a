package com.amazon.identity.auth.device;

public final class R
{
  public static final class anim
  {
    public static final int delay_fade_anim = 2130968576;
  }
  
  public static final class id
  {
    public static final int apimageview = 2131099651;
    public static final int apparentlayout = 2131099649;
    public static final int approgressbar = 2131099652;
    public static final int apspinner_progressbar = 2131099648;
    public static final int apwebview = 2131099650;
  }
  
  public static final class layout
  {
    public static final int apwebviewlayout = 2130903040;
  }
  
  public static final class style
  {
    public static final int fullscreen = 2131165184;
  }
  
  public static final class xml
  {
    public static final int sso_class_configuration = 2131034114;
  }
}
