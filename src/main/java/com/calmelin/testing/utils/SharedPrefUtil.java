package com.calmelin.testing.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values live in two preference files, SESSION ("session") and APP_SH ("app_sp"), and are all
 * stored as strings.
 */
public class SharedPrefUtil {

	public static String textColor, buttonColor, headColor;

	/**
	 * 存放Session
	 */
	public static final String SESSION = "session";
	/**
	 * 存放聊天UserId
	 */
	public static final String UserID = "userid";
	/**
	 * 存放学生身份证号码
	 */
	public static final String ID_CARD_KEY = "id_card";
	/**
	 * session——Id
	 */
	public static final String ACCESS_TOKEN_KEY = "session_token";
	/**
	 * 医生Id
	 */
	public static final String USER_ID_KEY = "doctor_id";
	/**
	 * 医生姓名
	 */
	public static final String USER_NAME_KEY = "doctor_name";
	/**
	 * 医生职务
	 */
	public static final String DUTY_KEY = "duty";
	/**
	 * 存放Session密码
	 */
	public static final String PWD = "Pwd";

	/**
	 * 存放客户端设置，如是否首次启动
	 */
	public static final String APP_SH = "app_sp";

	public static final String CLIENT_ID_KEY = "client_id";
	/**
	 * 存放是否为首次启动
	 */
	public static final String IS_FIRST = "is_fist";
	/**
	 * 存放app版本信息
	 */
	public static final String APP_VERSION = "app_version";
	/**
	 * 存放数据库版本
	 */
	public static final String DB_VERSION = "db_version";
	/**
	 * 用户名，即手机号
	 */
	public static final String USER_TEL = "tel";
	/**
	 * 用户姓名
	 */
	public static final String REAL_NAME = "realname";
	/**
	 * 用户所属医院
	 */
	public static final String HOSP_NAME = "hospname";
	/**
	 * 用户所属科室
	 */
	public static final String DEP_NAME = "depname";
	/**
	 * Overwritten by every call, so it only refers to whichever file was opened last.
	 */
	private static SharedPreferences prefs;

	/**
	 * Returns defaultValue when the key is absent from that file.
	 */
	public static String getSharedPrefData(Context context,
			String sharedPrefName, String key, String defaultValue) {
		prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	public static void setSharedPrefData(Context context, String sharedPrefName,
			String key, String value) {
		prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
		// commit() writes synchronously before returning; its boolean result is ignored.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Removes every key in the named file. For SESSION that drops the id card, token, password,
	 * doctor id and doctor name. Data in APP_SH, such as tel, realname and the chat user id,
	 * stays.
	 */
	public static void clearSharedPrefData(Context context, String sharedPrefName) {
		prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * 设置客户端ID
	 * 
	 * @param context
	 * @param value
	 */
	public static void setClientId(Context context, String value) {
		setSharedPrefData(context, APP_SH, CLIENT_ID_KEY, value);
	}

	/**
	 * 获取客户端ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getClientId(Context context) {
		// Returns "" when no client id has been saved.
		return getSharedPrefData(context, APP_SH, CLIENT_ID_KEY, "");

	}

	/**
	 * 设置学生身份证号
	 * 
	 * @param context
	 * @param value
	 */
	public static void setIdCard(Context context, String value) {
		setSharedPrefData(context, SESSION, ID_CARD_KEY, value);
	}

	/**
	 * 获取学生身份证号
	 * 
	 * @param context
	 * @return
	 */
	public static String getIdCard(Context context) {
		return getSharedPrefData(context, SESSION, ID_CARD_KEY, "");

	}

	/**
	 * 设置session_id
	 * 
	 * @param context
	 * @param value
	 */
	public static void setAccessToken(Context context, String value) {
		setSharedPrefData(context, SESSION, ACCESS_TOKEN_KEY, value);
	}

	/**
	 * 设置密码
	 * 
	 * @param context
	 * @param value
	 */
	public static void setPwd(Context context, String value) {
		setSharedPrefData(context, SESSION, PWD, value);
	}

	/**
	 * 获取密码
	 * 
	 * @param context
	 * @return
	 */
	public static String getPwd(Context context) {
		return getSharedPrefData(context, SESSION, PWD, "");
	}

	/**
	 * 获取session_id;
	 * 
	 * @param context
	 * @return
	 */
	public static String getAccessToken(Context context) {
		return getSharedPrefData(context, SESSION, ACCESS_TOKEN_KEY, "");
	}

	/**
	 * 设置医生id
	 * 
	 * @param context
	 * @param value
	 */
	public static void setDoctorId(Context context, String value) {
		setSharedPrefData(context, SESSION, USER_ID_KEY, value);
	}

	/**
	 * 获取医生id
	 * 
	 * @param context
	 * @return
	 */
	public static String getDoctorId(Context context) {
		return getSharedPrefData(context, SESSION, USER_ID_KEY, "");
	}

	/**
	 * 获取医生名字
	 * 
	 * @param context
	 * @return
	 */
	public static String getDoctorName(Context context) {
		return getSharedPrefData(context, SESSION, USER_NAME_KEY, "");
	}

	/**
	 * 设置医生名字
	 * 
	 * @param context
	 * @param value
	 */
	public static void setDoctorName(Context context, String value) {
		setSharedPrefData(context, SESSION, USER_NAME_KEY, value);
	}

	/**
	 * 设置是否为首次启动
	 * 
	 * @param context
	 * @param value
	 */
	public static void setIs_First(Context context, String value) {
		// The flag is a string, and it reads back as "" until it is set.
		setSharedPrefData(context, APP_SH, IS_FIRST, value);
	}

	/**
	 * 获取是否为首次启动
	 * 
	 * @param context
	 * @return
	 */
	public static String getIs_First(Context context) {
		return getSharedPrefData(context, APP_SH, IS_FIRST, "");
	}

	/**
	 * 设置当前app版本
	 * 
	 * @param context
	 * @param value
	 */
	public static void setApp_Version(Context context, String value) {
		setSharedPrefData(context, APP_SH, APP_VERSION, value);
	}

	/**
	 * 获取当前app版本
	 * 
	 * @param context
	 * @return
	 */
	public static String getApp_Version(Context context) {
		return getSharedPrefData(context, APP_SH, APP_VERSION, "");
	}

	/**
	 * 设置当前数据库版本
	 * 
	 * @param context
	 * @param value
	 */
	public static void setDb_Version(Context context, String value) {
		// Versions are stored as strings; compare them as text unless they are parsed first.
		setSharedPrefData(context, APP_SH, DB_VERSION, value);
	}

	/**
	 * 获取当前数据库版本
	 * 
	 * @param context
	 * @return
	 */
	public static String getDb_Version(Context context) {
		return getSharedPrefData(context, APP_SH, DB_VERSION, "");
	}

	/**
	 * 设置用户名
	 * 
	 * @param context
	 * @param value
	 */
	public static void setTel(Context context, String value) {
		setSharedPrefData(context, APP_SH, USER_TEL, value);
	}

	/**
	 * 获取用户名
	 * 
	 * @param context
	 * @return
	 */
	public static String getTel(Context context) {
		return getSharedPrefData(context, APP_SH, USER_TEL, "");
	}

	/**
	 * 设置用户姓名
	 * 
	 * @param context
	 * @param value
	 */
	public static void setRealName(Context context, String value) {
		setSharedPrefData(context, APP_SH, REAL_NAME, value);
	}

	/**
	 * 获取用户姓名
	 * 
	 * @param context
	 * @return
	 */
	public static String getRealName(Context context) {
		return getSharedPrefData(context, APP_SH, REAL_NAME, "");
	}

	/**
	 * 设置用户所属医院
	 * 
	 * @param context
	 * @param value
	 */
	public static void setHospName(Context context, String value) {
		setSharedPrefData(context, APP_SH, HOSP_NAME, value);
	}

	/**
	 * 获取用户所属医院
	 * 
	 * @param context
	 * @return
	 */
	public static String getHospName(Context context) {
		return getSharedPrefData(context, APP_SH, HOSP_NAME, "");
	}

	/**
	 * 设置用户所属科室
	 * 
	 * @param context
	 * @param value
	 */
	public static void setDepName(Context context, String value) {
		setSharedPrefData(context, APP_SH, DEP_NAME, value);
	}

	/**
	 * 获取用户所属科室
	 * 
	 * @param context
	 * @return
	 */
	public static String getDepName(Context context) {
		return getSharedPrefData(context, APP_SH, DEP_NAME, "");
	}

	/**
	 * 设置聊天userid
	 * 
	 * @param context
	 * @param value
	 */
	public static void setUserID(Context context, String value) {
		setSharedPrefData(context, APP_SH, UserID, value);
	}

	/**
	 * 获取聊天userid
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserID(Context context) {
		return getSharedPrefData(context, APP_SH, UserID, "");
	}
}
