/*
 * Declares the local EJB contract for storing and querying TabularWorkflow entities, on top of the
 * generic operations inherited from BaseEntityDao. Beyond lookups by id, name and production
 * state, it groups several kinds of call. Some are reverse-dependency queries that name the
 * workflows referencing a given policy, dictionary entry, finder, command or filter. Others read
 * workflow execution records, narrowed by optional dates, user, job status, workflow ids and a
 * highest job id, and capped by resultLimit. The rest are maintenance calls that remove orphaned
 * records or check user inputs for cycles.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.settings.WorkflowDisplaySettings;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.users.User;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface TabularWorkflowDao extends BaseEntityDao<TabularWorkflow> {

    TabularWorkflow getByIdDoNotPostProcess(int id);
    String getWorkflowNameById(int id);
    List<TabularWorkflow> getWorkflowsByNames(Set<String> names);
    List<TabularWorkflow> getAllDontApplyPolicy();
    List<TabularWorkflow> getAllProductionWorkflows();
    List<TabularWorkflow> getParentsOfChildWorkflow(int workflowId);
    TabularWorkflow getMatchingCustomUriPathWorkflow(CustomHttpMethodType httpMethodType, String uriPath);

    List<SearchResult> searchEntities(String search, User currentUser);

    List<Integer> getProductionWorkflowIdsForCurrentOperatorOrApproverUser();

    int saveWorkflowDisplaySettings(WorkflowDisplaySettings ws, int workflowId);

    WorkflowDisplaySettings getWorkflowDisplaySettings(int workflowId);

    /**
     * Four lookups keyed by policyId follow, differing in what they return: names, workflows,
     * define nodes or command mapped objects.
     */
    List<String> getNameOfWorkflowsThatUsesPolicy(int policyId);

    List<TabularWorkflow> getWorkflowsThatUsesPolicy(int policyId);

    List<DefineNode> getDefineNodesThatUsesPolicy(int policyId);

    List<CommandMappedObject> getCommandMappedObjectThatUsesPolicy(int policyId);

    List<WorkflowExecution> getWorkflowExecutionsData(int resultLimit);

    List<WorkflowExecution> getWorkflowExecutionsData(Date fromDate, Date toDate, int resultLimit);

    List<WorkflowExecution> getWorkflowExecutionsData(Date fromDate, Date toDate, String userName, String jobStatus, int highestJobId, int resultLimit);

    /**
     * Overloads differ only in which filters they accept. The resultLimit argument appears in
     * every variant.
     */
    List<WorkflowExecution> getWorkflowExecutionsData(Set<Integer> workflowIds, Date fromDate, Date toDate, String userName, String jobStatus, int highestJobId, int resultLimit);

    WorkflowExecution getWorkflowExecutionByJobId(int jobId);

    List<WorkflowHeader> getAllWorkflowHeaders();

    List<WorkflowHeader> getAllChildWorkflowHeaders();

    WorkflowHeader getWorkflowHeaderById (int workflowId);

    /**
     * These return Set<String>, so a workflow that reaches the referenced item along several paths
     * is listed once.
     */
    Set<String> getWorkflowNamesUsingDictionaryEntry(int dictionaryEntryId);

    Set<String> getWorkflowNamesUsingFinder(int finderId);

    Set<String> getWorkflowNamesUsingCommand(int commandId);

    Set<String> getWorkflowNamesUsingFilterInPrivateFinder(int filterId);

    List<TabularWorkflow> getWorkflowDocumentationInfos();

    void detachWorkflow(TabularWorkflow workflow);

    void removeOrphanPrivateFinders();

    List<ResourceSelector> getAllWorkflowResourceSelectors(TabularWorkflow workflow);

    List<FunctionDefinition> getAllWorkflowFunctions(TabularWorkflow workflow);

    List<Finder> getAllPrivateFinders(TabularWorkflow workflow);

    void checkForCyclicUserInputs(List<UserInput> userInputs);

    boolean hasCompatibleImplementation(Integer workflowId); 

    boolean hasCompatibleImplementation(TabularWorkflow workflow);

    String getMinONTAPVersionFromSoftwareVersionsField(TabularWorkflow tabularWorkflow);

    /**
     * Receives the current instant as now, apart from the fromDate/toDate window it also takes.
     */
    List<WorkflowExecution> createFutureExecutionsForRecurringSchedules(List<WorkflowExecution> workflowExecutions, Set<Integer> userFilteredWorkflows, Date fromDate, Date toDate, Date now);

    void clearOrphans();
}
