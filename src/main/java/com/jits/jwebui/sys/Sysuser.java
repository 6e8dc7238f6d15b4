/*
 * Maps a user to a JPA row keyed by the embedded SysuserPK, so one userId may appear once in each
 * domain. The status flags are Boolean objects, so a stored row can hold null in them, and
 * unboxing such a value into a boolean throws a NullPointerException.
 */
package com.jits.jwebui.sys;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A user of a domain.
 */
@Entity
public class Sysuser {

	/**
	 * Key of userId and domain; whether two users' ids match is decided by SysuserPK.equals, which
	 * compares both fields.
	 */
	@EmbeddedId
	private SysuserPK id;

	private String fullName;

	private String email;

	private Boolean active;

	private Boolean verify;

	private Boolean blocked;

	private Boolean requestchangepass;

	private String afghkeyindexwj;

	/**
	 * A primitive double, unlike the Boolean fields, so it can't be null and reads as 0.0 when
	 * never set.
	 */
	private double afghkeytime;

	private String afghkeyworkflow;

	public SysuserPK getId() {
		return id;
	}

	public void setId(SysuserPK id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getVerify() {
		return verify;
	}

	public void setVerify(Boolean verify) {
		this.verify = verify;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Boolean getRequestchangepass() {
		return requestchangepass;
	}

	public void setRequestchangepass(Boolean requestchangepass) {
		this.requestchangepass = requestchangepass;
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
}
