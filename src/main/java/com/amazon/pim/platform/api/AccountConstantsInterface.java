package com.amazon.pim.platform.api;

/**
 * Defines the generic account constants interface
 */
public interface AccountConstantsInterface {
	/** Constant for unknown account */
	public static final long NO_ACCOUNT = -1;
	
	/**
	 * Gets the account type for an Amazon account
	 * 
	 * @return The account type for an Amazon account 
	 */
	public String getAmazonAccountType();
}
