/*
 * Maps a broadcast intent's action to a registration state, using a stateless singleton created
 * when the class loads.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.content.Intent;

import com.amazon.pim.platform.api.AmazonDeviceRegistrationInterface;

public class AmazonDeviceRegistrationHelper
  implements AmazonDeviceRegistrationInterface
{
  private static final AmazonDeviceRegistrationInterface sInstance = new AmazonDeviceRegistrationHelper();
  
  public static final AmazonDeviceRegistrationInterface getInstance()
  {
    return sInstance;
  }
  
  public AmazonDeviceRegistrationState getRegistrationStatus(Context context, Intent intent)
  {
    // Any action other than the two handled below leaves the result at UNKNOWN.
    AmazonDeviceRegistrationState state = AmazonDeviceRegistrationState.UNKNOWN;
    // The intent itself must not be null. A null action is fine because equals is called on the
    // constant and simply returns false.
    String action = intent.getAction();
    if ("com.amazon.dcp.sso.action.account.added".equals(action)) {
      state = AmazonDeviceRegistrationState.REGISTERED;
    } else if ("com.amazon.dcp.sso.action.account.removed".equals(action)) {
      state = AmazonDeviceRegistrationState.UNREGISTERED;
    }
    return state;
  }
}
