/*
 * Resolves a dictionary entry property, keyed as "entryUUID.propertyName", to a property UUID.
 * Each public method reloads a bundled properties resource on every call. A lookup that misses
 * there falls back to a map built by parsing the files in the transformation directory whose names
 * start with "DictionaryEntry_". Define node lookups throw DarException when nothing is found,
 * while policy lookups return the marker "REMOVED". The static XPath expressions are compiled by
 * initXPathExpressions at the start of each directory scan, before they are evaluated.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.dar.DarException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Resolves dictionary entry property references to property UUIDs, first from the bundled reference files and
 * then from the custom (non WFA, non sample) dictionary entries found in the transformation directory.
 */
public class DictionaryEntryPropertyReferenceBinder {
    /**
     * One static XPath instance shared by all calls; it only compiles the expressions below.
     */
    private static final XPath X_PATH = XPathFactory.newInstance().newXPath();
    /**
     * These stay null until initXPathExpressions runs, which getCustomReferences does before
     * evaluating any of them.
     */
    private static XPathExpression CERTIFICATION_EXPRESSION;
    private static XPathExpression DICTIONARY_ENTRY_UUID_EXPRESSION;
    private static XPathExpression DICTIONARY_ENTRY_PROPERTY_EXPRESSION;

    /**
     * Returns the UUID referenced by the given dictionary entry property for define nodes; fails if no reference
     * is found.
     */
    public static String bindDefineNodeProperty(String dictionaryEntryUUID,
                                                String dictionaryEntryPropertyName,
                                                String transformationDirectory) {
        Properties properties = new Properties();
        try (InputStream inputStream =
                DictionaryEntryPropertyReferenceBinder.class.getResourceAsStream("/com/soltevo/wfa/dar/transform/define_node_references.txt")) {
            properties.load(inputStream);
            // For entry "e1" and property "size" the lookup key is "e1.size", tried in the bundled
            // file first and then in the custom entries.
            String result = getPropertyUuidResult(properties,
                                                  dictionaryEntryUUID,
                                                  dictionaryEntryPropertyName,
                                                  transformationDirectory);

            // Define node references are mandatory, so a miss in both sources is an error rather
            // than a default value.
            if (result == null) {
                throw new DarException("Failed to bind define node references. Dictionary entry UUID '"
                                       + dictionaryEntryUUID + "' , dictionary entry property name '"
                                       + dictionaryEntryPropertyName + "'");
            }

            return result;
        } catch (IOException e) {
            throw new DarException("Failed to bind define node references. Dictionary entry UUID '"
                                   + dictionaryEntryUUID + "' , dictionary entry property name '"
                                   + dictionaryEntryPropertyName + "'", e);
        }
    }

    public static String bindPolicyProperty(String dictionaryEntryUUID,
                                            String dictionaryEntryPropertyName,
                                            String transformationDirectory) {
        Properties properties = new Properties();
        try (InputStream inStream = DictionaryEntryPropertyReferenceBinder.class.getResourceAsStream("/com/soltevo/wfa/dar/transform/policy_references.txt")) {
            properties.load(inStream);
            String result = getPropertyUuidResult(properties,
                                                  dictionaryEntryUUID,
                                                  dictionaryEntryPropertyName,
                                                  transformationDirectory);

            // A policy property with no reference in either source is reported as "REMOVED"
            // instead of failing.
            if (result == null) {
                result = "REMOVED";
            }

            return result;
        } catch (IOException e) {
            // A read failure of the policy resource is also treated as a removed property rather
            // than an error.
            return "REMOVED";
        }
    }

    public static boolean isDictionaryEntryPropertyRemoved(String dictionaryEntryPropertyUuid) {
        Properties properties = new Properties();
        try (InputStream inStream = DictionaryEntryPropertyReferenceBinder.class.getResourceAsStream("/com/soltevo/wfa/dar/transform/define_node_references.txt")) {
            properties.load(inStream);
            // This matches values, not keys, and only whole values: UUID "p1" is removed only if
            // some entry maps to exactly "p1_REMOVED".
            return properties.containsValue(dictionaryEntryPropertyUuid + "_REMOVED");
        } catch (IOException e) {
            throw new DarException("Failed to determine if dictionary entry property with UUID '"
                                   + dictionaryEntryPropertyUuid + "' is a removed property.", e);
        }
    }

    private static String getPropertyUuidResult(Properties properties,
                                                String dictionaryEntryUUID,
                                                String dictionaryEntryPropertyName,
                                                String transformationDirectory) {
        // The bundled reference wins whenever present, so the directory is only read and parsed on
        // a miss.
        String result = (String) properties.get(dictionaryEntryUUID + "."
                                                + dictionaryEntryPropertyName);

        if (result == null) {
            // The custom map is rebuilt from disk on every miss; nothing is cached between calls.
            Map<String, String> customReferences = getCustomReferences(new File(transformationDirectory));
            result = customReferences.get(dictionaryEntryUUID + "."
                                          + dictionaryEntryPropertyName);
        }
        return result;
    }

    private static Map<String, String> getCustomReferences(File transformationDirectory) {
        initXPathExpressions();
        Map<String, String> result = new HashMap<String, String>();
        for (File file : transformationDirectory.listFiles()) {
            // Only the file name prefix is checked, so any file with this prefix is parsed as XML.
            if (file.getName().startsWith("DictionaryEntry_")) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    // A fresh factory is built per file with external entities and external DTD
                    // loading turned off, so parsing reads only the file's own content.
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    documentBuilderFactory.setExpandEntityReferences(false);
                    Document document = documentBuilderFactory.newDocumentBuilder().parse(fileInputStream);
                    String certification = (String) CERTIFICATION_EXPRESSION.evaluate(document, XPathConstants.STRING);
                    // Entries certified WFA or SAMPLES are skipped. Certification.valueOf throws
                    // IllegalArgumentException for text that names no constant, including an empty
                    // string when the element is absent, and the catch below does not cover it.
                    if (Certification.valueOf(certification) != Certification.WFA
                        && Certification.valueOf(certification) != Certification.SAMPLES) {
                        String dictionaryEntryUUID = (String) DICTIONARY_ENTRY_UUID_EXPRESSION.evaluate(document, XPathConstants.STRING);

                        NodeList nodeList =
                                (NodeList) DICTIONARY_ENTRY_PROPERTY_EXPRESSION.evaluate(document, XPathConstants.NODESET);

                        // For each property node the "name" attribute is paired with the text of
                        // every direct child named "uuid". If a property has several such
                        // children, or two files define the same key, the later put overwrites the
                        // earlier one.
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            String propertyName = node.getAttributes().getNamedItem("name").getNodeValue();
                            for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                Node innerNode = node.getChildNodes().item(j);
                                if ("uuid".equals(innerNode.getNodeName())) {
                                    String dictionaryEntryPropertyUUID = innerNode.getTextContent();
                                    result.put(dictionaryEntryUUID + "." + propertyName,
                                               dictionaryEntryPropertyUUID);
                                }
                            }
                        }
                    }
                } catch (SAXException | ParserConfigurationException | IOException | XPathExpressionException e) {
                    // One unreadable or malformed file aborts the whole scan; no partial map is
                    // returned.
                    throw new DarException("Failed to build custom reference map", e);
                }
            }
        }
        return result;
    }

    /**
     * Reassigns all three shared fields on each call, so they always hold compiled expressions
     * before use.
     */
    private static void initXPathExpressions() {
        try {
            CERTIFICATION_EXPRESSION = X_PATH.compile("/dictionaryEntry/certification");
            DICTIONARY_ENTRY_UUID_EXPRESSION = X_PATH.compile("/dictionaryEntry/uuid");
            DICTIONARY_ENTRY_PROPERTY_EXPRESSION = X_PATH.compile("/dictionaryEntry/dictionary-entry-properties/dictionary-entry-property");
        } catch (XPathExpressionException e) {
            throw new DarException("Failed to initialize XPath expressions", e);
        }
    }
}
