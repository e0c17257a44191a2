package com.soltevo.wfa.common.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose recoverable errors (such as schema validation errors) stop the parse when
 * failOnError is set; otherwise they are ignored, as DefaultHandler does.
 */
public class CustomDefaultHandler extends DefaultHandler {

	private boolean failOnError;

	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		if (failOnError) {
			throw e;
		}
	}
}
