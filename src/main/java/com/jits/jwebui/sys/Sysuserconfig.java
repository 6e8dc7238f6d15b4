/*
 * Maps a user's settings for one app to a JPA row keyed by SysuserconfigPK, which adds app to
 * userId and domain. A user therefore has a separate row for each app in each domain, while
 * Sysuser holds one row per user and domain. Every value is a plain column: strings, one nullable
 * Boolean and two primitive doubles.
 */
package com.jits.jwebui.sys;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A user's config in one app of a domain.
 */
@Entity
public class Sysuserconfig {

	/**
	 * Three-part key: two configs are the same row only when userId, domain and app all match, so
	 * ("u1","d1","a1") and ("u1","d1","a2") are two rows.
	 */
	@EmbeddedId
	private SysuserconfigPK id;

	private String name;

	private String status;

	private String lang;

	private String branchcd;

	private String branchid;

	private String branchname;

	private String avatar;

	private String lockScreenImage;

	private String userApi;

	/**
	 * A Boolean object, so besides true and false it can hold null for a row whose column is
	 * empty.
	 */
	private Boolean appStatus;

	private String afghkeyindexwj;

	/**
	 * This field and afghtimewj are primitive doubles: they are never null and are 0.0 when never
	 * set.
	 */
	private double afghkeytime;

	private String afghkeyworkflow;

	private double afghtimewj;

	private String afghkeyusercreatewj;

	public SysuserconfigPK getId() {
		return id;
	}

	public void setId(SysuserconfigPK id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getBranchcd() {
		return branchcd;
	}

	public void setBranchcd(String branchcd) {
		this.branchcd = branchcd;
	}

	public String getBranchid() {
		return branchid;
	}

	public void setBranchid(String branchid) {
		this.branchid = branchid;
	}

	public String getBranchname() {
		return branchname;
	}

	public void setBranchname(String branchname) {
		this.branchname = branchname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLockScreenImage() {
		return lockScreenImage;
	}

	public void setLockScreenImage(String lockScreenImage) {
		this.lockScreenImage = lockScreenImage;
	}

	public String getUserApi() {
		return userApi;
	}

	public void setUserApi(String userApi) {
		this.userApi = userApi;
	}

	public Boolean getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(Boolean appStatus) {
		this.appStatus = appStatus;
	}

	public String getAfghkeyindexwj() {
		return afghkeyindexwj;
	}

	public void setAfghkeyindexwj(String afghkeyindexwj) {
		this.afghkeyindexwj = afghkeyindexwj;
	}

	public double getAfghkeytime() {
		return afghkeytime;
	}

	public void setAfghkeytime(double afghkeytime) {
		this.afghkeytime = afghkeytime;
	}

	public String getAfghkeyworkflow() {
		return afghkeyworkflow;
	}

	public void setAfghkeyworkflow(String afghkeyworkflow) {
		this.afghkeyworkflow = afghkeyworkflow;
	}

	public double getAfghtimewj() {
		return afghtimewj;
	}

	public void setAfghtimewj(double afghtimewj) {
		this.afghtimewj = afghtimewj;
	}

	public String getAfghkeyusercreatewj() {
		return afghkeyusercreatewj;
	}

	public void setAfghkeyusercreatewj(String afghkeyusercreatewj) {
		this.afghkeyusercreatewj = afghkeyusercreatewj;
	}
}
