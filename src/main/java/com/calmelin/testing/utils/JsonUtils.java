/*
 * Builds an object by reflection from the top-level keys of a JSON object.
 */
package com.calmelin.testing.utils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;

public class JsonUtils {

	/** 按 JSON 对象的键填同名的字符串字段；解析失败返回 null **/
	public static <T> T getJson(Class<T> cls, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Needs an accessible no-argument constructor, or the call returns null.
			T t = cls.newInstance();
			for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
				String key = keys.next();
				try {
					// getDeclaredField finds only fields declared in cls itself, not inherited
					// ones; a key with no matching field is skipped.
					Field field = cls.getDeclaredField(key);
					field.setAccessible(true);
					// Every value is set as a string, so a key that matches a non-String field
					// throws and the whole call returns null.
					field.set(t, jsonObject.getString(key));
				} catch (NoSuchFieldException e) {
				}
			}
			return t;
		} catch (Exception e) {
			return null;
		}
	}
}
