package com.calmelin.testing.utils;

public class StringUtils {

	/** null、空串或只有空白 **/
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 转义 HTML 特殊字符 **/
	public static String htmlencode(String str) {
		if (str == null)
			return "";
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
