/*
 * Reports a fixed target, the package-private constant sdk_type, through getTarget.
 */
package com.ralnevan.android.utils;

public class UserAgentConfig {

		static final String sdk_type = "unity";
		public String getTarget(){
			return sdk_type;
		}
}
