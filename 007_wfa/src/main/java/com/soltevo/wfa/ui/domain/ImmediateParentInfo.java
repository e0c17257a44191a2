/*
 * Mutable bean with a no-argument constructor, an all-fields constructor, a getter and setter for
 * each field, and a toString for logs.
 */
package com.soltevo.wfa.ui.domain;

import com.soltevo.wfa.common.entity.Certification;

/**
 * An entity that uses the one being saved, with its current version and the version it is raised to
 * (autoUpdatedVersion, null when it stays unchanged).
 */
public class ImmediateParentInfo {
	private int id;
	private String displayName;
	private String name;
	private Certification certification;
	private String version;
	private String autoUpdatedVersion;

	/**
	 * Leaves id at 0 and every other field null until the setters fill them.
	 */
	public ImmediateParentInfo() {
	}

	/**
	 * Argument order is id, displayName, then name, the reverse of how toString lists the two
	 * names.
	 */
	public ImmediateParentInfo(int id, String displayName, String name, Certification certification, String version, String autoUpdatedVersion) {
		this.id = id;
		this.displayName = displayName;
		this.name = name;
		this.certification = certification;
		this.version = version;
		this.autoUpdatedVersion = autoUpdatedVersion;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Certification getCertification() {
		return certification;
	}

	public void setCertification(Certification certification) {
		this.certification = certification;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAutoUpdatedVersion() {
		return autoUpdatedVersion;
	}

	public void setAutoUpdatedVersion(String autoUpdatedVersion) {
		this.autoUpdatedVersion = autoUpdatedVersion;
	}

	public String toString() {
		return "ImmediateParentInfo [id=" + id + ", name=" + name + ", displayName=" + displayName + ", certification="
				+ certification + ", version=" + version + ", autoUpdatedVersion=" + autoUpdatedVersion + "]";
	}

}
