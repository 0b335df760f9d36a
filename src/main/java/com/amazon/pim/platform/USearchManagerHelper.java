/*
 * Exposes USearchManager's result field keys through USearchManagerInterface, using a single
 * stateless instance.
 */
package com.amazon.pim.platform;

import com.amazon.kindle.search.USearchManager;
import com.amazon.pim.platform.api.USearchManagerInterface;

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
    // Returns "category"; each getter below returns the matching constant unchanged, for example
    // getTitle returns "text" and getDataId returns "did".
    return USearchManager.CATEGORY;
  }
  
  public String getDataId()
  {
    return USearchManager.DATA_ID;
  }
  
  public String getSubTitle1()
  {
    return USearchManager.SUBTITLE1;
  }
  
  public String getSubTitle2()
  {
    return USearchManager.SUBTITLE2;
  }
  
  public String getTitle()
  {
    return USearchManager.TITLE;
  }
}
