/*
 * Constant strings naming the help-needed answer and its two values.
 */
package com.ixmeno.lib.utils;

public class StatParams {
	public static final String HELPER_ASK_HELP_NEEDED = "HelpNeededAnswer";
	public static final String HELPER_ASK_HELP_NEEDED_YES = "yes";	
	public static final String HELPER_ASK_HELP_NEEDED_NO = "no";	

}
