/*
 * Exception raised when find-chart evaluation reaches an error node; it keeps the node and chart
 * so its messages can resolve the node's error text against the evaluation context and name the
 * chart.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.engine.context.Context;

import org.apache.log4j.Logger;

public class ErrorNodeReachedException extends FindChartException {
    private final static Logger logger = Logger.getLogger(ErrorNodeReachedException.class);

    private ErrorNode errorNode;
    private FindChart findChart;

    public ErrorNodeReachedException(Context context, ErrorNode errorNode, FindChart findChart) {
        super("FindChart evaluation reached an Error Node", context);
        this.errorNode = errorNode;
        this.findChart = findChart;
    }

    /**
     * Returns null for a null or empty error message, otherwise the message resolved through the
     * context; if resolving throws a RuntimeException it logs at info level and returns an
     * explanation that also suggests quoting literal text.
     */
    public String getResolvedErrorMessage() {
        try {
            return errorNode.getErrorMessage() != null && !errorNode.getErrorMessage().isEmpty() ? context.resolve(errorNode.getErrorMessage()) : null;
        } catch (RuntimeException e) {
            logger.info("failed to resolve error node error message: " + errorNode.getErrorMessage(), e);
            return "Evaluation of FindChart '" + findChart.getName() + "' reached an Error Node, but failed to resolve error message '" + errorNode.getErrorMessage() + "'. " +
                    "Note: If the error message input is intended to be a string literal, make sure it is enclosed in quotes.";
        }
    }

    /**
     * Three outcomes: with a non-empty message, the chart name plus the resolved text; if
     * resolving throws, the chart name plus the raw text; with no message, just the chart name.
     */
    @Override
    public String getMessage() {
        if (errorNode.getErrorMessage() != null && !errorNode.getErrorMessage().isEmpty()) {
            try {
                return "Evaluation of FindChart: '" + findChart.getName() + "' reached the following Error Node: '"
                        + context.resolve(errorNode.getErrorMessage()) + "'";
            } catch (RuntimeException e) {
                logger.info("failed to resolve error node error message: " + errorNode.getErrorMessage(), e);
                return "Evaluation of FindChart: '" + findChart.getName() + "' reached an Error Node. Failed resolving error message: " + errorNode.getErrorMessage();
            }
        }

        return "Evaluation of FindChart: '" + findChart.getName() + "' reached an Error Node.";
    }
}
