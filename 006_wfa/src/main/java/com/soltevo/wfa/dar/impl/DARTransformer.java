/*
 * Upgrades an entity XML stream from a DAR archive by running classpath XSLT stylesheets over it
 * in a fixed order. The static list pairs each stylesheet with a product version and the simple
 * class names of the entities it targets. transform takes the entity name from the file name
 * prefix and applies each matching entry whose version is not older than the DAR version. Each
 * stylesheet reads the previous one's output from an in-memory buffer and closes that input, and
 * the caller receives the last buffer as a new stream.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DARTransformer {
    private static Logger logger = Logger.getLogger(DARTransformer.class); // log4j
    /**
     * Instance state written by transform before any stylesheet runs, then passed to every
     * stylesheet as the transformation_directory parameter.
     */
    private String transformationDirectory;
    /**
     * List order is application order: an entry's stylesheet sees the output of every earlier
     * entry that matched the same file.
     */
    private static final List<TransformerEntry> transformerEntries = new ArrayList<TransformerEntry>();
    static {
        Version VERSION_310 = new Version("3.1.0");
        Version VERSION_400 = new Version("4.0.0");
        Version VERSION_410 = new Version("4.1.0");
        Version VERSION_500 = new Version("5.0.0");
        transformerEntries.add(new TransformerEntry(VERSION_310,
            "command_definition.xslt",
            CommandDefinition.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_310,
            "conditional_row_execution.xslt",
            TabularWorkflow.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_310,
            "resource_selector_in_loop.xslt",
            TabularWorkflow.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_310,
            "table_input_enhancement.xslt",
            TabularWorkflow.class.getSimpleName()));
        // One entry may target several entity types; it runs for whichever of them the current
        // file belongs to.
        transformerEntries.add(new TransformerEntry(VERSION_400,
            "min_software_versions.xslt",
            CommandDefinition.class.getSimpleName(),
            TabularWorkflow.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_400,
            "scheme_pretty_name.xslt",
            Scheme.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_410,
            "user_input_query_element.xslt",
            TabularWorkflow.class.getSimpleName()));
        transformerEntries.add(new TransformerEntry(VERSION_500,
            "timeout_unit_change.xslt",
            ScriptDataProviderType.class.getSimpleName(), SqlDataProviderType.class.getSimpleName()));
    }

    /**
     * When no entry matches, the caller gets its own stream back unread; otherwise that stream has
     * been closed and a new in-memory stream is returned.
     */
    public InputStream transform(String entityFileName, InputStream inputStream,
        String transformationDirectory, String darVersion) {
        this.transformationDirectory = transformationDirectory;
        // The prefix before the first underscore must equal a simple class name used in the list,
        // e.g. "TabularWorkflow_x.xml" gives "TabularWorkflow"; a name starting with an underscore
        // gives an empty prefix.
        String entityClassName = entityFileName.substring(0, entityFileName.indexOf('_'));
        // Only the first five characters are parsed, so darVersion must be at least five long;
        // "4.0.0-b12" yields 4.0.0.
        Version darVersionObject = new Version(darVersion.substring(0, 5));
        // no entity class name, nothing to transform
        if (StringUtils.isEmpty(entityClassName)) {
            return inputStream;
        }
        // apply the required transformations (in the same order as stored in transformerEntries list)
        for (TransformerEntry transformerEntry : transformerEntries) {
        	// Entries older than the DAR are skipped and equal ones run: for a 4.0.0
        	// TabularWorkflow file the three 3.1.0 entries are skipped, while
        	// min_software_versions (4.0.0) and then user_input_query_element (4.1.0) are applied.
        	if (darVersionObject.compareTo(transformerEntry.getWfaVersionForXslt()) > 0) { // darVersion > xsltVersion
        		continue;
        	}
            if (Arrays.asList(transformerEntry.getEntitySimpleClassNames()).contains(entityClassName)) {
                // Reassigning the variable chains the stylesheets; the stream it replaces has
                // already been closed by applyXSLTTransformer.
                inputStream = applyXSLTTransformer(inputStream, transformerEntry.getXsltFileName());
            }
        }
        return inputStream;
    }

    /**
     * Always closes the given stream. On a transform error it logs and throws a DarException
     * instead of returning partial output.
     */
    private InputStream applyXSLTTransformer(InputStream inputStream, String xsltFile) {
        // The whole result is buffered in memory so it can be handed on as a fresh stream after
        // the input is closed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // A transformer is compiled from the stylesheet on every call; nothing is cached
            // between entries or between calls.
            Transformer transformer = createTransformer(xsltFile);
            transformer.setParameter("transformation_directory", transformationDirectory);
            transformer.transform(createSource(inputStream), new StreamResult(outputStream));
        } catch (TransformerException e) {
            logger.error("Failed to perform XSLT transformation '" + xsltFile + "'", e);
            throw new DarException("Failed to perform XSLT transformation '" + xsltFile + "'", e);
        } finally {
            close(inputStream, "input stream");
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Parser setup failures are wrapped in TransformerException so the caller's single catch turns
     * them into a DarException as well.
     */
    private Source createSource(InputStream inputStream) throws TransformerException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // These three features keep the parser from resolving external entities or loading an
            // external DTD named in the entity XML.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            return new SAXSource(reader, new InputSource(inputStream));
        } catch (ParserConfigurationException e) {
            throw new TransformerException(e);
        } catch (SAXException e) {
            throw new TransformerException(e);
        }
    }

    private Transformer createTransformer(String xsltFile) throws TransformerConfigurationException {
        InputStream xslt =
            DARTransformer.class.getResourceAsStream("/com/soltevo/wfa/dar/transform/" + xsltFile);
        TransformerFactory transformerFactory = null;
        try {
            // Prefers the XSLTC factory bundled inside the JDK and falls back to the standalone
            // Xalan XSLTC when the JDK one cannot be instantiated; both are loaded through this
            // class's class loader.
            transformerFactory =
                TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                    getClass().getClassLoader());
        } catch (TransformerFactoryConfigurationError e) {
            transformerFactory =
                TransformerFactory.newInstance("org.apache.xalan.xsltc.trax.TransformerFactoryImpl",
                    getClass().getClassLoader());
        }
        try {
            return transformerFactory.newTransformer(new StreamSource(xslt));
        } finally {
            // The stylesheet stream is closed once compiled, whether compilation succeeded or
            // threw.
            close(xslt, "stylesheet stream");
        }
    }

    /**
     * Accepts null and logs instead of rethrowing an IOException, so a failed close neither masks
     * a transform exception nor discards a finished result.
     */
    private void close(InputStream stream, String description) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error("Failed to close " + description, e);
            }
        }
    }

    /**
     * Pairs one stylesheet with the latest version it applies to and the simple class names of the
     * entities it rewrites.
     */
    private static class TransformerEntry {
        private Version wfaVersionForXslt;
        private String xsltFileName;
        private String[] entitySimpleClassNames;

        public TransformerEntry(Version wfaVersionForXslt, String xsltFileName, String... entitySimpleClassNames) {
            this.wfaVersionForXslt = wfaVersionForXslt;
            this.xsltFileName = xsltFileName;
            this.entitySimpleClassNames = entitySimpleClassNames;
        }

        public Version getWfaVersionForXslt() {
            return wfaVersionForXslt;
        }

        public String getXsltFileName() {
            return xsltFileName;
        }

        public String[] getEntitySimpleClassNames() {
            return entitySimpleClassNames;
        }
    }
}
