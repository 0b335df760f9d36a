/*
 * Declares calls that change the soft key bar for a given Context, plus a string constant with the
 * value softkeybar.
 */
package com.amazon.pim.platform.api;

import android.content.Context;

public interface SoftkeyBarInterface {
	
    public static final String CONTEXT_SOFTKEY_SERVICE = "softkeybar";
    
    public void setNoMenu(Context context);
    public void setNoSearch(Context context);
    public void setBackOnly(Context context);
    public void removeAll(Context context);
    public void setDefault(Context context);
}
