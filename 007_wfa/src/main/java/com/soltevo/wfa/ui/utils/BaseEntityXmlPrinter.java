package com.soltevo.wfa.ui.utils;

import com.soltevo.wfa.common.entity.BaseEntity;

import org.w3c.dom.Element;

/**
 * Default implementation of an XML Printer for a BaseEntity
 * @param <T> - an implementation of a BaseEntity
 *
 */
public class BaseEntityXmlPrinter<T extends BaseEntity> extends XmlPrinter<T> {

	@Override
	protected void addAttributes(Element row, T entity) {
		row.setAttribute("id", String.valueOf(entity.getId()));
		row.setAttribute("name", entity.getName());
		// getCertification() and getUpdatedOn() are dereferenced, so both must be non-null.
		// formatTime turns a time of zero or less into null.
		row.setAttribute("certification", entity.getCertification().name());
		row.setAttribute("updatedBy", entity.getUpdatedBy());
		row.setAttribute("lockedBy", entity.getLockedBy());
		row.setAttribute("updatedOn", formatTime(entity.getUpdatedOn().getTime()));
		row.setAttribute("version", entity.getVersion());	
	}

}
