package com.soltevo.wfa.engine.job.notification;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the text fragments of workflow notification e-mails. Each message method returns an empty
 * string when it has nothing to add, so the results can be concatenated directly.
 */
public class NotifierUtils {
    
    private GlobalConfigDao globalConfigDao;
    private CategoryDao categoryDao;
    private WorkflowMonitoringDao monitoringDao;
    private static final Logger LOGGER = Logger.getLogger(NotifierUtils.class);

    public NotifierUtils(GlobalConfigDao globalConfigDao, CategoryDao categoryDao,
            WorkflowMonitoringDao monitoringDao) {
        this.globalConfigDao = globalConfigDao;
        this.categoryDao = categoryDao;
        this.monitoringDao = monitoringDao;
    }

    /**
     * Retrieves the return parameters resulting of the execution of the workflow 
     * to be appended to the body of the execution notification e-mail.
     * @param workflowExecutionId
     * @return The return parameters resulting of the execution of the workflow 
     * in a string format.
     */
    public String getReturnParametersMessage(int workflowExecutionId){
        // A missing result, or a null or empty map, yields an empty string. Otherwise the text is
        // a header, one "key = value" line per entry in map iteration order, and a trailing
        // newline. For {a=1, b=2} that is the dashes line, the header line, "a = 1" and "b = 2".
        WorkflowExecutionResult workflowExecutionResult = monitoringDao.getWorkflowExecutionResult(workflowExecutionId);
        StringBuilder sb = new StringBuilder();
        if( workflowExecutionResult == null ){
            return sb.toString();
        }
        Map<String, String> returnParamters = workflowExecutionResult.getReturnParameters();
        if (returnParamters != null && !returnParamters.isEmpty()) {
            boolean isFirstUserInput = true;
            sb.append("---------------------------------------------------------\n");
            sb.append("Return parameters for the workflow are:\n");
            for (Map.Entry<String, String> entry : returnParamters.entrySet()) {
                if (isFirstUserInput) {
                    sb.append(entry.getKey());
                    sb.append(" = ");
                    sb.append(entry.getValue());
                    isFirstUserInput = false;
                } else {
                    sb.append("\n");
                    sb.append(entry.getKey());
                    sb.append(" = ");
                    sb.append(entry.getValue());
                }
            }
            sb.append("\n");
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Retrieves the user inputs associated to the execution of the workflow 
     * to be appended to the body of the execution notification e-mail. The user 
     * inputs that were marked as sensitive (e.g. password) are hidden.
     * @param job The workflow job associated to the workflow.
     * @return The user inputs in a printable string format.
     */
    public String getUserInputsMessage(WorkflowJob job) {
        // The masked map is used, so values marked sensitive appear hidden. Same layout as the
        // return parameters text.
        Map<String, String> userInputs = job.getMaskedUserInputs();
        StringBuilder sb = new StringBuilder();
        boolean isFirstUserInput = true;
        if (userInputs != null && !userInputs.isEmpty()) {
            sb.append("---------------------------------------------------------\n");
            sb.append("User inputs for the workflow are:\n");
            for (Map.Entry<String, String> entry : userInputs.entrySet()) {
                if (isFirstUserInput) {
                    sb.append(entry.getKey());
                    sb.append(" = ");
                    sb.append(entry.getValue());
                    isFirstUserInput = false;
                } else {
                    sb.append("\n");
                    sb.append(entry.getKey());
                    sb.append(" = ");
                    sb.append(entry.getValue());
                }
            }
            sb.append("\n");
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Retrieves the category message associated to a workflow execution
     * accomplished by users in a category. The users are notified that the job 
     * belongs to a category. It returns a String with: ", in category 
     * ('cat_name_1', 'cat_name_2' ... 'cat_name_n')" having cat_name_i the name of 
     * category i. If the job did not belong to a category, a empty string is 
     * returned. Only the categories that the user that accomplished the 
     * workflow belongs to are presented.
     * @param job The workflow job associated to the workflow.
     * @return A string with the categories the user belongs to.
     */
    public String getCategoryMessage(WorkflowJob job) {
        List<Category> categories = categoryDao.getCategoriesByWorkflowId(job.getWorkflowId());
        StringBuilder sb = new StringBuilder();
        // Empty string when the workflow has no category the user belongs to.
        if (categories.isEmpty()) {
            return sb.toString();
        }
        // Parentheses depend on the number of listed categories.
        int listed = 0;
        boolean isFirstCategory = true;
        for (Category category : categories) {
            // Direct membership is checked first, and LDAP groups only when the user is not a
            // direct member. A category is appended at most once.
            if(category.getUsers().contains(job.getUser())){
                listed++;
                if (isFirstCategory) {
                    sb.append("'");
                    sb.append(category.getName());
                    sb.append("'");
                    isFirstCategory = false;
                } else {
                    sb.append(", ");
                    sb.append("'");
                    sb.append(category.getName());
                    sb.append("'");
                }
            } else {
                for (LdapGroup group : category.getGroups()) {
                    if (group.getUsers().contains(job.getUser())) {
                        listed++;
                        if (isFirstCategory) {
                            sb.append("'");
                            sb.append(category.getName());
                            sb.append("'");
                            isFirstCategory = false;
                        } else {
                            sb.append(", ");
                            sb.append("'");
                            sb.append(category.getName());
                            sb.append("'");
                        }
                        break;
                    }
                }
            }
        }
        if (listed == 0) {
            return "";
        }
        if (listed > 1) {
            return ", in category (" + sb + ")";
        }
        return ", in category " + sb;
    }

    /**
     * Retrieves a url for guiding the users to the WFA GUI to review details about the 
     * execution of workflows.
     * @return url to point to WFA GUI.
     */
    public String getWfaUrl(){
        try{
            StringBuilder sb = new StringBuilder();
            sb.append("-------------------------------------------------------\n\n");
            sb.append("Review your workflow execution details under the \"Execution Status\" section at: https://");
            // Uses the local host IP address. Any failure, including the port lookup, logs a
            // warning and returns an empty string rather than a partial URL.
            sb.append(InetAddress.getLocalHost().getHostAddress());
            int serverPort = globalConfigDao.getHTTPSPort();
            // 443 is the default HTTPS port and is left out of the URL; port 8443 adds a ":8443"
            // suffix.
            if (serverPort != 443) {
                sb.append(":" + serverPort);
            }
            return sb.toString();
        }catch(Exception e){
            LOGGER.warn("Unable to get host IP address");
            return "";
        }
    }

    /**
     * Checks whether e-mail notifications are enabled for the given user.
     *
     * @param user
     * @return true if the user is set and has notifications enabled
     */
    public boolean canSendEmailToUser(User user) {
        return user != null && user.isNotificationsEnabled();
    }

    /**
     * Checks whether e-mail notifications are enabled for the given LDAP group.
     *
     * @param ldapGroup
     * @return true if the group is set and has notifications enabled
     */
    public boolean canSendEmailToLdapGroup(LdapGroup ldapGroup) {
        return ldapGroup != null && ldapGroup.isNotificationsEnabled();
    }
    
}
