/*
 * Maps a user's PIN to a JPA row keyed by userId and domain, so each pair holds at most one PIN.
 */
package com.jits.jwebui.sys;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A user's PIN.
 */
@Entity
public class Sysuserpin {

	@EmbeddedId
	private SysuserpinPK id;

	private String pin;

	public SysuserpinPK getId() {
		return id;
	}

	public void setId(SysuserpinPK id) {
		this.id = id;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
