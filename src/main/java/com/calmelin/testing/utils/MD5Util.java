package com.calmelin.testing.utils;

import java.security.MessageDigest;

public class MD5Util {

	/** UTF-8 字节的 MD5，32 位小写十六进制；空串仍为空串，调用方据此判断密码为空 **/
	public static String getStringMD5(String str) {
		if (str.isEmpty())
			return "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
