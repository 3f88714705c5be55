/*
 * Packs a dial string into the box's number format: a hex string with two digits to a byte, the
 * first digit of each pair in the low nibble. 0 is sent as A, * as B, # as C and ',' (pause) as
 * E; an odd length is padded with 0 in the last high nibble. NmblueService reads numbers from the
 * box back the same way (CheckCallIdData, GetCallLogAndInsert).
 */
package com.evdenex.bpphone;

public class BCDDecode {

	/**
	 * "12345" gives "214305"; "0*#," gives "BAEC". Characters other than 0, *, # and ',' are
	 * copied as they are.
	 */
	public static String str2Bcdstr(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i += 2) {
			char low = toBcdChar(str.charAt(i));
			char high = '0';
			if (i + 1 < str.length()) {
				high = toBcdChar(str.charAt(i + 1));
			}
			sb.append(high);
			sb.append(low);
		}
		return sb.toString();
	}

	private static char toBcdChar(char c) {
		switch (c) {
		case '0':
			return 'A';
		case '*':
			return 'B';
		case '#':
			return 'C';
		case ',':
			return 'E';
		default:
			return c;
		}
	}
}
