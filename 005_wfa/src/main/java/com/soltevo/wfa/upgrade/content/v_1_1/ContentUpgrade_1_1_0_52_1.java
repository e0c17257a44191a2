/*
 * Rewrites the type string of every user input in each workflow returned by getRelevantWorkFlows.
 * The int:, string: and String: prefixes become Enum:, and inputs with no type get String:. Types
 * that start with anything else, Enum: included, are left unchanged.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_1_1_0_52_1 extends AbstractContentUpgrade
{
    @Override
    public void upgrade(Set<BaseEntity> content)
    {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content))
        {
            for (UserInputGroup userInputGroup : workflow.getUserInputGroups())
            {
                for (UserInput userInput : userInputGroup.getUserInputs())
                {
                    String type = userInput.getType();

                    // Null is checked first because calling startsWith on a null type would throw.
                    // The String: set here is not turned into Enum: in the same pass, because the
                    // branches are exclusive.
                    if (type == null)
                    {
                        userInput.setType("String:");
                    }
                    else if (type.startsWith("int:"))
                    {
                        // String.replace changes every occurrence, not just the prefix, so
                        // int:1,int:2 becomes Enum:1,Enum:2.
                        userInput.setType(type.replace("int:", "Enum:"));
                    }
                    else if (type.startsWith("string:"))
                    {
                        userInput.setType(type.replace("string:", "Enum:"));
                    }
                    else if (type.startsWith("String:"))
                    {
                        userInput.setType(type.replace("String:", "Enum:"));
                    }
                }
            }
        }
    }
}
