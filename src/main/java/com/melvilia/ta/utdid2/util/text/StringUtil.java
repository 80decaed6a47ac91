/*
 * Null-or-empty string check, with no trimming of whitespace.
 */
package com.melvilia.ta.utdid2.util.text;

public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
