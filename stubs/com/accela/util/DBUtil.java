// Stand-in for Accela Automation's com.accela.util.DBUtil, as the scripts on an Accela server see it.
package com.accela.util;

public class DBUtil {

	public static String getDatabaseType() {
		return "RHINO";
	}
}
