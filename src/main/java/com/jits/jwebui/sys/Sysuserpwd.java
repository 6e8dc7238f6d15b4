/*
 * Maps a user's password to a JPA row keyed by SysuserpwdPK, so each userId and domain pair has at
 * most one password row.
 */
package com.jits.jwebui.sys;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A user's password, stored as given.
 */
@Entity
public class Sysuserpwd {

	@EmbeddedId
	private SysuserpwdPK id;

	private String password;

	public SysuserpwdPK getId() {
		return id;
	}

	public void setId(SysuserpwdPK id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
