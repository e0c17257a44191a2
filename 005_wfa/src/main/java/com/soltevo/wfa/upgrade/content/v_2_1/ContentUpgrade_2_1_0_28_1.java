package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

/**
 * Converts all the Break Point messages to be a valid expression understood by the Expression class.
 */
public class ContentUpgrade_2_1_0_28_1 extends AbstractContentUpgrade {

    /**
     * Converts all the breakpoint messages to be valid expressions.
     */
    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        Set<TabularWorkflow> tabularWorkflows = getRelevantWorkFlows(content);

        for (TabularWorkflow workflow : tabularWorkflows) {

            for (WorkflowCommand workflowCommand : workflow.getCommands()) {
                String breakpointComment = workflowCommand.getBreakpointComment();
                // Null and empty comments are kept as they are; an empty one is not turned into
                // ''.
                if (breakpointComment != null && breakpointComment.length() > 0) {
                    workflowCommand.setBreakpointComment(convertMessage(breakpointComment));
                }
            }
        }
    }

    /**
     * If the message is a plain text make it into a valid expression. If the message is already a valid expression
     * return it as is.
     *
     * @param message The original message
     * @return The converted one
     */
    String convertMessage(String message) {
        // Only the first and last characters are checked. A message wrapped in matching single or
        // double quotes is returned unchanged, inner quotes included.
        if ((message.startsWith("'") && message.endsWith("'"))
             || (message.startsWith("\"") && message.endsWith("\""))){
            // The message is already a valid expression
            return message;
        }

        // Escape all the single quotes that appear in the input
        message = message.replaceAll("'", "\\\\'");

        // Surround with quotes to make a valid expression
        message = "'" + message + "'";

        // Example: it's done becomes 'it\'s done'. Inner double quotes are not escaped.
        return message;
    }
}
