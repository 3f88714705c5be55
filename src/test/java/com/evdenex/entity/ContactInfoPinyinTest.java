/*
 * Checks that ContactInfo turns a name into the keypad digits of its pinyin and of its initials,
 * and turns null into empty strings.
 */
package com.evdenex.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoPinyinTest {
	@Test
	public void nameGivesKeypadDigitsOfItsPinyinAndInitials() {
		ContactInfo c = new ContactInfo();
		c.setName("张三");
		// "zhang san" keys to 94264 726, and the initials z and s key to 97.
		assertEquals("94264726", c.getMatchNum());
		assertEquals("97", c.getMatchNumHdr());
		c.setName("Li吕");
		assertEquals("5458", c.getMatchNum());
		assertEquals("545", c.getMatchNumHdr());
		c.setName(null);
		assertEquals("", c.getMatchNum());
		assertEquals("", c.getMatchNumHdr());
	}
}
