/*
 * Builds an Android Bundle holding one string key-value pair.
 */
package com.amazon.dp.contacts.utils;

import android.os.Bundle;

public class BundleUtils
{
  public static Bundle createBundleForPair(String key, String value)
  {
    // Sized for the single entry stored below.
    Bundle bundle = new Bundle(1);
    bundle.putString(key, value);
    return bundle;
  }
}
