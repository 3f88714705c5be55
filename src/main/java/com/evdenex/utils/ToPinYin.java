/*
 * Pinyin of a contact name for keypad search (ContactInfo): the full lower-case toneless pinyin
 * and its initials. Chinese characters become pinyin (the first reading of a character with
 * several); every other character is kept, lower-cased. A null name gives "".
 */
package com.evdenex.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class ToPinYin {

	/**
	 * "张三" gives "zhangsan", "Tom" gives "tom".
	 */
	public static String getPinYin(String src) {
		if (src == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			String py = toPinYin(src.charAt(i));
			if (py != null) {
				sb.append(py);
			} else {
				sb.append(Character.toLowerCase(src.charAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * "张三" gives "zs", "Tom" gives "tom".
	 */
	public static String getPinYinHeadChar(String src) {
		if (src == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			String py = toPinYin(src.charAt(i));
			if (py != null && py.length() > 0) {
				sb.append(py.charAt(0));
			} else {
				sb.append(Character.toLowerCase(src.charAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * The first pinyin reading of a Chinese character (ü written as v), or null for any other
	 * character.
	 */
	private static String toPinYin(char c) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			String[] pys = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pys != null && pys.length > 0) {
				return pys[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
