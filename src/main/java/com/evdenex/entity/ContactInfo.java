/*
 * Holds one contact for keypad search. Setting the name also computes its full pinyin, its pinyin
 * initials and a keypad digit string for each, so a typed digit sequence can be compared with
 * matchNum or matchNumHdr. transPinyin2Num and getMatchNumFormPinyin turn letters into digits.
 * matchedType records whether a search hit the name, the number or nothing.
 */
package com.evdenex.entity;

import android.graphics.Bitmap;

import com.evdenex.utils.ToPinYin;

public class ContactInfo {
	
	private Long id;
	
	private String name;
	
	private String pinyin;
	
	private String matchNum;
	
	private String pinyinHdr;
	
	private String matchNumHdr;
	
	private String phoneNum;
	
	private String photoid;
	
	private Bitmap photoimg;
	
	//0 - not matched, 1 - name, 2 - num
	private int matchedType;
	
	public static final int MATCHED_NONE = 0;
	public static final int MATCHED_NAME = 1;
	public static final int MATCHED_NUM = 2;

	@Override
	public String toString() {
		return "ContactInfo: id=" + id + " name=" + name + " phone=" + phoneNum
				+ "\n pyhdr=" + pinyinHdr + " py=" + pinyin + " matchHdr="
				+ matchNumHdr + "\n matchNum=" + matchNum + " photoId=" + photoid
				+ " matchType=" + matchedType;
	}
	
	/**
	 * Maps one lowercase letter to its telephone-keypad digit, with p to s on 7 and w to z on 9;
	 * any other character, including uppercase letters, digits and spaces, becomes '0'.
	 */
	private static char transPinyin2Num(char c) {
		char ch_num;

        switch (c) {
        case 'a':
        case 'b':
        case 'c':
    		ch_num = '2';
        	break;
        case 'd':
        case 'e':
        case 'f':
    		ch_num = '3';
        	break;
        case 'g':
        case 'h':
        case 'i':
    		ch_num = '4';
        	break;
        case 'j':
        case 'k':
        case 'l':
    		ch_num = '5';
        	break;
        case 'm':
        case 'n':
        case 'o':
    		ch_num = '6';
        	break;            	
        case 'p':
        case 'q':
        case 'r':
        case 's':
    		ch_num = '7';
        	break;
        case 't':
        case 'u':
        case 'v':
    		ch_num = '8';
        	break;
        case 'w':
        case 'x':
        case 'y':
        case 'z':
    		ch_num = '9';
        	break;
    	default:
    		ch_num = '0';
    		break;
        }
        return ch_num;
	}
	
	/**
	 * Converts every character to one keypad digit, so the result has the same length as the
	 * input; for example zhang gives 94264 (z→9, h→4, a→2, n→6, g→4). An empty string returns
	 * empty, and a null argument throws NullPointerException at isEmpty.
	 */
	public static String getMatchNumFormPinyin(String pinyin) {
		String matchNum = "";
		char ch_num;
		
		if (pinyin.isEmpty()) {
			return matchNum;
		}
		
		for (int i = 0; i < pinyin.length(); i++) {
			ch_num = transPinyin2Num(pinyin.charAt(i));
			matchNum += ch_num;
		}

		return matchNum;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	/**
	 * The four derived fields have no setters and are computed only here, so until setName is
	 * called their getters return null.
	 */
	public void setName(String name) {
		this.name = name;
		pinyinHdr = ToPinYin.getPinYinHeadChar(this.name);
		pinyin = ToPinYin.getPinYin(this.name);
		matchNumHdr = getMatchNumFormPinyin(pinyinHdr);
		matchNum = getMatchNumFormPinyin(pinyin);
	}
	public String getPinyin() {
		return pinyin;
	}
	public String getMatchNum() {
		return matchNum;
	}
	public String getPinyinHeader() {
		return pinyinHdr;
	}
	public String getMatchNumHdr() {
		return matchNumHdr;
	}
	
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
	public String getPhotoID() {
		return photoid;
	}
	public void setPhotoID(String photoID) {
		this.photoid = photoID;
	}
	
	public Bitmap getPhotoImage() {
		return photoimg;
	}
	public void setPhotoImage(Bitmap photo) {
		this.photoimg = photo;
	}
	
	public ContactInfo() {
		super();
		// New instances start unmatched, which is also the int default.
		matchedType = MATCHED_NONE;
	}
	
	public int getMatchedType() {
		return matchedType;
	}

	public void setMatchedType(int matchedType) {
		this.matchedType = matchedType;
	}
	
}
