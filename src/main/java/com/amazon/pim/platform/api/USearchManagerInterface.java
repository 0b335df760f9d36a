package com.amazon.pim.platform.api;

/**
 * Wrapper for exposing Amazon-specific APIs from the userSearchManager class
 */
public interface USearchManagerInterface {
	
	/**
	 * The title (main) data.
	 */
	public String getTitle();
	
	/**
	 * The second data field.
	 */
	public String getSubTitle1();
	
	/**
	 * The third data field.
	 */
	public String getSubTitle2();
	/**
	 * The ID by which an extension can retrieve the full data.
	 */
	public String getDataId();
	
	/**
	 * The category of the data. This field is optional; its value has no
	 * meaning for the global search framework.
	 */
	public String getCategory();
}
