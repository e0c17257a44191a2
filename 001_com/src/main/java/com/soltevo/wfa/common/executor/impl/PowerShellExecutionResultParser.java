/*
 * Reads the XML that PowerShell writes under -OutputFormat XML, parsing it once in the constructor
 * into a DOM that three read methods query with XPath. getFailureMessage takes the text of the
 * first /Objs/Obj/ToString element. getReturnValues and getParameterDefinitions both walk each
 * /Objs/Obj/MS element and read its child elements by their N attribute, building either one flat
 * name-to-text map or one Parameter per MS element. An empty or unparsable source leaves the
 * document null, and all three read methods then return an empty result without querying.
 */
package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ParameterType;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PowerShellExecutionResultParser implements ScriptExecutionResultParser {

    private static Logger logger = Logger.getLogger(PowerShellExecutionResultParser.class);

    /**
     * Each MS element under a top-level Obj holds one group of named child elements; the same path
     * feeds both the return values and the parameter definitions.
     */
    private static final String X_PATH_EXPRESSION_RESULT = "/Objs/Obj/MS";
    private static final String X_PATH_EXPRESSION_FAILURE_MESSAGE = "/Objs/Obj/ToString";

    /**
     * Null when the source was empty or failed to parse; each read method checks this before
     * touching xPath, which is also null when the source was empty.
     */
    private Document document;
    private XPath xPath;

    public PowerShellExecutionResultParser(String source) {

        // Returning here leaves both document and xPath null, so nothing is parsed for empty
        // output.
        if (StringUtils.isEmpty(source)) {
            return;
        }

        xPath = XPathFactory.newInstance().newXPath();
        try {
            InputSource is = new InputSource(new StringReader(source));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The script output never needs a DTD; refuse it so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(is);
        } catch (SAXException | ParserConfigurationException | IOException e) {
            // The parse error is only logged, so the caller still gets a parser whose methods
            // return empty results.
            logger.error("Failed to create DOM document from source '" + source + "'", e);
        }
    }

    @Override
    public String getFailureMessage() {

        // An empty string, not null, is returned here; ScriptHandlerBaseImpl treats any non-null
        // failure message as an error and throws it.
        if (document == null) {
            return "";
        }

        try {
            XPathExpression xPathExpression = xPath.compile(X_PATH_EXPRESSION_FAILURE_MESSAGE);
            NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

            // Null means no ToString element was found, which the caller reads as error-stream
            // output that is not a failure.
            if (nodeList.item(0) == null || nodeList.item(0).getTextContent() == null) {
                return null;
            } else {
                // Line feed, tab and carriage return escapes are turned back into characters,
                // carriage return also becoming a newline, so 'a_x000D__x000A_b' ends up as a, two
                // newlines, b.
                String failureMessage = nodeList.item(0).getTextContent()
                        .replaceAll("_x000A_", "\n").replaceAll("_x0009_", "\t").replaceAll("_x000D_", "\n");
                return failureMessage;
            }
        } catch (XPathExpressionException | ClassCastException e) {
            throw new ScriptExecutionException("Failed to read failure message", e);
        }
    }

    @Override
    public Map<String, String> getReturnValues() {

        if (document == null) {
            return Collections.emptyMap();
        }

        try {
            XPathExpression xPathExpression = xPath.compile(X_PATH_EXPRESSION_RESULT);

            NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

            Map<String, String> result = new HashMap<>();

            // Values from every MS element are merged into one map; a repeated N name keeps the
            // value that comes last in document order.
            for (int index = 0; index < nodeList.getLength(); index++) {
                Node node = nodeList.item(index);
                for (int innerIndex = 0; innerIndex < node.getChildNodes().getLength(); innerIndex++) {
                    Node innerNode = node.getChildNodes().item(innerIndex);
                    // Text nodes between elements have null attributes and are skipped; an element
                    // without an N attribute makes getNamedItem return null, and the next line
                    // then throws NullPointerException.
                    if (innerNode.getAttributes() != null) {
                        String key = innerNode.getAttributes().getNamedItem("N").getNodeValue();
                        String value = innerNode.getTextContent();

                        result.put(key, value);
                    }
                }
            }

            return result;
        } catch (XPathExpressionException e) {
            throw new ScriptExecutionException("Failed to handle script return values", e);
        }
    }

    /**
     * Used by PowerShellScriptHandlerImpl on the output of its Get-Parameter run; returns a sorted
     * set that is empty when there is no document.
     */
    public Set<Parameter> getParameterDefinitions() {

        if (document == null) {
            return new TreeSet<>(new Parameter.ParameterComparator());
        }

        try {
            XPathExpression xPathExpression = xPath.compile(X_PATH_EXPRESSION_RESULT);
            NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

            return createParameterDefinitions(nodeList);
        } catch (XPathExpressionException e) {
            throw new ScriptExecutionException("Failed to handle parameter definitions", e);
        }
    }

    private Set<Parameter> createParameterDefinitions(NodeList nodeList) {

        // Ordering and de-duplication follow Parameter.ParameterComparator, so parameters it deems
        // equal are kept once.
        Set<Parameter> parameterDefinitions = new TreeSet<>(new Parameter.ParameterComparator());

        for (int index = 0; index < nodeList.getLength(); index++) {
            Node node = nodeList.item(index);

            // One Parameter per MS element, filled from that element's child elements in document
            // order.
            Parameter parameterDefinition = new Parameter();

            for (int innerIndex = 0; innerIndex < node.getChildNodes().getLength(); innerIndex++) {
                Node innerNode = node.getChildNodes().item(innerIndex);
                if (innerNode.getAttributes() != null) {
                    populate(parameterDefinition, innerNode);
                }
            }

            parameterDefinitions.add(parameterDefinition);
        }

        return parameterDefinitions;
    }

    /**
     * Sets one field per child according to its N attribute and ignores other names; ValidValues
     * and Aliases read the type set so far, so they see the declared type only when the Type child
     * comes before them.
     */
    private void populate(Parameter parameterDefinition, Node node) {

        String nodeType = node.getAttributes().getNamedItem("N").getNodeValue();

        if ("Name".equals(nodeType)) {
            parameterDefinition.setName(node.getTextContent());
        } else if ("Type".equals(nodeType)) {
            parameterDefinition.setType(ParameterType.getType(node.getTextContent()));
        } else if ("IsMandatory".equals(nodeType)) {
            // Boolean.valueOf gives true only for the text true in any letter case; any other text
            // makes the parameter optional.
            parameterDefinition.setMandatory(Boolean.valueOf(node.getTextContent()));
        } else if ("HelpMessage".equals(nodeType)) {
            parameterDefinition.setDescription(node.getTextContent());
        } else if ("ValidValues".equals(nodeType) && !node.getTextContent().isEmpty()) {
            ParameterType type = parameterDefinition.getType();
            if (type == ParameterType.Array || type == ParameterType.Boolean || type == ParameterType.Hashtable || type == ParameterType.XmlDocument) {
                throw new WfaException("Parameter '" + parameterDefinition.getName() + "' - ValidateSet cannot be specified for '" + type.name() + "' type.");
            }
            parameterDefinition.setType(ParameterType.Enum);
            parameterDefinition.setEnumValues(node.getTextContent());
        } else if ("Aliases".equals(nodeType) && !node.getTextContent().isEmpty()) {
            // An alias text ending in '_Capacity' turns an Integer or Long parameter into
            // Capacity, and one ending in '_Password' turns a String into Password; e.g. Type
            // Integer with alias 'Size_Capacity' gives Capacity, while other pairings keep the
            // declared type.
            if (node.getTextContent().endsWith("_" + ParameterType.Capacity.name())
                    && (parameterDefinition.getType() == ParameterType.Integer || parameterDefinition.getType() == ParameterType.Long)) {
                parameterDefinition.setType(ParameterType.Capacity);
            } else if (node.getTextContent().endsWith("_" + ParameterType.Password.name()) && parameterDefinition.getType() == ParameterType.String) {
                parameterDefinition.setType(ParameterType.Password);
            }
        }
    }
}
