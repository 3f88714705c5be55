/*
 * Plain data holder for one speed-dial key of the box: its title (M1 to M12), the contact name
 * and the number stored under it. Callers fill it through the setters and read it back through
 * the getters.
 */
package com.evdenex.entity;

public class ShortcutKey {

	/**
	 * 快捷键标题，M1-M12
	 */
	private String title;

	/**
	 * 联系人姓名
	 */
	private String name;

	/**
	 * 号码
	 */
	private String number;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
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
}
