/*
 * Composite primary key of Sysuser, embedded in its row as the userId and domain columns. JPA
 * requires such a key to be Serializable and to compare by value, which equals and hashCode do
 * over both fields.
 */
package com.jits.jwebui.sys;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Key of Sysuser.
 */
@Embeddable
public class SysuserPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String domain;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SysuserPK)) {
			return false;
		}
		SysuserPK other = (SysuserPK) o;
		// Objects.equals counts two nulls as equal.
		return Objects.equals(userId, other.userId) && Objects.equals(domain, other.domain);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, domain);
	}
}
