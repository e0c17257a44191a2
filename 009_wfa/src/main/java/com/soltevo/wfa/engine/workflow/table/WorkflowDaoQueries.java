/*
 * Collects native SQL as string constants for data access code in this package. Most queries list
 * the names of workflows that use a policy, dictionary entry, finder, command or a filter reached
 * through a private finder. Many of them walk from workflow through rows, command details and
 * mapped objects to define objects or resource selectors, and differ only in the last hops. Three
 * queries find orphaned resource selectors, private finders and private filters; each level counts
 * as orphaned only once the level above stops referring to it, so they catch everything in one
 * pass only when run and cleared in that order. The rest list execution headers, user-visible
 * production workflow ids and custom HTTP path candidates.
 */
package com.soltevo.wfa.engine.workflow.table;

/**
 * Every constant is package-private static text, so only classes in this package read them;
 * parameters use the :name form and are bound by whoever runs the query.
 */
public class WorkflowDaoQueries {

    /**
     * Yields each workflow once, via DISTINCT, when any node of any of its find charts has
     * dictionary_entry_policy_id equal to :policyId; the match is decided by that node column
     * alone.
     */
    static final String WORKFLOW_NAMES_BY_POLICY_ID_VIA_DEFINE_NODE = "SELECT DISTINCT workflow.name " +
                                                              "FROM wfa.workflow AS workflow " +
                                                              "JOIN wfa.find_chart AS fc ON workflow.id = fc.workflow_id " +
                                                              "JOIN wfa.find_chart_node AS node ON fc.id = node.find_chart_id " +
                                                              "JOIN wfa.dictionary_entry_policy AS policy " +
                                                                  "ON node.dictionary_entry_policy_id = :policyId";

/**
 * Same shape as the define-node query, but it reaches the define object through workflow rows,
 * their command details and mapped objects, and that define object's dictionary_entry_policy_id
 * must equal :policyId.
 */
static final String WORKFLOW_NAMES_BY_POLICY_ID_VIA_DEFINE_OBJECT = "SELECT DISTINCT workflow.name " +
                                                              "FROM wfa.workflow AS workflow " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = workflow.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON row.id = wcd.workflow_row_id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcd.id = wcmo.workflow_command_details_id " +
                                                              "JOIN wfa.workflow_define_object AS define_object ON define_object.id = wcmo.workflow_define_object_id " +
                                                              "JOIN wfa.dictionary_entry_policy AS policy ON define_object.dictionary_entry_policy_id = :policyId";
/**
 * ${queueName} and the ${filter...} markers must be replaced as text before running, each filter
 * with empty text or a fragment starting with AND, since they follow the WHERE condition. The
 * inner query gives one row per WorkflowJob execution, highest id first, with MIN and MAX of its
 * job_history ids in that queue. Example: history ids 10, 14, 19 give start_time from row 10 and
 * end_time and latest_status_change from row 19, plus breakpoint_comment from row 19's message
 * only if its status is PAUSED. Child-workflow results are kept out of the status join.
 */
static final String LATEST_WORKFLOW_EXECUTION_HEADERS =
"\n" +
"SELECT\n" +
"  workflow_job_execution.*,\n" +
"  jh2.time                   AS latest_status_change,\n" +
"  IF( jh2.status = 'PAUSED',jh2.message,NULL) AS breakpoint_comment,\n" +
"  jh1.time AS 'start_time',\n" +
"  jh2.time AS 'end_time'\n" +
"FROM (SELECT\n" +
"        je.id,\n" +
"        je.next_planned_execution,\n" +
"        je.status,\n" +
"        je.phase,\n" +
"        je.reservation_cleaned,\n" +
"        jc.workflow_name,\n" +
"        jc.workflow_id,\n" +
"        jc.created,\n" +
"        jc.workflow_execution_comment,\n" +
"        wes.current_command_index,\n" +
"        wes.commands_number,\n" +
"        wes.last_update_time,\n" +
"        user.name                     AS user_name,\n" +
"        jsi.type                      AS schedule_type,\n" +
"        MAX(h.id)                     AS max_id,\n" +
"        MIN(h.id)                     AS min_id,\n" +
"        sa.id                         AS association_id,\n" +
"        jsi.schedule_name             AS schedule_name\n" +
"      FROM wfa.job_execution AS je\n" +
"        LEFT JOIN wfa.job_configuration AS jc\n" +
"          ON je.job_configuration_id = jc.id\n" +
"        LEFT JOIN wfa.workflow_execution_result AS wer\n" +
"          ON wer.job_execution_id = je.id\n" +
"          AND wer.is_child_workflow_execution_result IS FALSE\n" +
"        LEFT JOIN wfa.workflow_execution_status AS wes\n" +
"          ON wer.workflow_execution_status_id = wes.id\n" +
"        LEFT JOIN wfa.user AS user\n" +
"          ON user.id = jc.user_id\n" +
"        LEFT JOIN wfa.job_schedule_info AS jsi\n" +
"          ON jsi.id = jc.job_schedule_info_id\n" +
"        LEFT JOIN wfa.schedule_association sa\n" +
"          ON jc.schedule_association_id = sa.id\n" +
"        LEFT JOIN wfa.job_history AS h\n" +
"          ON h.job_execution_id = je.id\n" +
"          AND h.queue = '${queueName}'\n" +
"      WHERE jc.type = 'WorkflowJob' ${filter.by.execution.job.id} ${filter.by.workflow.ids}\n" +
"      ${filter.by.execution.highest.job.id} \n" +
"      ${filter.by.execution.to.date} ${filter.by.execution.from.date}\n" +
"       ${filter.by.execution.user.name} ${filter.by.execution.job.status}\n" +
"       GROUP BY je.id DESC\n" +
"      ORDER BY je.id DESC) workflow_job_execution\n" +
"  LEFT JOIN wfa.job_history AS jh1\n" +
"    ON jh1.id = workflow_job_execution.min_id\n" +
"  LEFT JOIN wfa.job_history AS jh2\n" +
"    ON jh2.id = workflow_job_execution.max_id\n";

    /**
     * Finds workflows whose find chart nodes point at :dictionaryEntryId directly, walking node to
     * find chart to workflow; DISTINCT collapses several matching nodes in one workflow.
     */
    static final String WORKFLOW_NAMES_USING_DICTIONARY_ENTRY_IN_FINDCHART_NODE = "SELECT DISTINCT twf.name " +
                                                              "FROM wfa.find_chart_node AS fcn " +
                                                              "JOIN wfa.find_chart AS fc ON fcn.find_chart_id = fc.id " +
                                                              "JOIN wfa.workflow AS twf ON twf.id = fc.workflow_id " +
                                                              "WHERE fcn.dictionary_entry_id = :dictionaryEntryId";

    /**
     * Uses implicit comma joins and reaches command details through workflow_command rather than
     * workflow_row; only commands whose definition type is SEARCH_OR_DEFINE count, and the match
     * is on the mapped object's dictionary_entry_id.
     */
    static final String WORKFLOW_NAMES_USING_DICTIONARY_ENTRY_IN_SEARCH_OR_DEFINE = "SELECT DISTINCT wf.name " +
                                                               " FROM wfa.workflow wf, " +
                                                               " wfa.workflow_command wc, wfa.workflow_command_details wcd, " +
                                                               "wfa.workflow_command_mapped_object wcmo, wfa.command_definition cd " +
                                                               " WHERE wc.workflow_id = wf.id AND wcd.workflow_command_id = wc.id AND wc.command_definition_id = cd.id AND cd.type = 'SEARCH_OR_DEFINE' " +
                                                               " AND wcmo.workflow_command_details_id = wcd.id AND wcmo.dictionary_entry_id = :dictionaryEntryId";

    /**
     * Covers row loops: a row's loop info names a resource selector, and the workflow matches when
     * that selector's dictionary_entry_id is :dictionaryEntryId.
     */
    static final String WORKFLOW_NAMES_USING_DICTIONARY_ENTRY_IN_RESOURCE_SELECTOR_FOR_LOOPS = "SELECT DISTINCT\n" +
            "  w.name\n" +
            "FROM wfa.workflow w,\n" +
            "  wfa.workflow_row r,\n" +
            "  wfa.workflow_row_loop_info rli,\n" +
            "  wfa.workflow_resource_selector rs\n" +
            "WHERE r.workflow_id = w.id \n" +
            "    AND\trli.workflow_row_id = r.id\n" +
            "    AND rli.workflow_resource_selector_id = rs.id\n" +
            "    AND rs.dictionary_entry_id = :dictionaryEntryId";

    /**
     * Covers user inputs, walking workflow to input group to input to input type and matching on
     * the type's dictionary_entry_id; with the three queries above it completes the
     * dictionary-entry paths.
     */
    static final String WORKFLOW_NAMES_USING_DICTIONARY_ENTRY_IN_USER_INPUTS = "SELECT DISTINCT\n" +
            "  w.name\n" +
            "FROM wfa.workflow w,\n" +
            "wfa.workflow_user_input_group grp,\n" +
            "wfa.workflow_user_input inp,\n" +
            "wfa.workflow_user_input_type intype\n" +
            "WHERE grp.workflow_id = w.id\n" +
            "AND inp.workflow_user_input_group_id = grp.id\n" +
            "AND intype.id = inp.workflow_user_input_type_id\n" +
            "AND intype.dictionary_entry_id = :dictionaryEntryId";

    /**
     * Has no DISTINCT, so a workflow comes back once per find chart node that uses the finder;
     * joining the finder table and testing finder.id = :finderId selects the same rows as testing
     * node.finder_id directly.
     */
    static final String WORKFLOW_NAMES_USING_FINDER_IN_FINDCHARTS = "SELECT wf.name " +
                                                              "FROM wfa.finder as finder, wfa.find_chart_node AS node, wfa.find_chart AS fc, wfa.workflow AS wf " +
                                                              "WHERE finder.id = node.finder_id " +
                                                              "AND fc.workflow_id = wf.id " +
                                                              "AND fc.id = node.find_chart_id " +
                                                              "AND finder.id = :finderId";

    /**
     * Finder use through row loops: loop info points to a resource selector whose finder_id is the
     * finder, giving one row per matching loop.
     */
    static final String WORKFLOW_NAMES_USING_FINDER_IN_LOOPS = "SELECT wf.name " +
    											 "FROM wfa.workflow AS wf " +
    											 "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
    											 "JOIN wfa.workflow_row_loop_info AS rli ON rli.workflow_row_id = row.id " +
    											 "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = rli.workflow_resource_selector_id " +
    											 "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                 "WHERE finder.id = :finderId";

    /**
     * Finder use through a search object: a command mapped object's resource selector names the
     * finder.
     */
    static final String WORKFLOW_NAMES_USING_FINDER_IN_SEARCH_OBJECT = "SELECT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = wcmo.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "WHERE finder.id = :finderId";


    /**
     * Finder use inside incremental naming: a define object's property value refers to an
     * incremental naming policy whose own resource selector names the finder.
     */
    static final String WORKFLOW_NAMES_USING_FINDER_IN_INCREMENTAL_NAMING = "SELECT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
                                                              "JOIN wfa.workflow_define_object AS wdo ON wcmo.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_define_object_property_value AS wdopv ON wdopv.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_incremental_naming_policy AS winp ON wdopv.workflow_incremental_naming_policy_id = winp.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = winp.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "WHERE finder.id = :finderId";

    /**
     * One hop shorter than the incremental-naming path, because the property value holds the
     * resource selector directly. The four selector-based finder queries differ only in which
     * table holds the selector id: loop info, mapped object, naming policy or property value.
     */
    static final String WORKFLOW_NAMES_USING_FINDER_IN_ATTRIBUTE = "SELECT wf.name " +
            "FROM wfa.workflow AS wf " +
            "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
            "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
            "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
            "JOIN wfa.workflow_define_object AS wdo ON wcmo.workflow_define_object_id = wdo.id " +
            "JOIN wfa.workflow_define_object_property_value AS wdopv ON wdopv.workflow_define_object_id = wdo.id " +
            "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = wdopv.workflow_resource_selector_id " +
            "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
            "WHERE finder.id = :finderId";

    /**
     * Matches on the workflow_command's command_definition_id, with the cd join only requiring the
     * definition row to exist; a workflow that uses the command several times comes back once per
     * use.
     */
    static final String WORKFLOW_NAMES_USING_COMMAND = "SELECT wf.name " +
                                                       "FROM wfa.workflow_command AS wc, wfa.command_definition AS cd, wfa.workflow AS wf " +
                                                       "WHERE wc.command_definition_id = cd.id " +
                                                       "AND wc.workflow_id = wf.id " +
                                                       "AND cd.id = :commandId";

    /**
     * Anti-join: each LEFT JOIN stays null only when no row of that table refers to the selector,
     * so a selector is orphaned when no incremental naming policy, mapped object, property value
     * or row loop info refers to it. Example: a selector used only by a loop row has a non-null
     * wrli.id and is left out. An orphan yields exactly one row, since every join found nothing.
     */
    static final String IDS_OF_ORPHAN_RESOURCE_SELECTORS = "SELECT rs.id FROM wfa.workflow_resource_selector AS rs " +
                                                              "LEFT JOIN wfa.workflow_incremental_naming_policy AS win ON win.workflow_resource_selector_id = rs.id " +
                                                              "LEFT JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_resource_selector_id = rs.id " +
                                                              "LEFT JOIN wfa.workflow_define_object_property_value AS wdopv ON wdopv.workflow_resource_selector_id = rs.id " +
                                                              "LEFT JOIN wfa.workflow_row_loop_info AS wrli ON wrli.workflow_resource_selector_id = rs.id " +
                                                              "WHERE win.id IS NULL " +
                                                              "AND wcmo.id IS NULL " +
                                                              "AND wdopv.id IS NULL " +
                                                              "AND wrli.id IS NULL";

    /**
     * Reports only private finders that no resource selector refers to, so orphan selectors must
     * be removed first for finders they alone held to show up here; shared finders are never
     * listed.
     */
    static final String IDS_OF_ORPHAN_FINDERS = "SELECT f.id FROM wfa.finder AS f " +
                                                "LEFT JOIN wfa.workflow_resource_selector AS rs ON rs.finder_id = f.id " +
                                                "WHERE f.private_finder = TRUE " +
                                                "AND rs.id IS NULL;";

    /**
     * A private filter counts as orphaned once no finder_filter row links it to any finder, so
     * filters freed by removing finders appear only after those finders' finder_filter rows are
     * gone.
     */
    static final String IDS_OF_ORPHAN_FILTERS = "SELECT filter.id " +
                                                    "FROM wfa.filter AS filter " +
                                  "LEFT JOIN wfa.finder_filter AS finder_filter " +
                                  "ON finder_filter.filter_id = filter.id " +
                                  "WHERE filter.private_filter = TRUE AND finder_filter.finder_id IS NULL;";

    /**
     * Filter use is traced only through private finders, so a filter reached only via a shared
     * finder is not reported by any of these four queries. This path goes from mapped object to
     * resource selector to finder to finder_filter, deduplicated with DISTINCT.
     */
    static final String WORKFLOW_NAMES_USING_FILTER_VIA_PRIVATE_FINDER_IN_SEARCH_OBJECT = "SELECT DISTINCT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = wcmo.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "JOIN wfa.finder_filter AS ff ON ff.finder_id = finder.id " +
                                                              "WHERE finder.private_finder = 1 AND ff.filter_id = :filterId";

    /**
     * Incremental-naming path to the private finder; without DISTINCT, a workflow repeats once per
     * matching row chain.
     */
    static final String WORKFLOW_NAMES_USING_FILTER_VIA_PRIVATE_FINDER_IN_INCREMENTAL_NAMING = "SELECT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
                                                              "JOIN wfa.workflow_define_object AS wdo ON wcmo.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_define_object_property_value AS wdopv ON wdopv.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_incremental_naming_policy AS winp ON wdopv.workflow_incremental_naming_policy_id = winp.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = winp.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "JOIN wfa.finder_filter AS ff ON ff.finder_id = finder.id " +
                                                              "WHERE finder.private_finder = 1 AND ff.filter_id = :filterId";

    /**
     * Attribute path, where the property value names the selector directly; also without DISTINCT.
     */
    static final String WORKFLOW_NAMES_USING_FILTER_VIA_PRIVATE_FINDER_IN_ATTRIBUTE = "SELECT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_command_details AS wcd ON wcd.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_command_mapped_object AS wcmo ON wcmo.workflow_command_details_id = wcd.id " +
                                                              "JOIN wfa.workflow_define_object AS wdo ON wcmo.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_define_object_property_value AS wdopv ON wdopv.workflow_define_object_id = wdo.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = wdopv.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "JOIN wfa.finder_filter AS ff ON ff.finder_id = finder.id " +
                                                              "WHERE finder.private_finder = 1 AND ff.filter_id = :filterId";

    /**
     * Row loop path, deduplicated with DISTINCT; private_finder = 1 here is the same test written
     * as TRUE in IDS_OF_ORPHAN_FINDERS.
     */
    static final String WORKFLOW_NAMES_USING_FILTER_VIA_PRIVATE_FINDER_IN_ROWLOOP = "SELECT DISTINCT wf.name " +
                                                              "FROM wfa.workflow AS wf " +
                                                              "JOIN wfa.workflow_row AS row ON row.workflow_id = wf.id " +
                                                              "JOIN wfa.workflow_row_loop_info AS rli ON rli.workflow_row_id = row.id " +
                                                              "JOIN wfa.workflow_resource_selector AS wrs ON wrs.id = rli.workflow_resource_selector_id " +
                                                              "JOIN wfa.finder AS finder ON finder.id = wrs.finder_id " +
                                                              "JOIN wfa.finder_filter AS ff ON ff.finder_id = finder.id " +
                                                              "WHERE finder.private_finder = 1 AND ff.filter_id = :filterId";

    /**
     * Union of two sets of production workflow ids. The first holds workflows in authorization
     * categories assigned to the user named :userName whose role is Operator or Approver; the
     * second holds workflows in any category not used for authorization, whatever the user. UNION
     * drops duplicates. Example: a user whose role is neither gets only the second set, and a
     * workflow in no category appears in neither.
     */
    static final String WORKFLOW_ID_FOR_OPERATOR_OR_APPROVER_USER = "SELECT wf.id " +
                                                            " FROM  wfa.workflow AS wf," +
                                                            " wfa.category AS cat," +
                                                            " wfa.category_workflow AS cw," +
                                                            " wfa.category_user AS cu," +
                                                            " wfa.user " +
                                                            " WHERE (user.user_role_type = 'Operator' OR " +
                                                            " user.user_role_type = 'Approver') AND cu.user_id = user.id AND " +
                                                            " cu.category_id = cat.id AND cw.category_id = cat.id AND " +
                                                            " cw.workflow_id = wf.id " +
                                                            " AND " +
                                                            " cat.used_for_authorization = 1" +
                                                            " AND wf.ready_for_production = 1 " +
                                                            " AND user.name = :userName  " +
                                                            "\n UNION \n" +
                                                            " SELECT " +
                                                            " wf.id " +
                                                            " FROM " +
                                                            " wfa.workflow AS wf," +
                                                            " wfa.category AS cat," +
                                                            " wfa.category_workflow AS cw " +
                                                            " WHERE " +
                                                            " cw.category_id = cat.id AND " +
                                                            " cw.workflow_id = wf.id " +
                                                            " AND " +
                                                            " cat.used_for_authorization = 0 AND " +
                                                            " wf.ready_for_production = 1 ";

    /**
     * Returns full rows of non-deleted workflows with the given :customHttpMethodType and any
     * non-null custom_uri_path; no path value is compared here, so matching a request path against
     * custom_uri_path happens after the rows come back.
     */
    static final String WORKFLOW_ID_AND_REST_PATHS_TYPE = " SELECT wf.* "+
                                                          " FROM wfa.workflow wf " +
                                                          "WHERE wf.deleted = 0" +
                                                          " " +
                                                          " AND wf.custom_http_method_type = :customHttpMethodType " +
                                                          " " +
                                                          "AND wf.custom_uri_path IS NOT NULL ";

}
