/*
 * Supplies the account type string through a single, eagerly created instance that getInstance
 * returns on every call.
 */
package com.amazon.pim.platform;

import com.amazon.pim.platform.api.AccountConstantsInterface;

public class AccountConstantsHelper
  implements AccountConstantsInterface
{
  private static final AccountConstantsInterface sInstance = new AccountConstantsHelper();
  
  public static final AccountConstantsInterface getInstance()
  {
    return sInstance;
  }
  
  public String getAmazonAccountType()
  {
    // A fixed value, so callers comparing account types depend on this exact string.
    return "com.amazon.account";
  }
}
