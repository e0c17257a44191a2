/*
 * Carries the outcome of a scheme update as a kind plus a message, with no setters; isToBeReset
 * tells callers whether the scheme must be reset.
 */
package com.soltevo.wfa.dar.impl;

public class SchemeUpdateInfo {
	private UpdateType updateType = UpdateType.NO_CHANGE_NEEDED;
	private String schemeUpdateMessage;

	public SchemeUpdateInfo(UpdateType updateType, String schemeUpdateMessage) {
		this.updateType = updateType;
		this.schemeUpdateMessage = schemeUpdateMessage;
	}

	/**
	 * True only for RESET_DUE_TO_POTENTIAL_DATA_LOSS and ERROR_IN_UPDATE; every other kind,
	 * including NON_CACHEABLE_SCHEME, gives false.
	 */
	public boolean isToBeReset(){
		return updateType == UpdateType.RESET_DUE_TO_POTENTIAL_DATA_LOSS || updateType == UpdateType.ERROR_IN_UPDATE;
	}
	public String getSchemeUpdateMessage() {
		return schemeUpdateMessage;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}

	public enum UpdateType {
		NON_CACHEABLE_SCHEME,
		NO_CHANGE_NEEDED,
		ALL_UPDATED,
		RESET_DUE_TO_POTENTIAL_DATA_LOSS,
		ERROR_IN_UPDATE
	}
}
