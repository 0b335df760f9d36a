/*
 * The three parental control results, with UNKNOWN when a broadcast says nothing about the state.
 */
package com.amazon.pim.platform;

public enum AppParentalControlState
{
  UNKNOWN,
  BLOCKED,
  UNBLOCKED
}
