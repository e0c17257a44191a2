package com.soltevo.wfa.ui.domain.dar;

import com.soltevo.wfa.common.entity.Certification;

/**
 * An entity found in a DAR or pack: its type (simple class name), whether it exists on this server ("New" if not)
 * and in which version, the version the archive carries, and whether it has an implementation for this platform.
 */
public class DarEntityInfo {
	private String type;
	private String name;
	private String uuid;
	private Certification certification;
	private String existenceState;
	private String existingVersion;
	private String darVersion;
	private boolean platformCompatible;

	public DarEntityInfo() {
	}

	public DarEntityInfo(String type, String name, String uuid, Certification certification, String existenceState, String existingVersion, String darVersion) {
		this.type = type;
		this.name = name;
		this.uuid = uuid;
		this.certification = certification;
		this.existenceState = existenceState;
		this.existingVersion = existingVersion;
		this.darVersion = darVersion;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Certification getCertification() {
		return certification;
	}

	public void setCertification(Certification certification) {
		this.certification = certification;
	}

	public String getExistenceState() {
		return existenceState;
	}

	public void setExistenceState(String existenceState) {
		this.existenceState = existenceState;
	}

	public String getExistingVersion() {
		return existingVersion;
	}

	public void setExistingVersion(String existingVersion) {
		this.existingVersion = existingVersion;
	}

	public String getDarVersion() {
		return darVersion;
	}

	public void setDarVersion(String darVersion) {
		this.darVersion = darVersion;
	}

	public boolean getPlatformCompatible() {
		return platformCompatible;
	}

	public void setPlatformCompatible(boolean platformCompatible) {
		this.platformCompatible = platformCompatible;
	}

}
