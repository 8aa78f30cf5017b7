/*
 * Keeps one row per fpid in an ORMLite table, recording the account creation time string and the
 * last login and logout times in milliseconds.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 历史登录账号
 */
@DatabaseTable
public class UserLoginHistory implements Serializable {

	/**
	 * A plain column: fpid below is the row key, and ORMLite allows one id field.
	 */
	@DatabaseField
	private int id;

	/**
	 * As the id field, fpid is the primary key, so each fpid maps to at most one row and must be
	 * set before saving.
	 */
	@DatabaseField(id = true)
	private String fpid;// FPID
	@DatabaseField
	private String fpid_create_ts;// 账号创建时间

	// 注销时间
	@DatabaseField
	private long logout_time;

	// 登录时间
	@DatabaseField
	private long login_time;

	public String getFpid() {
		return fpid;
	}

	public String getFpid_create_ts() {
		return fpid_create_ts;
	}

	public long getLogin_time() {
		return login_time;
	}

	public long getLogout_time() {
		return logout_time;
	}

	public void setFpid(String fpid) {
		this.fpid = fpid;
	}

	public void setFpid_create_ts(String fpid_create_ts) {
		this.fpid_create_ts = fpid_create_ts;
	}

	public void setLogin_time(long login_time) {
		this.login_time = login_time;
	}

	public void setLogout_time(long logout_time) {
		this.logout_time = logout_time;
	}
}
