/*
 * Trims the final hyphen-delimited suffix from a name, keeping the part before it.
 */
package com.zentatia.vpai.util;

public class OSSManager {
	public static String stripNameRootRand(String name) {
		int index = name.lastIndexOf('-');
		
		// "abc-123" becomes "abc"; a name with no hyphen, or whose only hyphen comes first, is
		// returned unchanged.
		return index > 0 ? name.substring(0, index) : name;
	}
}
