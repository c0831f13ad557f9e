/*
 * Single shared user whose login state is a non-empty id; logout restores the Person defaults but
 * leaves isReLogin as it is.
 */
package milo.android.app.model;

import android.text.TextUtils;

import milo.android.app.base.Constant;

public class User extends Person {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Loaded on the first getInstance call, which creates the one instance.
	 */
	private static class UserHolder {
		public static User instance = new User();
	}
	
	public static User getInstance() {
		return UserHolder.instance;
	}
	
	public boolean isLogined() {
		return !TextUtils.isEmpty(id);
	}
	
	public void logout() {
		type = Constant.TYPE_TEACHER;
		id = "";
		email = "";
		nickName = "";
		avatar = "";
		phoneNumber = "";
		sid = "";
		gender = 0;
	}
	
	public boolean isReLogin = false;
}
