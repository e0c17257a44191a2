/*
 * Parses the XML that a PowerShell run produces into return values, parameter definitions or a
 * failure message. The constructor parses the text once into a DOM document, and each getter then
 * evaluates an XPath query against it. When the text is empty or fails to parse, the document
 * stays null and each getter returns an empty result instead of failing.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.WfaException;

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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parser class for PowerShell command execution results, implemented in XML.
 * <p>
 * Return values are read from the child nodes of /Objs/Obj/MS, keyed by their "N" attribute.
 * </p>
 */
public class PowerShellCommandExecutionResultParser implements ScriptExecutionResultParser {

  private static Logger logger = Logger.getLogger(PowerShellCommandExecutionResultParser.class);

  /**
   * Each matching MS node groups one object's properties, and its element children carry the
   * property name in an N attribute.
   */
  private static final String X_PATH_EXPRESSION_RESULT = "/Objs/Obj/MS";
  private static final String X_PATH_EXPRESSION_FAILURE_MESSAGE = "/Objs/Obj/ToString";

  /**
   * Null when the source was empty or unparseable, and each getter tests it first. xPath is set
   * whenever this is.
   */
  private Document document;
  private XPath xPath;

  /**
   * Constructor.
   * 
   * @param source
   *          xml source of the PowerShell command result
   */
  public PowerShellCommandExecutionResultParser(String source) {

    // no result value provided
    if (source == null || source.isEmpty()) {
      return;
    }

    xPath = XPathFactory.newInstance().newXPath();

    // parse xml document
    try {
      InputSource is = new InputSource(new StringReader(source));
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE makes parse throw SAXException, and a parser that lacks this feature throws
      // ParserConfigurationException here. Both land in the catch below and leave document null.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = factory.newDocumentBuilder().parse(is);
    } catch (SAXException | ParserConfigurationException | IOException e) {
      // The error is logged rather than rethrown, so a parse failure does not fail construction.
      logger.error("Failed to create DOM document from source '" + source + "'", e);
    }
  }

  @Override
  public String getFailureMessage() {
    if (document == null) {
      // Returns an empty string when nothing was parsed, but null below when the parse worked and
      // held no ToString text. ScriptBasedCommandExecutor throws only on a non-null message, so
      // the two cases behave differently there.
      return "";
    }

    try {
      XPathExpression xPathExpression = xPath.compile(X_PATH_EXPRESSION_FAILURE_MESSAGE);
      NodeList nodeList =
          (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
      // item(0) is null when no ToString node matched. In the replacements below, a CR LF pair
      // such as "a_x000D__x000A_b" becomes "a\n\nb", which is two newlines.
      if (nodeList.item(0) == null || nodeList.item(0).getTextContent() == null) {
        return null;
      }
      // Only the first ToString node is used; the tab escape becomes a tab and the line-break
      // escapes a newline.
      return nodeList.item(0).getTextContent()
          .replaceAll("_x000A_", "\n")
          .replaceAll("_x0009_", "\t")
          .replaceAll("_x000D_", "\n");
    } catch (XPathExpressionException | ClassCastException e) {
      throw new CommandExecutionException("Failed to read failure message", e);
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

      // Every child of every MS node is read, and whitespace text children return null attributes
      // and are skipped. A repeated N value overwrites the earlier one, so the last occurrence in
      // document order wins. The value is the element's full text, including its descendants.
      for (int index = 0; index < nodeList.getLength(); index++) {
        Node node = nodeList.item(index);
        for (int innerIndex = 0; innerIndex < node.getChildNodes().getLength(); innerIndex++) {
          Node innerNode = node.getChildNodes().item(innerIndex);

          if (innerNode.getAttributes() != null) {
            String key = innerNode.getAttributes().getNamedItem("N").getNodeValue();
            String value = innerNode.getTextContent();

            result.put(key, value);
          }
        }
      }
      return result;
    } catch (XPathExpressionException e) {
      throw new CommandExecutionException("Failed to handle command return values", e);
    }
  }

  /**
   * Gets parameter definitions.
   * 
   * @return parameter definitions
   * @throws CommandExecutionException
   *           if an exception occurs during xml parsing
   */
  public Set<ParameterDefinition> getParameterDefinitions() {
    if (document == null) {
      return Collections.emptySet();
    }

    try {
      XPathExpression xPathExpression = xPath.compile(X_PATH_EXPRESSION_RESULT);
      NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
      // Each MS node becomes one ParameterDefinition; these are the same nodes that
      // getReturnValues reads.
      return createParameterDefinitions(nodeList);
    } catch (XPathExpressionException e) {
      throw new CommandExecutionException("Failed to handle parameter definitions", e);
    }
  }

  private Set<ParameterDefinition> createParameterDefinitions(NodeList nodeList) {

    // The comparator decides both order and identity: a definition it ranks equal to one already
    // present is not added, so the first one wins.
    Set<ParameterDefinition> parameterDefinitions =
        new TreeSet<ParameterDefinition>(new ParameterDefinition.ParameterDefinitionComparator());
    for (int index = 0; index < nodeList.getLength(); index++) {
      Node node = nodeList.item(index);

      ParameterDefinition parameterDefinition = new ParameterDefinition();

      for (int innerIndex = 0; innerIndex < node.getChildNodes().getLength(); innerIndex++) {
        Node innerNode = node.getChildNodes().item(innerIndex);
        // Children are applied in document order. This matters because ValidValues and Aliases
        // read the type set by an earlier Type child, and a later Type child would overwrite what
        // they set.
        populate(parameterDefinition, innerNode);
      }
      parameterDefinitions.add(parameterDefinition);
    }
    return parameterDefinitions;
  }

  private void populate(ParameterDefinition parameterDefinition, Node node) {
    // Text children such as indentation return null attributes and are skipped, as in
    // getReturnValues; every element child is taken to carry an N attribute.
    if (node.getAttributes() == null) {
      return;
    }
    String nodeType = node.getAttributes().getNamedItem("N").getNodeValue();

    if ("Name".equals(nodeType)) {
      parameterDefinition.setName(node.getTextContent());
    } else if ("Type".equals(nodeType)) {
      parameterDefinition.setType(CommandParameterType.getType(node.getTextContent()));
    } else if ("IsMandatory".equals(nodeType)) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, including
      // empty text, gives false.
      parameterDefinition.setMandatory(Boolean.valueOf(node.getTextContent()));
    } else if ("HelpMessage".equals(nodeType)) {
      parameterDefinition.setDescription(node.getTextContent());
    } else if ("ValidValues".equals(nodeType) && !node.getTextContent().isEmpty()) {
      // A non-empty ValidValues list turns the parameter into an Enum holding the raw text. If the
      // type already set is Array, Boolean, Hashtable or XmlDocument, parsing aborts with
      // WfaException instead. An empty ValidValues leaves the type unchanged.
      CommandParameterType type = parameterDefinition.getType();
      if (type == CommandParameterType.Array
          || type == CommandParameterType.Boolean
          || type == CommandParameterType.Hashtable
          || type == CommandParameterType.XmlDocument) {
        throw new WfaException("Parameter '" + parameterDefinition.getName()
            + "' - ValidateSet cannot be specified for '" + type.name() + "' type.");
      }
      parameterDefinition.setType(CommandParameterType.Enum);
      parameterDefinition.setEnumValues(node.getTextContent());
    } else if ("Aliases".equals(nodeType)
        && !node.getTextContent().isEmpty()
        && node.getTextContent().endsWith("_" + CommandParameterType.Capacity.name())
        && (parameterDefinition.getType() == CommandParameterType.Integer || parameterDefinition
            .getType() == CommandParameterType.Long)) {
      // An alias ending in "_Capacity", such as "Size_Capacity", on an Integer or Long parameter
      // switches its type to Capacity; parameters of other types keep their type.
      parameterDefinition.setType(CommandParameterType.Capacity);
    }
  }
}
