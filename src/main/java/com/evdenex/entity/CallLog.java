/*
 * Plain data holder for one call-log entry: identifiers, contact name and number, call time,
 * duration and type, the number's location text and a name looked up from the number. Callers fill
 * it through the setters and read it back through the getters, and no field is checked or derived
 * from another. The static string constants spell out field names for use as keys. Three parallel
 * static arrays turn a call-type index into a Chinese label, an English label or a drawable
 * resource id for display.
 */
package com.evdenex.entity;

import com.evdenex.bpphone.R;

public class CallLog {
	
	/**
	 * 主键Id
	 */
	private long logId;
	
	/***
	 * 电话Id
	 */
	private long id;
	
	/***
	 * 头像Id
	 */
	private long photoId;
	
	/***
	 * 姓名
	 */
	private String name;
	
	/***
	 * 号码
	 */
	private String number;
	
	/***
	 * 时长
	 */
	private long duration;

	/***
	 * 号码类型
	 */
	private int numberType;

	/***
	 * 时间
	 */
	private long date;
	
	/***
	 * 电话类型
	 */
	private int type;
	
	/**
	 * 号码所属地
	 */
	private String phoneRes;
	
	/**
	 * 姓名，根据号码查询的姓名
	 */
	private String cachedName;
	
	/**
	 * Key strings that spell the field names; ID uses the field name logId, not id.
	 */
	public static final String ID = "logId";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String PHOTOID = "photoId";
	public static final String DURATION = "duration";
	public static final String NUMBERTYPE = "numberType";
	public static final String TYPE = "type";
	public static final String PHONERES = "phoneRes";
	public static final String DATA = "data";
	
	public long getLogId() {
		return logId;
	}
	public void setLogId(long logId) {
		this.logId = logId;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public long getPhotoId() {
		return photoId;
	}
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public int getNumberType() {
		return numberType;
	}
	public void setNumberType(int numberType) {
		this.numberType = numberType;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getPhoneRes() {
		return phoneRes;
	}
	public void setPhoneRes(String phoneRes) {
		this.phoneRes = phoneRes;
	}
	
	public String getCachedName() {
		return cachedName;
	}
	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}
	
	/**
	 * 通话记录类型：接听
	 */
    public static final int CALL_TYPE_INCOMING = 1;
    /**
     * 通话记录类型：拨出
     */
    public static final int CALL_TYPE_OUTGOING = 2;
    /**
     * 通话记录类型：未接
     */
    public static final int CALL_TYPE_MISSED = 3;
	/**
	 * Labels indexed by call type. Index 0 is the fallback for an unknown type, and indexes 1 to 3
	 * line up with CALL_TYPE_INCOMING, CALL_TYPE_OUTGOING and CALL_TYPE_MISSED, so type 2 reads
	 * the same slot as CALL_TYPES_EN[2], "Mobile phone call out". Any index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static String[] CALL_TYPES = { "未知", "手机呼入", "手机呼出", "手机未接", "固话呼入", 
							"固话呼出", "固话未接" };
	/**
	 * English labels in the same order as CALL_TYPES; since one index reads both arrays, they must
	 * keep the same length and order.
	 */
	public final static String[] CALL_TYPES_EN = { "Unknown", "Mobile phone call in", "Mobile phone call out", "Mobile phone missed", 
		"Telephone call in", "Telephone call out", "Telephone missed" };

	/**
	 * Drawable resource ids in the same order as the label arrays, so one type index picks both
	 * the text and the icon; index 0 reuses the launcher icon for the unknown type.
	 */
	public final static int[] CALL_TYPE = { R.drawable.ic_launcher,
			R.drawable.call_incoming, R.drawable.call_outgoing,
			R.drawable.call_missed, R.drawable.sym_call_incoming,
			R.drawable.sym_call_outgoing, R.drawable.sym_call_missed };
	@Override
	public String toString() {
		// Prints every field, cachedName included, for debug output.
		return "CallLog [logId=" + logId + ", id=" + id + ", name=" + name
				+ ", number=" + number + ", photoId=" + photoId + ", date="
				+ date + ", duration=" + duration + ", numberType="
				+ numberType + ", type=" + type + ", phoneRes=" + phoneRes
				+ ", cachedName=" + cachedName + "]";
	}
}
