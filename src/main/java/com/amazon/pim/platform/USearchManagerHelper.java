package com.amazon.pim.platform;

import com.amazon.pim.platform.api.USearchManagerInterface;

/**
 * Returns the same literals as the USearchManager key constants, so both must change together.
 */
public class USearchManagerHelper
  implements USearchManagerInterface
{
  private static final USearchManagerInterface sInstance = new USearchManagerHelper();
  
  public static final USearchManagerInterface getInstance()
  {
    return sInstance;
  }
  
  public String getCategory()
  {
    return "category";
  }
  
  public String getDataId()
  {
    return "did";
  }
  
  public String getSubTitle1()
  {
    return "stext";
  }
  
  public String getSubTitle2()
  {
    return "sstext";
  }
  
  public String getTitle()
  {
    return "text";
  }
}
