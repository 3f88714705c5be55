/*
 * Turns a string into the hex text of its character codes, two upper-case hex digits per
 * character, for NmblueService.crc16, which reads the result back in pairs.
 */
package com.evdenex.utils;

public class StringToAscii {

	/**
	 * "%0A" gives "253041". Each character is written as its code in two hex digits, so only
	 * codes up to 0xFF keep the pairs aligned.
	 */
	public static String parseAscii(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			sb.append(String.format("%02X", (int) str.charAt(i)));
		}
		return sb.toString();
	}
}
