/*
 * Process-wide static settings; databaseFilename must be set before any Dbconn is constructed.
 */
package com.calmelin.testing.utils;

public class GlobalVariable {
	public static String databaseFilename;
	public static String SERVERURL="";
	public static String currentGesturePassFlag="";
	
	
	public static String  mGesturePassFlag="Success";
}
