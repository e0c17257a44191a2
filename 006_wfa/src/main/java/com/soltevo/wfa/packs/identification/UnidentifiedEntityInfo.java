/*
 * Immutable record of one entity's id, uuid, name, class name, display class name and version, all
 * set by the constructor and read through getters. PackIdentifierImpl uses classDisplayName to
 * skip categories and puts the name, uuid and version into its warning.
 */
package com.soltevo.wfa.packs.identification;

/**
 * UnidentifiedEntityInfo represents an entity that does not belong to a pack the system can recognize
 */
public class UnidentifiedEntityInfo {

	private int id;
	private String uuid;
	private String name;
	private String className;
	private String classDisplayName;
	private String version;

	public UnidentifiedEntityInfo(int id, String uuid, String name, String className, String classDisplayName, String version) {
		super();
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.className = className;
		this.classDisplayName = classDisplayName;
		this.version = version;
	}

	public int getId() {
		return id;
	}	
	
	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getClassDisplayName() {
		return classDisplayName;
	}

	public String getVersion() {
		return version;
	}
	
}
