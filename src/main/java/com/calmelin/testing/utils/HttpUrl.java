/*
 * Fixed server base addresses; WEBURL is the portal home page opened for notifications that have
 * no url.
 */
package com.calmelin.testing.utils;

public class HttpUrl {
	public static final String WEBPATH="http://portal.example/";
	public static final String ORGPATH="http://203.0.113.10:9001/";
	public static final String WEBURL="http://portal.example/Home/Index?level=1";

}
