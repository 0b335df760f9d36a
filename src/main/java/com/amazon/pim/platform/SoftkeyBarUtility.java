/*
 * Rebuilds the softkey bar for the caller's context. Each method gets the SoftkeyBarManager from
 * the system service, clears the bar, adds a fixed set of key codes and then calls update. Several
 * methods produce the same bar: setBackOnly and setNoSearch add only 1000, and setDefault and
 * setNoMenu add 1000 and 1016.
 */
package com.amazon.pim.platform;

import android.content.Context;

import com.amazon.android.softkey.SoftkeyBar;
import com.amazon.android.softkey.SoftkeyBarManager;
import com.amazon.pim.platform.api.SoftkeyBarInterface;

public class SoftkeyBarUtility
  implements SoftkeyBarInterface
{
  private static final SoftkeyBarInterface sInstance = new SoftkeyBarUtility();
  
  public static final SoftkeyBarInterface getInstance()
  {
    return sInstance;
  }
  
  public void removeAll(Context context)
  {
    // The cast assumes the context returns a SoftkeyBarManager for this service name; any other
    // result throws ClassCastException.
    SoftkeyBarManager barManager = (SoftkeyBarManager)context.getSystemService(CONTEXT_SOFTKEY_SERVICE);
    SoftkeyBar softkeyBar = barManager.getSoftkeyBar();
    softkeyBar.removeAll();
    // update is called only after the bar has been fully rebuilt.
    barManager.update();
  }
  
  public void setBackOnly(Context context)
  {
    SoftkeyBarManager barManager = (SoftkeyBarManager)context.getSystemService(CONTEXT_SOFTKEY_SERVICE);
    SoftkeyBar softkeyBar = barManager.getSoftkeyBar();
    // Clearing first means repeated calls do not add the same keys twice.
    softkeyBar.removeAll();
    softkeyBar.addSoftkey(1000);
    barManager.update();
  }
  
  public void setDefault(Context context)
  {
    SoftkeyBarManager barManager = (SoftkeyBarManager)context.getSystemService(CONTEXT_SOFTKEY_SERVICE);
    SoftkeyBar softkeyBar = barManager.getSoftkeyBar();
    softkeyBar.removeAll();
    softkeyBar.addSoftkey(1000);
    softkeyBar.addSoftkey(1016);
    barManager.update();
  }
  
  public void setNoMenu(Context context)
  {
    SoftkeyBarManager barManager = (SoftkeyBarManager)context.getSystemService(CONTEXT_SOFTKEY_SERVICE);
    SoftkeyBar softkeyBar = barManager.getSoftkeyBar();
    softkeyBar.removeAll();
    softkeyBar.addSoftkey(1000);
    softkeyBar.addSoftkey(1016);
    barManager.update();
  }
  
  public void setNoSearch(Context context)
  {
    SoftkeyBarManager barManager = (SoftkeyBarManager)context.getSystemService(CONTEXT_SOFTKEY_SERVICE);
    SoftkeyBar softkeyBar = barManager.getSoftkeyBar();
    softkeyBar.removeAll();
    softkeyBar.addSoftkey(1000);
    barManager.update();
  }
}
