/*
 * JSF backing bean for approving or rejecting a paused workflow execution whose id RequestBean
 * stores in the session under "requestBean.executionId". init, run after construction and again
 * whenever getExecutionId sees a different id in the session, loads that execution's workflow name
 * and breakpoint comment. approve and reject share the same guards: the execution must exist and
 * be PAUSED, its job configuration must be a WorkflowJob, and the current user must be allowed
 * that workflow. Only then do they resume or cancel the job with the user's comment. Outcomes are
 * reported as JSF messages, and any Exception is caught rather than thrown to the page.
 */
package com.soltevo.wfa;

import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.job.WorkflowJobsFacade;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.ui.ServerWorkflowFacade;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionDetails;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;

import org.apache.log4j.Logger;

public class ApprovalManagerBean {

    private static Logger logger = Logger.getLogger(ApprovalManagerBean.class);

    @EJB
    private ServerWorkflowFacade workflowFacade;

    @EJB
    private JobsDao jobsDao;

    @EJB
    private WorkflowJobsFacade workflowJobsFacade;

    @EJB
    private UsersDao usersDao;

    @EJB
    private CategoryDao categoryDao;

    /**
     * Filled by init from the execution details, and set to null together with workflowName when
     * there is no id or the lookup fails.
     */
    private String breakPointComment;

    private String workflowName;

    /**
     * Text entered by the user and passed to resumeNow or cancelJobs; it is cleared only after a
     * successful call, so a failed attempt keeps it for a retry.
     */
    private String comment;

    /**
     * Local copy of the session value, kept in step by getExecutionId and init.
     */
    private String executionId;

    /**
     * Reads the session on every call, so the bean follows whichever execution RequestBean last
     * stored even after this bean was created.
     */
    public String getExecutionId() {
        String newExecutionId = (String) FacesUtil.getSessionMapValue("requestBean.executionId");
        if (newExecutionId != null && !newExecutionId.equals(executionId)) {
            // a new execution id is in the session: reload its details
            init();
        } else {
            // Reached when the session id is null or unchanged; a null here drops the held id but
            // leaves workflowName and breakPointComment as they were.
            executionId = newExecutionId;
        }
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getBreakPointComment() {
        return breakPointComment;
    }

    public void setBreakPointComment(String breakPointComment) {
        this.breakPointComment = breakPointComment;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Order matters: the PAUSED check and the type and permission checks all run before resumeNow,
     * so nothing is resumed when any of them throws.
     */
    public void approve() {
        try {
            verifyJob(executionId);
            // verifyJob has already parsed the same string, so a non-numeric id fails there first;
            // either way the NumberFormatException lands in the catch below.
            int id = Integer.parseInt(executionId);
            JobExecution job = jobsDao.getJobExecutionById(id);
            // instanceof is also false for a null configuration, so that case gets the same error.
            if (!(job.getJobConfiguration() instanceof WorkflowJob)) {
                throw new WfaException("Invalid workflow job execution id provided.");
            }
            int workflowId =
                    ((WorkflowJob) job.getJobConfiguration()).getWorkflowId();
            assertApproveOrRejectPermittedForCurrentUser(workflowId);
            workflowJobsFacade.resumeNow(id, comment);
            comment = null;
            JsfUtils.successMessage("Execution of workflow is successfully approved.");
        } catch (Exception e) {
            // workflowName is null when init found no id or failed, hence the shorter message
            // without a name.
            if (workflowName != null) {
                logger.error("Failed to approve workflow '" + workflowName + "'", e);
                JsfUtils.errorMessage("Failed to approve workflow '" + workflowName + "'. Reason:" + e.getMessage());
            } else {
                logger.error("Failed to approve ", e);
                JsfUtils.errorMessage("Failed to approve. Reason:" + e.getMessage());
            }
        }
    }

    @PostConstruct
    public void init() {
        try {
            // The local variable shadows the field; the field is assigned first, so even if the
            // lookup below throws, the id is kept and getExecutionId will not call init again for
            // that same id.
            String executionId = (String) FacesUtil.getSessionMapValue("requestBean.executionId");
            this.executionId = executionId;
            if (executionId != null) {
                WorkflowExecutionDetails executionDetails = workflowFacade.getWorkflowExecutionDetails(Integer
                        .parseInt(executionId));
                setWorkflowName(executionDetails.getWorkflowName());
                setBreakPointComment(executionDetails.getBreakpointComment());
            }
            else {
                // No execution selected: clear everything, including a leftover comment.
                setComment(null);
                setWorkflowName(null);
                setBreakPointComment(null);
            }

        } catch (Exception e) {
            setComment(null);
            setWorkflowName(null);
            setBreakPointComment(null);
            logger.error("Failed to get execution details.", e);
            JsfUtils.errorMessage("Failed to get execution details:" + e.getMessage());
        }
    }

    public void reject() {
        try {
            verifyJob(executionId);
            int id = Integer.parseInt(executionId);
            // cancelJobs takes an array of ids; here it always holds exactly this one execution.
            int[] jobs = {id};
            JobExecution job = jobsDao.getJobExecutionById(id);
            if (!(job.getJobConfiguration() instanceof WorkflowJob)) {
                throw new WfaException("Invalid workflow job execution id provided.");
            }
            int workflowId = ((WorkflowJob) job.getJobConfiguration()).getWorkflowId();
            assertApproveOrRejectPermittedForCurrentUser(workflowId);
            workflowJobsFacade.cancelJobs(jobs, comment);
            comment = null;
            JsfUtils.successMessage("Execution of workflow is successfully rejected.");
        } catch (Exception e) {
            if (workflowName != null) {
                logger.error("Failed to reject workflow '" + workflowName + "'", e);
                JsfUtils.errorMessage("Failed to reject workflow '" + workflowName + "'. Reason:" + e.getMessage());
            } else {
                logger.error("Failed to reject ", e);
                JsfUtils.errorMessage("Failed to reject. Reason:" + e.getMessage());
            }
        }
    }

    /**
     * Throws when the id is null or the execution is in any state other than PAUSED, e.g. an
     * execution already resumed by another approver now has a different status and is refused.
     */
    private void verifyJob(String executionId) {
        if (executionId != null) {
            JobStatus status = jobsDao.getExecutionStatus(Integer.parseInt(executionId));
            if (!status.equals(JobStatus.PAUSED)) {
                throw new WfaException("Workflow '" + workflowName + "' execution is not waiting for approval.");
            }
        } else {
            throw new WfaException("Execution Id is not provided.");
        }
    }

    /**
     * The category filter applies only to operators and approvers; other users pass without it. A
     * null set from categoryDao also means no restriction, while a set without workflowId throws
     * UnauthorizedException, which the caller turns into an error message.
     */
    private void assertApproveOrRejectPermittedForCurrentUser(int workflowId) {
        User currentUser = usersDao.getCurrentUser();
        if (currentUser.isOperator() || currentUser.isApprover()) {
            Set<Integer> allowedWorkflows = categoryDao.getAllWorkflowsAllowedForCurrentUser();
            if (allowedWorkflows != null && !allowedWorkflows.contains(workflowId)) {
                throw new UnauthorizedException("Current user '" + currentUser.getName()
                        + "' is not allowed to approve or reject the workflow");
            }
        }
    }


}
