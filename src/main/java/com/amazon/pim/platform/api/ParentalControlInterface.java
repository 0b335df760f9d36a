/*
 * Offers the same parental-control lookups as GlobalControlSettingsProviderInterface, but no
 * method here takes a Context argument.
 */
package com.amazon.pim.platform.api;

import android.content.Intent;

import com.amazon.pim.platform.AppParentalControlState;

public interface ParentalControlInterface {
    AppParentalControlState getParentalControlState();
    AppParentalControlState getParentalControlState(Intent intent);
    Intent getParentalControlsSettingsIntent();
}
