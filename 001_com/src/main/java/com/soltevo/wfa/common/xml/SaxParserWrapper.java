/*
 * Parses XML with SAX, sending events to a CustomDefaultHandler and optionally validating against
 * a W3C XML Schema loaded from the classpath. The file-name, stream and string entry points each
 * wrap their input and end in run(InputSource). That method builds a namespace-aware factory with
 * external entity resolution turned off. SAX, I/O and configuration failures are rethrown as
 * XMLException, and parse errors get their line and column added. The handler and schema path are
 * instance state, so they must be set before run is called.
 */
package com.soltevo.wfa.common.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SaxParserWrapper {

	private static final Logger LOGGER = Logger.getLogger(SaxParserWrapper.class);
	/**
	 * Must be set before any run call, because run(InputSource) rejects a null handler.
	 */
	private CustomDefaultHandler handler;
	/**
	 * A classpath resource path. When it is null, parsing does not validate and no schema is
	 * loaded.
	 */
	private String schemaFileUri;
	
	/**
	 * These JAXP property names and the schema language value tell the parser which schema to
	 * validate against.
	 */
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	
	public SaxParserWrapper() { }
	
	public SaxParserWrapper(CustomDefaultHandler handler) {
		this.handler = handler;
	}
	
	public void setSaxHandler(CustomDefaultHandler handler){
		this.handler = handler;
	}
	
	public void run(InputSource is) throws XMLException{
		if(handler == null) 
			throw new XMLException("Fail parse input stream SaxHandler = null");
		if(is == null)
			throw new XMLException("Fail parse, input stream is is null");
		
		// Declared outside the try so the finally block can close the schema stream whatever the
		// outcome.
		InputStream resourceAsStream = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Validation is switched on only when a schema is given, and it must be set on the
			// factory before the parser is created.
			if (schemaFileUri != null) {
				factory.setValidating(true);
			}
			SAXParser parser = factory.newSAXParser();
			if (schemaFileUri != null) {
				parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
				resourceAsStream = getClass().getResourceAsStream(schemaFileUri);
                if (resourceAsStream == null) {
                    throw new XMLException("Failed to load resource " + schemaFileUri);
                }
				// The schema comes from getClass().getResourceAsStream, so a path without a
				// leading slash resolves against this class's package.
				parser.setProperty(JAXP_SCHEMA_SOURCE, resourceAsStream);
				// When a schema is used, the handler's fail-on-error flag is set to true. Nothing
				// here sets it back for later runs without a schema.
				handler.setFailOnError(true);
			}
			parser.parse (is, this.handler);
		} catch (SAXException e) {
			// Parse exceptions carry a position, so the message starts with it. For example,
			// "Error while parsing XML - line:12, column:5" is followed by CRLF and the original
			// text.
			if (e instanceof SAXParseException) {
				SAXParseException saxParseException = (SAXParseException)e;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder
					.append("Error while parsing XML - line:").append(saxParseException.getLineNumber()).append(", ")
					.append("column:").append(saxParseException.getColumnNumber()).append("\r\n")
					.append(e.getMessage());
				throw new XMLException(stringBuilder.toString(), e);
			} else {
				throw new XMLException(e.getMessage(), e);
			}
		} catch (IOException e) {
			throw new XMLException("Got Error while parsing the xml",e);
		} catch (ParserConfigurationException e) {
			throw new XMLException("Parser Configuration error, should indicate incorrect version xml parser\\n " +
					"use JAXP 2.1 supported parser", e);
		} finally {
			if (resourceAsStream != null) {
			    try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Failed closing stream", e);
                }
			}
		}
	}

    public void setSchemaFileUri(String schemaFileUri) {
        this.schemaFileUri = schemaFileUri;
    }
	
	public void run(InputStream is) throws XMLException{
		if(is == null) throw new XMLException("Fail parse, input stream is is null");
		run(new InputSource(is));
	}
	
	public void run(String fileName) throws XMLException{
		// Try-with-resources closes the file. An IOException from closing is only logged, while an
		// XMLException from parsing propagates to the caller.
		try (InputStream is = new FileInputStream(fileName)){
			run(is);
		}catch (FileNotFoundException e) {
			throw new XMLException("Fail create FileInputStream from " + fileName, e);
		} catch (IOException e) {
			LOGGER.warn("Failed closing stream",e);
		}
	}

	/**
	 * The string is read through a StringReader, so no byte encoding is involved.
	 */
	public void parseXmlString(String xml) throws XMLException {
		run(new InputSource(new StringReader(xml)));
	}
	
	public static void main(String []args) throws XMLException{
		String fileName = "C:\\Dev\\Scenario\\Attribute\\runBigScenario_2.xml";
		CustomDefaultHandler handler = new SaxPrintHandler();
		
		SaxParserWrapper parser = new SaxParserWrapper();
		parser.handler = handler;
		parser.run(fileName);
	}
}
