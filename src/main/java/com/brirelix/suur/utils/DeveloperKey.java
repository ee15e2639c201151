package com.brirelix.suur.utils;

public class DeveloperKey 
{
	/**
	 * Enter your developer key here in order to be able to test the application.
	 */
	public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
}
