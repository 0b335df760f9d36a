/*
 * Works out whether messaging content is allowed under parental controls, either by querying the
 * settings provider directly or by reading a parental control broadcast. The provider path checks
 * whether a PIN is on and then reads the "content.messaging" permission. The broadcast path
 * handles two actions and returns UNKNOWN for anything else. A third method builds the intent that
 * asks the parental controls app to check access.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.GlobalControlSettingsProvider;

import com.amazon.pim.platform.api.GlobalControlSettingsProviderInterface;

public class GlobalControlSettingsProviderHelper
  implements GlobalControlSettingsProviderInterface
{
  private static final GlobalControlSettingsProviderInterface sInstance = new GlobalControlSettingsProviderHelper();
  
  public static final GlobalControlSettingsProviderInterface getInstance()
  {
    return sInstance;
  }
  
  public AppParentalControlState getParentalControlState(Context context)
  {
    GlobalControlSettingsProvider settingsProvider = new GlobalControlSettingsProvider(context);
    // UNKNOWN is only an initial value here; both branches below replace it, so this overload
    // returns only BLOCKED or UNBLOCKED.
    AppParentalControlState state = AppParentalControlState.UNKNOWN;
    if (settingsProvider.isPINOn())
    {
      if (settingsProvider.getPermissionValue("content.messaging")) {
        state = AppParentalControlState.UNBLOCKED;
      } else {
        state = AppParentalControlState.BLOCKED;
      }
    }
    else
    {
      // With no PIN set, nothing is restricted, whatever the permission value.
      state = AppParentalControlState.UNBLOCKED;
    }
    return state;
  }
  
  public AppParentalControlState getParentalControlState(Context context, Intent intent)
  {
    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    if ("com.lab126.settings.PARENTAL_CONTROLS_ENABLED".equals(action))
    {
      // Bundle.getBoolean returns false for a missing key, so a broadcast without this extra is
      // treated as controls disabled and returns UNBLOCKED.
      if (!extras.getBoolean("com.lab126.settings.PERMISSION_VALUE")) {
        return AppParentalControlState.UNBLOCKED;
      }
      // Controls were reported as enabled, so the live provider state decides, with the same
      // PIN-then-permission rule as the one-argument overload.
      GlobalControlSettingsProvider settingsProvider = new GlobalControlSettingsProvider(context);
      if (settingsProvider.isPINOn())
      {
        boolean permissionValue = settingsProvider.getPermissionValue("content.messaging");
        if (permissionValue) {
          return AppParentalControlState.UNBLOCKED;
        }
        return AppParentalControlState.BLOCKED;
      }
      return AppParentalControlState.UNBLOCKED;
    }
    if ("com.lab126.settings.PARENTAL_CONTROLS_SETTINGS_CHANGED".equals(action))
    {
      String permissionName = extras.getString("com.lab126.settings.PERMISSION_NAME");
      // Changes to any other permission name fall through to UNKNOWN, so callers should keep their
      // previous state in that case.
      if ("content.messaging".equals(permissionName))
      {
        boolean permissionValue = extras.getBoolean("com.lab126.settings.PERMISSION_VALUE");
        if (permissionValue) {
          return AppParentalControlState.UNBLOCKED;
        }
        return AppParentalControlState.BLOCKED;
      }
    }
    return AppParentalControlState.UNKNOWN;
  }
  
  public Intent getParentalControlsSettingsIntent()
  {
    // The intent is limited to the parental controls package and asks about the library permission
    // for "content.messaging".
    Intent intent = new Intent("com.lab126.settings.CHECK_ACCESS");
    intent.putExtra("com.lab126.settings.PERMISSION_NAME", "protect.settings.content_libraries");
    intent.putExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME", "content.messaging");
    intent.setPackage("com.lab126.parentalcontrols");
    return intent;
  }
}
