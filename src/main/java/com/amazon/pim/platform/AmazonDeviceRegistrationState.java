/*
 * The three results of the registration check, with UNKNOWN for unrecognized broadcasts.
 */
package com.amazon.pim.platform;

public enum AmazonDeviceRegistrationState
{
  UNKNOWN,
  REGISTERED,
  UNREGISTERED
}
