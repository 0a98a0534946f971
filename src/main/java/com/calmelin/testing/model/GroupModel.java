/*
 * A plain group record with two server calls. One posts the access token and turns the reply's
 * data array into GroupModel objects; the other asks to join a group and returns the raw reply.
 * From the list reply, only id, group_no, group_name, group_pic, meap_openid and hasJoin are
 * filled, and the other fields stay null.
 */
package com.calmelin.testing.model;

import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.UploadImageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 群 **/
public class GroupModel {
	public String id, group_no, meap_user_id, user_group_id, group_name, group_pic, user_account_no, meap_openid;
	/** "1" 已加入，"0" 未加入 **/
	public String hasJoin;

	public String getId() {
		return id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public String getGroup_pic() {
		return group_pic;
	}

	public String getMeap_openid() {
		return meap_openid;
	}

	public String getUser_group_id() {
		return user_group_id;
	}

	public String getUser_account_no() {
		return user_account_no;
	}

	public String gethasJoin() {
		return hasJoin;
	}

	/** 全部群及是否已加入；bystatus 不为 "1" 时抛出异常 **/
	public static ArrayList<GroupModel> getAllGroupInfos(String token) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token));
		JSONObject json = new JSONObject(UploadImageUtils.doPost(HttpUrl.ORGPATH + "api/Group/AllGroupList", params));
		// A missing bystatus throws JSONException before this check; the thrown message is empty
		// when the reply has no message key.
		if (!"1".equals(json.getString("bystatus"))) {
			throw new Exception(json.optString("message"));
		}
		ArrayList<GroupModel> list = new ArrayList<GroupModel>();
		JSONArray data = json.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			GroupModel group = new GroupModel();
			// Each getString throws on a missing key, so one incomplete entry fails the whole
			// list.
			group.id = o.getString("id");
			group.group_no = o.getString("group_no");
			group.group_name = o.getString("group_name");
			group.group_pic = o.getString("group_pic");
			group.meap_openid = o.getString("meap_openid");
			group.hasJoin = o.getString("hasJoin");
			list.add(group);
		}
		return list;
	}

	/** 申请加入群，返回服务器原文 **/
	public static String requestAddGroup(String token, String group_id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token));
		params.add(new BasicNameValuePair("group_id", group_id));
		return UploadImageUtils.doPost(HttpUrl.ORGPATH + "api/Group/JoinGroup", params);
	}
}
