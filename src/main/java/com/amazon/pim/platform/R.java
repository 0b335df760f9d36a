package com.amazon.pim.platform;

public final class R
{
  public static final class anim
  {
    public static final int delay_fade_anim = 2130968576;
  }
  
  public static final class drawable
  {
    public static final int ic_launcher = 2130837505;
  }
  
  public static final class id
  {
    public static final int apimageview = 2131099651;
    public static final int apparentlayout = 2131099649;
    public static final int approgressbar = 2131099652;
    public static final int apspinner_progressbar = 2131099648;
    public static final int apwebview = 2131099650;
    public static final int toggle_widget = 2131099653;
  }
  
  public static final class layout
  {
    public static final int apwebviewlayout = 2130903040;
    public static final int main = 2130903041;
    public static final int toggle_layout = 2130903042;
  }
  
  public static final class string
  {
    public static final int app_name = 2131230720;
  }
  
  public static final class style
  {
    public static final int BaseFont = 2131165185;
    public static final int BaseFont_Bold = 2131165187;
    public static final int BaseFont_Light = 2131165186;
    public static final int BaseTheme = 2131165188;
    public static final int BaseTheme_Light = 2131165189;
    public static final int DetailViewBodyText = 2131165203;
    public static final int DetailViewBodyText_Small = 2131165204;
    public static final int HoloTheme = 2131165190;
    public static final int LibraryHeader = 2131165199;
    public static final int LibraryStoreSwitch = 2131165205;
    public static final int ListHeaderBackground = 2131165206;
    public static final int ListItem = 2131165200;
    public static final int ListItem_Secondary = 2131165202;
    public static final int ListItem_Small = 2131165201;
    public static final int Widget = 2131165191;
    public static final int Widget_Button = 2131165192;
    public static final int Widget_Holo = 2131165193;
    public static final int Widget_Holo_Button = 2131165194;
    public static final int Widget_Holo_Button_Borderless = 2131165195;
    public static final int Widget_Holo_Button_Borderless_Bold = 2131165197;
    public static final int Widget_Holo_Button_Borderless_Light = 2131165196;
    public static final int Widget_ListView = 2131165198;
    public static final int fullscreen = 2131165184;
  }
  
  public static final class xml
  {
    public static final int sso_class_configuration = 2131034114;
  }
}
