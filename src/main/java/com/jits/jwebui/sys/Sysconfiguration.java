/*
 * Maps a config file to one row of a JPA entity table, with every attribute kept as text. fullPath
 * is the primary key, so the table holds at most one row per path string.
 */
package com.jits.jwebui.sys;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A stored file of the server config tree, keyed by its path below server_cg_path.
 */
@Entity
public class Sysconfiguration {

	/**
	 * Compared as an exact string, so two spellings of one location, such as with and without a
	 * trailing slash, are two different keys.
	 */
	@Id
	private String fullPath;

	private String app;

	/**
	 * Overrides the default column for a String field, which JPA sizes at 255 characters, so a
	 * whole file body fits.
	 */
	@Column(columnDefinition = "text")
	private String content;

	private String fileName;

	private String folderPath;

	private String folderName;

	private String lastUpdated;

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

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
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
