package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowUserInputValue;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowValue;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.simple.FilterParameterValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.StringBridge;

/**
 * Class that defines methods for indexing use variable values and selectors
 * based on search criteria.
 *
 */
public class FindFunctionNamesBridge implements FieldBridge, StringBridge {

    /**
     * From the user variables of the table WF, extract all the function names and index them. This
     * enables search by function name on all the member variables of the TabularWorkflow.
     */
    @Override
    public void set(final String name, final Object value, final Document document,
            final LuceneOptions luceneOptions) {

        // Only a document built for a TabularWorkflow gets these fields; for any other owning
        // entity nothing is added.
        if (TabularWorkflow.class.getName().equals(document.getField("_hibernate_class").stringValue())) {
            // The checks run in this order and only the first matching type is indexed; any other
            // type, or null, adds nothing.
            if (value instanceof IncrementalNamingValue) {
                IncrementalNamingValue incrementalNamingValue = (IncrementalNamingValue) value;
                // The four policy strings are each scanned, and null or empty ones add nothing.
                // The policy itself must be non-null.
                indexFunctionsNames(name, document, luceneOptions, incrementalNamingValue
                        .getIncrementalNamingPolicy().getIncrementBy());
                indexFunctionsNames(name, document, luceneOptions, incrementalNamingValue
                        .getIncrementalNamingPolicy().getSuffix());
                indexFunctionsNames(name, document, luceneOptions, incrementalNamingValue
                        .getIncrementalNamingPolicy().getIfFound());
                indexFunctionsNames(name, document, luceneOptions, incrementalNamingValue
                        .getIncrementalNamingPolicy().getIfNotFound());
                // The policy's resource selector is optional and is skipped when absent.
                if (incrementalNamingValue.getIncrementalNamingPolicy().getResourceSelector() != null) {
                    indexResourceSelector(name, document, luceneOptions, incrementalNamingValue
                            .getIncrementalNamingPolicy().getResourceSelector());
                }
            } else if (value instanceof ExpressionValue) {
                ExpressionValue expressionValue = (ExpressionValue) value;
                // Extracts function names from the expression and index each one separately
                indexFunctionsNames(name, document, luceneOptions, expressionValue.getValue());
            } else if (value instanceof ResourceSelectorValue) {
                ResourceSelectorValue resourceSelectorValue = (ResourceSelectorValue) value;
                // Extracts function names from the resource selector and index each one separately
                indexResourceSelector(name, document, luceneOptions, resourceSelectorValue.getResourceSelector());
            } else if (value instanceof ChildWorkflowValue) {
                ChildWorkflowValue childWorkflowValue = (ChildWorkflowValue) value;
                // Only the child workflow's user input values are scanned.
                indexChildWorkflowValue(name, document, luceneOptions, childWorkflowValue);
            }
        }
    }

    /**
     * Extract all the function names within the given resource selector and index each one separately.
     * This enables search by function name on all the various fields in the {@link TabularWorkflow}.
     */
    private void indexResourceSelector(String name, Document document, LuceneOptions luceneOptions,
            ResourceSelector resourceSelector) {
        // This requires a non-null filter parameter list, and an empty list adds nothing.
        indexFunctionsNames(name, document, luceneOptions, resourceSelector.getErrorMessage());

        for (FilterParameterValue filterParameterValue : resourceSelector.getFilterParamValues()) {
            indexFunctionsNames(name, document, luceneOptions, filterParameterValue.getValue());
        }

        // instanceof is false for null and for non-expression conditions, so those add nothing.
        if (resourceSelector.getExecutionCondition() instanceof ExpressionCondition) {
            ExpressionCondition expressionCondition = (ExpressionCondition) resourceSelector.getExecutionCondition();
            indexFunctionsNames(name, document, luceneOptions, expressionCondition.getExpression());
        }
    }

    /**
     * Extract all the function names within the given child workflow value and index each one separately.
     * This enables search by function name on all the various fields in the {@link TabularWorkflow}.
     */
    private void indexChildWorkflowValue(String name, Document document, LuceneOptions luceneOptions,
            ChildWorkflowValue childWorkflowValue) {
        for (ChildWorkflowUserInputValue childWorkflowUserInputValue : childWorkflowValue
                .getChildWorkflowUserInputValues()) {
            indexFunctionsNames(name, document, luceneOptions, childWorkflowUserInputValue.getUserInputValue());
        }
    }

    /**
     * Extract all the function names within the given value and index each one separately.
     * This enables search by function name on all the various fields in the {@link TabularWorkflow}.
     */
    private void indexFunctionsNames(final String name, final Document document, final LuceneOptions luceneOptions,
            final String valueToIndex) {
        
        // indexing TEXT value
        if (valueToIndex != null && !  valueToIndex.isEmpty()) {
            // Extract the function calls from the text value
            Pattern pattern = Pattern.compile("(\\w+)\\s*\\(");
            // Any identifier followed by optional whitespace and "(" counts as a call: "max (a,
            // min(b))" yields "max" then "min".
            Matcher matcher = pattern.matcher(valueToIndex);

            while (matcher.find()) {
                // Add the function name as the field value
                String functionName = matcher.group(1);
                // "value" is appended with no separator, so the name "input" gives the field
                // "inputvalue".
                String fieldName = name + "value";
                luceneOptions.addFieldToDocument(fieldName, functionName, document);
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
