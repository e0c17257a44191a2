package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.StringBridge;

/**
 * Class that defines methods for indexing an execution condition of a row.
 *
 */
public class ExecutionConditionFunctionNamesBridge implements FieldBridge, StringBridge {

    /**
     * From the {@link ExpressionCondition}s embedded in the {@link TabularWorkflow},
     * extract all the function names and index them. This enables search by function name on
     * all the execution conditions of the {@link TabularWorkflow}.
     */
    @Override
    public void set(final String name, final Object value, final Document document,
            final LuceneOptions luceneOptions) {

        // Only a document built for a TabularWorkflow gets these fields; for any other owning
        // entity nothing is added.
        if (TabularWorkflow.class.getName().equals(document.getField("_hibernate_class").stringValue())) {
            // Any other condition type, or null, adds nothing.
            if (value instanceof ExpressionCondition) {

                ExpressionCondition expressionCondition = (ExpressionCondition) value;
                // Extracts function names from the expression and index each one separately
                indexFunctionsNames(document, luceneOptions, expressionCondition.getExpression());
            }
        }
    }

    /**
     * Extract all the function names within the given value and index each one separately.
     * This enables search by function name on all the various fields in the {@link TabularWorkflow}.
     */
    private void indexFunctionsNames(final Document document, final LuceneOptions luceneOptions,
            final String valueToIndex) {
        
        // indexing TEXT value
        if (valueToIndex != null && !  valueToIndex.isEmpty()) {
            // Extract the function calls from the text value
            Pattern pattern = Pattern.compile("(\\w+)\\s*\\(");
            // Any identifier followed by optional whitespace and "(" counts as a call: "max (a,
            // min(b))" yields "max" then "min".
            Matcher matcher = pattern.matcher(valueToIndex);

            // Each match is added under the fixed field name, not the name passed to set, and a
            // name found twice is added twice.
            while (matcher.find()) {
                // Add the function name as the field value
                luceneOptions.addFieldToDocument("rows.commandDetailsList.executionCondition", matcher.group(1), document);
            }
        }
    }

    /**
     * Convert the given object to a string.
     */
    @Override
    public String objectToString(final Object object) {
        // A null object throws NullPointerException here.
        return object.toString();
    }
}
