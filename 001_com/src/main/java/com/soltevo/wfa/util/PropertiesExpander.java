/*
 * Substitutes ${name} placeholders in strings, or in whole text files, with values from a
 * name-to-value map given at construction. expand(String) does the substitution, and expand(File,
 * File) applies it to each line. expandFilterQuery first rejects the call when any map value
 * contains an SQL keyword, then substitutes the same way. The static getProperties lists the
 * placeholder names in a text, and the Set-based constructor can turn such names into a map of
 * defaults.
 */
package com.soltevo.wfa.util;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PropertiesExpander
{
    private static Logger logger = Logger.getLogger(PropertiesExpander.class);
    /**
     * Group 1 is the whole ${...} placeholder and group 2 its name, which may not contain $, { or
     * }; in "${a${b}}" only "${b}" matches.
     */
    private static final Pattern propertyPattern =
            Pattern.compile("[^\\$]*(\\$\\{([^\\$\\{\\}]+)\\})");
    private Map<String, String> properties;

    public PropertiesExpander(Map<String, String> srcProps)
    {
        // Keeps the caller's map itself, so later changes to that map show up in expansions.
        properties = srcProps;
    }

    public PropertiesExpander(Set<String> propertyNames, String defaultValue)
    {
        properties = new HashMap<String, String>();
        // Every name maps to the same default, e.g. names {a, b} with "0" give {a=0, b=0}.
        for(String property : propertyNames)
        {
            properties.put(property, defaultValue);
        }
    }


    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public String expand(String text)
    {
        // Null or empty text, or a null or empty map, leaves nothing to substitute, so the input
        // is returned as is.
        if (text == null || text.isEmpty() ||
                properties == null || properties.isEmpty())
        {
            return text;
        }

        StringBuilder sb = new StringBuilder();
        int start = 0;
        Matcher matcher = propertyPattern.matcher(text);
        while(matcher.find())
        {
            // The match also covers the non-$ prefix before the placeholder, so the text is copied
            // up to the start of group 1, not to the match start.
            sb.append(text, start, matcher.start(1));

            String wrappedPropertyName = matcher.group(1);
            // Strips "${" and "}" and trims, so "${ host }" looks up host; with {host=db1}, "x=${
            // host }:${port}" becomes "x=db1:${port}", and unknown names stay verbatim.
            String propertyName = wrappedPropertyName.substring(2, wrappedPropertyName.length() - 1).trim();
            if (properties.containsKey(propertyName))
            {
                sb.append(properties.get(propertyName));
            }
            else
            {
                sb.append(wrappedPropertyName);
            }
            start = matcher.end();
        }
        // Appends the tail after the last placeholder, or the whole text when nothing matched.
        sb.append(text, start, text.length());

        return sb.toString();
    }


    /**
     * Search for sql injection
     */
    public String expandFilterQuery(String text)
    {
        List<String> paramCheckList = new ArrayList<String>();
        paramCheckList.add(" OR ");
        paramCheckList.add("SELECT ");
        paramCheckList.add(" FROM ");
        paramCheckList.add(" UNION ");
        paramCheckList.add("SET ");
        paramCheckList.add("UPDATE ");
        paramCheckList.add(" WHERE ");
        paramCheckList.add("DELETE ");

        // Every value is uppercased, block comments, "--" and quote characters become spaces, and
        // runs of whitespace shrink to one space before the keyword test. For example, "1' or
        // '1'='1" becomes "1 OR 1 = 1", which contains " OR ", so WfaException is thrown before
        // the text is looked at.
        for ( String sqlType : paramCheckList){
            for (String val : properties.values()){
                String normalized = val.toUpperCase()
                        .replaceAll("(?s)/\\*.*?(\\*/|$)|--|['\"`]", " ")
                        .replaceAll("\\s+", " ");
                if (normalized.contains(sqlType)){
                    logger.info("Invalid parameters ="+val);
                    throw new WfaException("Invalid parameters ="+val);
                }
            }

        }

        // Once every value has passed the check, substitution works exactly as in expand(String).
        if (text == null || text.isEmpty() ||
                properties == null || properties.isEmpty())
        {
            return text;
        }

        StringBuilder sb = new StringBuilder();
        int start = 0;
        Matcher matcher = propertyPattern.matcher(text);
        while(matcher.find())
        {
            sb.append(text, start, matcher.start(1));

            String wrappedPropertyName = matcher.group(1);
            String propertyName = wrappedPropertyName.substring(2, wrappedPropertyName.length() - 1).trim();
            if (properties.containsKey(propertyName))
            {
                sb.append(properties.get(propertyName));
            }
            else
            {
                sb.append(wrappedPropertyName);
            }
            start = matcher.end();
        }
        sb.append(text, start, text.length());

        return sb.toString();
    }




    public void expand(File in, File out)
    {
        if (in == null)
        {
            throw new WfaException("Parameter 'in' cannot be null");
        }
        if (out == null)
        {
            throw new WfaException("Parameter 'out' cannot be null");
        }

        BufferedReader reader = null;
        PrintWriter writer = null;
        try
        {
            // Each line goes through expand(String) and is written with println, so the output
            // uses the platform line separator.
            reader = new BufferedReader(new FileReader(in));
            writer = new PrintWriter(out);

            String line;
            while ((line = reader.readLine()) != null)
            {
                String convertedLine = expand(line);
                writer.println(convertedLine);
            }
        }
        catch (IOException e)
        {
            // Read or write failures are rethrown as WfaException naming both files, and both
            // streams are closed in finally either way.
            throw new WfaException("Expanding '" + in + "' into '" + out + "' failed", e);
        }
        finally
        {
            FileUtils.silentClose(reader);
            FileUtils.silentClose(writer);
        }
    }

    public static Set<String> getProperties(String query)
    {
        // Names are trimmed and collected in a set, so "${a} ${ a }" yields only {a}; unlike
        // expand, a null query is not accepted here.
        Set<String> properties = new HashSet<String>();
        Matcher matcher = propertyPattern.matcher(query);
        while(matcher.find())
        {
            String wrappedPropertyName = matcher.group(1);
            String propertyName = wrappedPropertyName.substring(2, wrappedPropertyName.length() - 1).trim();
            properties.add(propertyName);
            matcher.end();
        }
        return properties;
    }
}
