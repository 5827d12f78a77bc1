/*
 * Keeps the signed-in user's details and session data on the Application object, so every
 * component that reaches it through getApplicationContext shares one copy for as long as the
 * process lives. LoginActivity fills in the account and password after a successful login, and
 * Http reads the cookies string on every request. Every field starts as an empty string rather
 * than null, so readers can compare against "" until a setter stores null.
 */
package com.galdaro.util;

import android.app.Application;

import java.util.Vector;

/**
 * 全局变量：登录用户的信息与会话
 */
public class AppVar extends Application {
	private String account = "";
	private String password = "";
	private String userName = "";
	private String ou = "";
	private String deptNum = "";
	private String deptName = "";
	private String mail = "";
	/**
	 * Starts as an empty Vector; setRoles stores the given Vector itself in place of this one.
	 */
	private Vector<String> roles = new Vector<String>();
	private String cookies = "";
	private String bestURL = "";
	private String checkeVersion = "";

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOu() {
		return ou;
	}

	public void setOu(String ou) {
		this.ou = ou;
	}

	public String getDeptNum() {
		return deptNum;
	}

	public void setDeptNum(String deptNum) {
		this.deptNum = deptNum;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setRoles(Vector<String> roles) {
		this.roles = roles;
	}

	public String getCookies() {
		return cookies;
	}

	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	public void setBestURL(String bestURL) {
		this.bestURL = bestURL;
	}

	public void setCheckeVersion(String checkeVersion) {
		this.checkeVersion = checkeVersion;
	}
}
