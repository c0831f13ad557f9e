/*
 * Holds profile fields that default to empty strings, TYPE_TEACHER and gender 0, and fills them
 * from a JSON object.
 */
package milo.android.app.model;

import android.text.TextUtils;

import milo.android.app.base.Constant;

import org.json.JSONObject;

public class Person extends BaseModel {

	private static final long serialVersionUID = 1L;
	
	public int type = Constant.TYPE_TEACHER;
	public String id = "";
	public String email = "";
	public String nickName = "";
	public String avatar = "";
	public String phoneNumber = "";
	public String sid = "";
	public int gender = 0;
	
	/**
	 * id, type, email, nickName and gender are overwritten unconditionally, so a missing key gives
	 * "" or 0. phone, sid and avatar change only when the JSON value is non-empty.
	 */
	public void parse(JSONObject json) {
		this.id = json.optString("user_id");
		this.type = json.optInt("user_type");
		this.email = json.optString("email");
		this.nickName = json.optString("name");
		this.gender = json.optInt("gender");
		
		String temp = json.optString("phone");
		if(!TextUtils.isEmpty(temp)) {
			this.phoneNumber = temp;
		}
		
		temp = json.optString("sid");
		if(!TextUtils.isEmpty(temp)) {
			this.sid = temp;
		}
		
		temp = json.optString("avatar_url");
		if(!TextUtils.isEmpty(temp)) {
			this.avatar = temp;
		}
	}
}
