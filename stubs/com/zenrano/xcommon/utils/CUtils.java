// Stand-in for the maker's common library: error messages go to standard error, as an agent may run with no display.
package com.zenrano.xcommon.utils;

import java.awt.Component;

public class CUtils {
	
	public static void showErrorMessage(Component parent, String title, String message, String hint, int type) {
		System.err.println(title + ": " + message + " (" + hint + ")");
	}
}
