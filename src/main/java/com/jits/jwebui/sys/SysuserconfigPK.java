/*
 * Composite key of Sysuserconfig, embedded as the userId, domain and app columns, with value
 * equality over all three fields.
 */
package com.jits.jwebui.sys;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Key of Sysuserconfig.
 */
@Embeddable
public class SysuserconfigPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String domain;
	private String app;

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

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SysuserconfigPK)) {
			return false;
		}
		SysuserconfigPK other = (SysuserconfigPK) o;
		// Objects.equals counts two nulls as equal, so keys with the same null field still match.
		return Objects.equals(userId, other.userId) && Objects.equals(domain, other.domain) && Objects.equals(app, other.app);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys give equal hash codes.
		return Objects.hash(userId, domain, app);
	}
}
