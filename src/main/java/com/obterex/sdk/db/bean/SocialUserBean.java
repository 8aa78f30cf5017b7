/*
 * Stores one social account row in an ORMLite table: sid, picture URL, user name, the fpid the
 * social id is bound to and the current fpid. toJsonObject and toString build the same JSON from
 * these fields. The first returns the object and the second returns its text. socialType is stored
 * and readable through its getter, but neither JSON form includes it.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class SocialUserBean implements Serializable {
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * The "0" is only a column default in the database; in Java the field stays null until setSid
	 * is called.
	 */
	@DatabaseField(defaultValue = "0")
	private String sid;

	@DatabaseField
	private String picUrl;// 图片url

	@DatabaseField
	private String userName;// 用户姓名
	@DatabaseField
	private String currentFpid;
	@DatabaseField
	private String fpid;// socialId绑定的FPID
	@DatabaseField
	private String socialType;

	public String getCurrentFpid() {
		return currentFpid;
	}

	public String getFpid() {
		return fpid;
	}

	public int getId() {
		return id;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getSid() {
		return sid;
	}

	public String getSocialType() {
		return socialType;
	}

	public String getUserName() {
		return userName;
	}

	public void setCurrentFpid(String currentFpid) {
		this.currentFpid = currentFpid;
	}

	public void setFpid(String fpid) {
		this.fpid = fpid;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setSocialType(String socialType) {
		this.socialType = socialType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns null only if a put throws; otherwise the caller gets a JSONObject it can still add
	 * keys to, unlike the plain text from toString.
	 */
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("sid", sid);
			obj.put("picUrl", picUrl);
			obj.put("userName", userName);
			obj.put("currentFpid", currentFpid);
			obj.put("fpid", fpid);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("sid", sid);
			obj.put("picUrl", picUrl);
			obj.put("userName", userName);
			obj.put("currentFpid", currentFpid);
			obj.put("fpid", fpid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
