/*
 * Maps a log or error entry to one row of a JPA entity table. It has the same fields as
 * Sysconfiguration, except that its time is createAt, a java.sql.Timestamp, instead of a text
 * lastUpdated.
 */
package com.jits.jwebui.sys;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A stored log or error entry, keyed like Sysconfiguration by its path.
 */
@Entity
public class Syslog {

	/**
	 * Primary key, so two entries can't share a path; each one needs its own fullPath.
	 */
	@Id
	private String fullPath;

	private String app;

	@Column(columnDefinition = "text")
	private String content;

	private String fileName;

	private String folderPath;

	private String folderName;

	/**
	 * Mapped to a SQL timestamp column, so queries compare it as a time and not as text.
	 */
	private Timestamp createAt;

	private String subType;

	private String type;

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public Timestamp getCreateAt() {
		return createAt;
	}

	public void setCreateAt(Timestamp createAt) {
		this.createAt = createAt;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
