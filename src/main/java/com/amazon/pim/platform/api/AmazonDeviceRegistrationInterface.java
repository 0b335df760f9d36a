/*
 * Declares one lookup that derives an AmazonDeviceRegistrationState from a Context and an Intent,
 * leaving how to implementations.
 */
package com.amazon.pim.platform.api;

import android.content.Context;
import android.content.Intent;

import com.amazon.pim.platform.AmazonDeviceRegistrationState;

public interface AmazonDeviceRegistrationInterface {
    AmazonDeviceRegistrationState getRegistrationStatus(Context context, Intent intent);
}
