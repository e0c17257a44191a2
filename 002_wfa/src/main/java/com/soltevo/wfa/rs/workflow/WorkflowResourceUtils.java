/*
 * Static helpers shared by the workflow REST resources. getUserInputQueryResult gathers the
 * request's query parameters and resolves the named user input through validateQueryParameter.
 * That input is either a table column, when the name has a colon, or a top-level input, and the
 * tester facade runs its query. mergeWorkflowInputs builds a job's input from user-input values
 * read out of the job's URI path, plus body values for the remaining keys. The updateJobState
 * overloads check a job against its workflow with checkJobAgainstWorkflow, resume or cancel it,
 * then read its status again for the response.
 */
package com.soltevo.wfa.rs.workflow;

import com.soltevo.wfa.engine.workflow.TableUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType.Type;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowCustomUriPathSorter;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.WorkflowRestService;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.model.JobRepresentation;
import com.soltevo.wfa.rs.workflow.model.JobStatus;
import com.soltevo.wfa.rs.workflow.model.UserInputQueryResult;
import com.soltevo.wfa.rs.workflow.model.WorkflowInput;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.ui.TesterFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public class WorkflowResourceUtils {

    /**
     * Chooses the action in updateJobState: RESUME resumes the job, and any other value, which can
     * only be CANCEL, cancels it.
     */
    public enum TargetJobState{ RESUME, CANCEL }

    /**
     * Throws InvalidRequestException when no input matches the name, or when the matched input is
     * not a query, query multi select or dictionary entry input.
     */
    public static UserInputQueryResult getUserInputQueryResult(UriInfo uri, String inputName, TabularWorkflow workflow, TesterFacade testerFacade) {
        MultivaluedMap<String, String> queryParams = uri.getQueryParameters();
        Map<String, String> parameterMap = new HashMap<>();
        if(queryParams != null) {
            // Only the first value of each parameter is kept, so ?site=a&site=b passes site=a; a
            // null parameter map leaves the map empty.
            for(String key: queryParams.keySet()) {
                String value = queryParams.getFirst(key);
                parameterMap.put(key, value);
            }
        }
        
        UserInput targetUserInput = null;
        // A colon marks a table column reference, and the table name is the text before the first
        // colon: "hosts:name" looks for the table "hosts", then for a column whose stripped name
        // is the whole "hosts:name".
        if(inputName.lastIndexOf(':') != -1) {
            String tableInputName = inputName.substring(0, inputName.indexOf(':'));
            for(UserInput userInput: workflow.getAllUserInputs()) {
                // Names are compared after dropping their first character, and here the comparison
                // is case-sensitive, unlike the fallback lookup.
                if(userInput.getName().substring(1).equals(tableInputName) && userInput.getType() == Type.TABLE) {
                    TableUserInputType table = (TableUserInputType)userInput.getUserInputType();
                    for(UserInput input: table.getColumns()) {
                        if(input.getName().substring(1).equals(inputName)) {
                            targetUserInput = validateQueryParameter(inputName, Arrays.asList(input));
                            break;
                        }
                    }
                    // Only the first table with that name is searched; if none of its columns
                    // match, targetUserInput stays null and the top-level lookup below runs with
                    // the full name.
                    break;
                }
            }
        }
        if(targetUserInput == null) {
            targetUserInput = validateQueryParameter(inputName, workflow.getAllUserInputs());
            if(targetUserInput == null) {
                throw new InvalidRequestException("The specified user input '" + inputName + "' is not found in the workflow.");
            }
        }
        // The workflow's reserved-elements flag goes to the facade with the parameters, and the
        // list of string maps it returns is wrapped unchanged.
        List<Map<String, String>> data = testerFacade.executeUserInputREST(targetUserInput, parameterMap, workflow.isConsiderReservedElements());
        return new UserInputQueryResult(data);
    }

    /**
     * Comments, execution time and schedule id come only from the body and are null when there is
     * no body; user-input values are taken from the URI first.
     */
    public static WorkflowInput mergeWorkflowInputs(WorkflowInput workflowInputInBody, String customUriPathOfJob, WorkflowRepresentation workflowRepresentation,
                                                    boolean isBodyInputMandatory) {
        if(isBodyInputMandatory && workflowInputInBody == null) {
            throw new InvalidRequestException("No workflow input specified in the body of the request.");
        }

        WorkflowInput mergedWorkflowInput = new WorkflowInput();
        mergedWorkflowInput.setComments(workflowInputInBody == null ? null : workflowInputInBody.getComments());
        mergedWorkflowInput.setExecutionDateAndTime(workflowInputInBody == null ? null : workflowInputInBody.getExecutionDateAndTime());
        mergedWorkflowInput.setScheduleId(workflowInputInBody == null ? null : workflowInputInBody.getScheduleId());

        Set<String> userInputsFromUri = new HashSet<>();
        // The workflow path loses its first character before splitting, while the job path is
        // split as given, so segment i of each must line up; the job path must not have more
        // segments than the workflow path, or the lookup at index i fails.
        String[] uriPathSegmentsOfJob = customUriPathOfJob.split("/");
        String[] uriPathSegmentsOfWorkflow = workflowRepresentation.getCustomUriPath().substring(1).split("/");
        List<KeyAndValuePair> keyAndValuePairList = new ArrayList<>();

        for(int i = 0; i < uriPathSegmentsOfJob.length; i++) {
            String uriSegment = uriPathSegmentsOfJob[i];
            String workflowPathSegment = uriPathSegmentsOfWorkflow[i];
            if(TabularWorkflowCustomUriPathSorter.isUserInput(workflowPathSegment)) {
                // The name is the segment without its first and last characters, so a 6-character
                // segment yields its middle 4, and the job's segment at the same index becomes its
                // value.
                String userInputName = workflowPathSegment.substring(1, workflowPathSegment.length() - 1);
                KeyAndValuePair userInputPair = new KeyAndValuePair(userInputName, uriSegment);
                userInputsFromUri.add(userInputName);
                keyAndValuePairList.add(userInputPair);
            }
        }

        if(workflowInputInBody != null) {
            for(KeyAndValuePair keyAndValuePair: workflowInputInBody.getUserInputKeyValues()) {
                // A URI value wins over a body value with the same key, and body-only keys are
                // appended after the URI pairs in body order.
                if(! userInputsFromUri.contains(keyAndValuePair.getKey())) {
                    keyAndValuePairList.add(keyAndValuePair);
                }
            }
        }

        mergedWorkflowInput.setUserInputKeyValuesList(keyAndValuePairList);
        return mergedWorkflowInput;
    }

    /**
     * Looks up the workflow by UUID and delegates to the overload below.
     */
    public static JobRepresentation updateJobState(String workflowUuid, Integer jobId, WorkflowInput jobInput, TargetJobState targetState, WorkflowRestService workflowRestService) {
        WorkflowRepresentation currentWorkflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        return updateJobState(currentWorkflow, jobId, jobInput, targetState, workflowRestService);
    }

    public static JobRepresentation updateJobState(WorkflowRepresentation currentWorkflow, Integer jobId, WorkflowInput jobInput, TargetJobState targetState, WorkflowRestService workflowRestService) {
        // Rejects a job that belongs to another workflow before any state change is attempted; the
        // status read here is not used for the response.
        JobStatus jobStatus = checkJobAgainstWorkflow(jobId, currentWorkflow, workflowRestService);
        try {
            if(targetState == TargetJobState.RESUME) {
                workflowRestService.resumeWorkflow(jobId, jobInput != null ? jobInput.getComments() : null,
                        jobInput != null ? jobInput.getExecutionDateAndTime() : null, false);
            } else {
                workflowRestService.cancelWorkflow(jobId, jobInput != null ? jobInput.getComments() : null);
            }
        } catch(IllegalStateException e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
        // Status is read again after the action, so the response shows the job's state after the
        // resume or cancel.
        jobStatus = workflowRestService.getJobStatus(jobId);
        return new JobRepresentation(jobId, currentWorkflow, jobStatus);
    }

    public static JobStatus checkJobAgainstWorkflow(Integer jobId, WorkflowRepresentation currentWorkflow, WorkflowRestService workflowRestService) {
        JobStatus jobStatus = workflowRestService.getJobStatus(jobId);
        // The job type minus the "Workflow Execution - " prefix must equal the workflow name, so
        // "Workflow Execution - Create Volume" matches a workflow named "Create Volume"; a null
        // job type becomes "" and fails unless the name is empty.
        String jobName = jobStatus.getJobType() == null ? "" : jobStatus.getJobType().replace("Workflow Execution - ", "");
        if(! jobName.equals(currentWorkflow.getName())) {
            throw new InvalidRequestException("Job " + jobId + " does not correspond to the workflow '" + currentWorkflow.getName() +
                    "'. This job corresponds to the workflow '" + jobName + "' ");
        }
        return jobStatus;
    }

    /**
     * Returns the first input whose name, without its first character, equals inputName ignoring
     * case, or null when none does. The first match decides: if its type is not allowed, the
     * method throws instead of searching further.
     */
    private static UserInput validateQueryParameter(String inputName, List<UserInput> userInputList) {
        for(UserInput userInput: userInputList) {
            String name = userInput.getName().substring(1);
            if(name.equalsIgnoreCase(inputName)) {
                if(userInput.getUserInputType().getType() != Type.QUERY && userInput.getUserInputType().getType() != Type.QUERY_MULTI_SELECT &&
                        userInput.getType() != Type.DICTIONARY_ENTRY) {
                    throw new InvalidRequestException("You can use only the Query, Query Multi Select or Dictionary Entry user input types.");
                } else {
                    return userInput;
                }
            }
        }
        return null;
    }

}
