/*
 * Checks MD5Util's digest of "123456" against its known lowercase hex value.
 */
package com.calmelin.testing.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

	@Test
	public void md5Is32LowercaseHex() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.getStringMD5("123456"));
	}
}
