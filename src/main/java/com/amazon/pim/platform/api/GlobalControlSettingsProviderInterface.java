/*
 * Declares parental-control state lookups that take a Context on every call, one overload also
 * taking an Intent, plus an Intent for the settings screen.
 */
package com.amazon.pim.platform.api;

import android.content.Context;
import android.content.Intent;

import com.amazon.pim.platform.AppParentalControlState;

public interface GlobalControlSettingsProviderInterface {
    AppParentalControlState getParentalControlState(Context context);
    AppParentalControlState getParentalControlState(Context context, Intent intent);
    Intent getParentalControlsSettingsIntent();
}
