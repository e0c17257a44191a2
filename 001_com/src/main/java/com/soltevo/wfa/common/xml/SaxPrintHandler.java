package com.soltevo.wfa.common.xml;

import org.xml.sax.Attributes;

/**
 * Prints the elements of the parsed document to the standard output, one a line, indented by depth.
 */
public class SaxPrintHandler extends CustomDefaultHandler {

	private int depth;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			line.append(' ').append(attributes.getQName(i)).append("=\"").append(attributes.getValue(i)).append('"');
		}
		System.out.println(line);
		depth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		depth--;
	}
}
