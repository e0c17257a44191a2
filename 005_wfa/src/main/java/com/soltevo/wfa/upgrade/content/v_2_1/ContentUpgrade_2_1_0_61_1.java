/*
 * Rewrites license names inside the SQL of query-based user inputs for each relevant tabular
 * workflow. upgrade visits every user input and passes the query of single-select and multi-select
 * query types to getUpdatedQueryIfFixIsRequired. That helper applies a chain of case-insensitive
 * regex replacements, but only when the query references cm_storage.cluster_license. It returns
 * null when no rule fired, so untouched queries are never reassigned, and other input types are
 * skipped.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.QueryMultiSelectUserInputType;
import com.soltevo.wfa.engine.workflow.QueryUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Fix items naming at cluster_license, used at the user inputs SnapMirrorDP, SnapManagerSuite,
 * FlexVolHPO, StripedVolume and SPA.
 */

public class ContentUpgrade_2_1_0_61_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        Set<TabularWorkflow> workflows = getRelevantWorkFlows(content);

        for (TabularWorkflow workflow : workflows) {
            List<UserInput> allUserInputs = workflow.getAllUserInputs();

            for (UserInput userInput : allUserInputs) {
                if (userInput.getType() == UserInputType.Type.QUERY) {
                    // The cast assumes a QUERY input always carries a QueryUserInputType; the
                    // multi-select branch makes the same assumption for its own type.
                    QueryUserInputType type = (QueryUserInputType) userInput.getUserInputType();
                    String updatedQuery = getUpdatedQueryIfFixIsRequired(type.getQuery());
                    if (updatedQuery != null)
                        type.setQuery(updatedQuery);
                } else if (userInput.getType() == UserInputType.Type.QUERY_MULTI_SELECT) {
                    QueryMultiSelectUserInputType type = (QueryMultiSelectUserInputType) userInput.getUserInputType();
                    String updatedQuery = getUpdatedQueryIfFixIsRequired(type.getQuery());
                    if (updatedQuery != null)
                        type.setQuery(updatedQuery);
                }
            }
        }
    }


    /**
     * The query must be non-null, since contains is called on it directly. Each replacement runs
     * on the output of the previous one.
     */
    private String getUpdatedQueryIfFixIsRequired(String query) {
        String updatedQuery = query;
        boolean isFixRequired = false;

        // This gate is case-sensitive, unlike the rules below, so a query that only mentions
        // CM_STORAGE.CLUSTER_LICENSE yields null and is left as is.
        if (updatedQuery.contains("cm_storage.cluster_license")) {

            if (StringUtils.containsIgnoreCase(updatedQuery, "SnapMirror_DP") || StringUtils.containsIgnoreCase(updatedQuery, "SnapMirrorDP")) {
                // The optional underscore covers both spellings: "SnapMirror_DP" and
                // "snapmirrordp" both become "snapmirror", which no longer matches, so a second
                // run changes nothing.
                updatedQuery = updatedQuery.replaceAll("(?i)SnapMirror(_?)DP", "snapmirror");
                isFixRequired = true;
            }

            if (StringUtils.containsIgnoreCase(updatedQuery, "SnapManager_Suite")) {
                updatedQuery = updatedQuery.replaceAll("(?i)SnapManager_Suite", "SnapManagerSuite");
                isFixRequired = true;
            }

            // The replacement text is fixed, so "flexvolhpo" becomes "FlexVol_HPO" and the
            // original letter case is lost. The result contains no "FlexVolHPO", so a rerun leaves
            // it alone.
            if (StringUtils.containsIgnoreCase(updatedQuery, "FlexVolHPO")) {
                updatedQuery = updatedQuery.replaceAll("(?i)FlexVolHPO", "FlexVol_HPO");
                isFixRequired = true;
            }

            if (StringUtils.containsIgnoreCase(updatedQuery, "StripedVolume")) {
                updatedQuery = updatedQuery.replaceAll("(?i)StripedVolume", "Striped_Volume");
                isFixRequired = true;
            }

            // Every case-insensitive occurrence of these letters as a whole word is replaced,
            // wherever it appears in the query.
            if (StringUtils.containsIgnoreCase(updatedQuery, "SPA")) {
                // The contains test above is looser than this word-bounded pattern. A query
                // holding "spa" only inside a longer word, such as "workspace", still sets
                // isFixRequired and is returned with no change.
                updatedQuery = updatedQuery.replaceAll("(?i)\\bSPA\\b", "snapprotectapps");
                isFixRequired = true;
            }
        }

        // Returning null rather than the unchanged string is what lets upgrade skip calling
        // setQuery.
        if (isFixRequired) {
            return updatedQuery;
        }
        return null;
    }

}
