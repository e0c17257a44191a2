/*
 * Builds a DOM document with one root element and one child element per entity. Subclasses fill
 * each child's attributes through addAttributes, and formatTime helps them render timestamps.
 */
package com.soltevo.wfa.ui.utils;

import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlPrinter <ENTITY> {
	
	public Document toXml(Collection<ENTITY> entities) {
		return toXml(entities, "rows", "row");
	}

	public Document toXml(Collection<ENTITY> entities, String rootElementName, String rowElementName) {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Node root = doc.appendChild(doc.createElement(rootElementName));
			
			// A null collection yields just the empty root element, not an error.
			if (entities != null) {
				for (ENTITY entity : entities) {
					Element row = doc.createElement(rowElementName);
					addAttributes(row, entity);
					root.appendChild(row);
				}
			}
			
			return doc;
			
		} catch (ParserConfigurationException e) {
			// Parser setup failures surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Add properties to the row XML element
	 * @param row
	 * @param entity
	 */
	protected abstract void addAttributes(Element row, ENTITY entity);
	
	/**
	 * Returns null for a missing or non-positive time, else the number as text: 0 gives null, 1500
	 * gives "1500".
	 */
	protected String formatTime(Long time) {
		return (time == null || time <= 0) ? null : time.toString();
	}

}
