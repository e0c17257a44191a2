/*
 * Backs the architect-role command screens: listing headers, reporting parameters and preferred
 * language, rendering XML rows, cloning, validating, deleting and running commands. Deletion
 * checks each command for referencing workflows before removing it. If any step fails, it creates
 * reservation procedures for the whole batch and rethrows. Execution opens an execution instance
 * and encrypts password inputs in the caller's map. It then runs the language-specific executor,
 * closes the instance and returns its collected log text, whether the run succeeded or failed.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.ReservationProcedureHandler;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.execution.CommandExecutionService;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.impl.CommandExecutorFactory;
import com.soltevo.wfa.command.execution.instance.CommandExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandHeader;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.impl.ScriptExecutionException;
import com.soltevo.wfa.common.persistence.EncryptedStringType;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.engine.log.ExecutionLogFacade;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Stateless
@RolesAllowed("architect")
public class CommandFacadeImpl extends BaseEntityFacadeImpl<CommandDefinition> implements ServerCommandFacade {

    private static Logger logger = Logger.getLogger(CommandFacadeImpl.class);
    @EJB
    private CommandDao commandDao;

    @EJB
    private CommandExecutionService commandExecutionService;

    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    @EJB
    private ExecutionInstanceDao executionInstanceDao;

    @EJB
    private CommandExecutorFactory commandExecutorFactory;

    @EJB
    private ExecutionLogFacade executionLogFacade;

    /**
     * Used only on the failure path of removeEntities.
     */
    @EJB
    private ReservationProcedureHandler reservationProcedureHandler;

    @Override
    public void removeEntities(final int[] entityIds) {
        // The single-argument form always runs the base pre-check, as a request that does not come
        // from pack deletion.
        removeEntities(entityIds, false);
    }

    @Override
    public void removeEntities(final int[] entityIds, boolean fromPackDeletion) {
        // Pack deletion skips only the base pre-check; the per-command reference validation below
        // runs in both cases.
        if (!fromPackDeletion) {
            super.removeEntitiesPreCheck(entityIds);
        }

        try {
            for (int commandId : entityIds) {
                CommandDefinition commandDefinition = commandDao.getById(commandId);
                // The map from getReferencingEntitiesByClass lets the validator refuse a command
                // that a tabular workflow still uses; with an empty map the command is removed.
                ReferencesValidator.validateReferences(commandDefinition, getReferencingEntitiesByClass(commandDefinition));
                commandDao.removeById(commandId);
            }
        } catch (Exception ex) {
            // Every id in the array gets a reservation procedure, not only the failing one. With
            // ids [4, 7, 9] and a failure at 7, all three go to the handler before the original
            // exception propagates.
            for (int commandId : entityIds) {
                reservationProcedureHandler.createReservationProcedure(getById(commandId));
            }
            throw ex;
        }
    }

    public List<CommandHeader> getCommandHeaders() {
        return commandDao.getAllCommandHeaders();
    }

    @Override
    public Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition,ScriptLanguage selectedLang) {
        return commandExecutionService.getCommandParameters(commandDefinition,selectedLang);
    }

    protected BaseEntityDao<CommandDefinition> getDao() {
        return (BaseEntityDao) commandDao;
    }

    @Override
    protected XmlPrinter<CommandDefinition> getXmlPrinter() {
        // A new printer is built per call; as a static nested class it receives the DAO through
        // its constructor to compute the platformCompatible cell.
        return new CommandXmlPrinter(commandDao);
    }

    private static class CommandXmlPrinter extends BaseEntityXmlPrinter<CommandDefinition> {
        private CommandDao commandDao;

        CommandXmlPrinter(CommandDao commandDao) {
            this.commandDao = commandDao;
        }

        @Override
        protected void addAttributes(Element row, CommandDefinition command) {
            super.addAttributes(row, command);
            row.setAttribute("desc", command.getDescription());
            row.setAttribute("lang", command.getCommandLanguages());
            // man_params holds the mandatory parameter names separated by spaces; because they
            // come from a HashSet, their order is not fixed and duplicate names collapse.
            row.setAttribute("man_params", CollectionPrinter.STRING_SPACE.toString(getMandatoryParameters(command)));
            row.setAttribute("scheme", command.getSchemeNames());
            row.setAttribute("minSoftwareVersions", command.getMinSoftwareVersions());

            // Written as "Yes" or "No" from the DAO's compatibility check for this command.
            row.setAttribute("platformCompatible", commandDao.hasCompatibleImplementation(command) ? "Yes" : "No" );
        }

        private Set<String> getMandatoryParameters(CommandDefinition commandDefinition) {
            Set<String> mandatoryParameters = new HashSet<String>();
            for(ParameterDefinition parameterDefinition : commandDefinition.getParameters()) {
                if (parameterDefinition.isMandatory()) {
                    mandatoryParameters.add(parameterDefinition.getName());
                }
            }

            return mandatoryParameters;
        }
    }

    /**
     * Must not be called inside a caller's transaction; the container rejects such a call.
     * Failures are not thrown. The caller always receives the instance's log messages, and a
     * failure shows there.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public String execute(final CommandDefinition commandDefinition, final Map<String, String> inputParameters,ScriptLanguage selectedLang) {


        // The instance is opened before anything runs, so the start, completion and failure lines
        // all land in its log, and its uri is handed to the executor.
        final CommandExecutionInstance commandExecutionInstance = executionInstanceDao.createCommandExecutionInstance(commandDefinition.getName(),
                null, 0);

        final CommandExecutor commandExecutor = commandExecutorFactory.getCommandExecutor(selectedLang);


        // Password values are replaced in the caller's map before the executor runs, so both the
        // executor and the caller see the encrypted values afterwards.
        encryptPasswordInputs(commandDefinition,inputParameters);

        String messages;
        try {
            executionInstanceDao.log(commandExecutionInstance, Level.INFO, "### Command '" +
                    commandDefinition.getName() + "' in '" +selectedLang+ "' ###");

            // Timing covers only the executor call and is logged in milliseconds.
            long startTime = System.currentTimeMillis();

            commandExecutor.execute(commandDefinition,inputParameters,commandExecutionInstance.getUri(),selectedLang);

            executionInstanceDao.log(commandExecutionInstance, Level.INFO, "Command completed, took" +
                    " " + (System.currentTimeMillis() - startTime) + " milliseconds");

        } catch ( ScriptExecutionException e) {
            // Both catch blocks write the same ERROR line to the instance log, and neither
            // rethrows; this one also names the command in the debug log.
            logger.debug("Failed executing command: " + commandDefinition + " :Exception: " + e.getMessage());
            executionInstanceDao.log(commandExecutionInstance, Level.ERROR, "Failed executing command." +
                    " Exception: " + e.getMessage());
        } catch (Exception e) {
            logger.debug("Exception: " + e.getMessage());
            executionInstanceDao.log(commandExecutionInstance, Level.ERROR, "Failed executing command." +
                    " Exception: " + e.getMessage());
        } finally {
            // Closing precedes reading the messages, and both sit in finally so the caller gets
            // the log text on success and failure alike.
            executionInstanceDao.closeExecutionInstance(commandExecutionInstance.getUuid());
            messages = executionLogFacade.getExecutionLogMessages(commandExecutionInstance.getUuid());
        }
        return messages;

    }

    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(CommandDefinition commandDefinition) {
        // The key is the simple class name "TabularWorkflow", mapped to the workflows whose names
        // use the command id; a command used by workflows A and B yields {"TabularWorkflow": [A,
        // B]}, and an unused one yields an empty map.
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();
        Set<String> workflowNames = tabularWorkflowDao.getWorkflowNamesUsingCommand(commandDefinition.getId());
        if (!workflowNames.isEmpty()) {
            List<BaseEntity> tabularWorkflows =
                    new ArrayList<BaseEntity>(tabularWorkflowDao.getWorkflowsByNames(workflowNames));
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
        }
        return referencingEntitiesMap;
    }

    @Override
    public CommandDefinition cloneEntity(int entityId,boolean retainScripts) {

        return commandDao.clone(entityId, retainScripts);
    }

    private void encryptPasswordInputs(CommandDefinition commandDefinition, Map<String, String> inputParams) {
        // Only parameters of type Password are touched: each value is replaced under the same name
        // by its encrypted form, and other entries stay as given.
        for(ParameterDefinition parameterDefinition : commandDefinition.getParameters()) {
            if (parameterDefinition.getType() == CommandParameterType.Password) {
                inputParams.put(parameterDefinition.getName(), new EncryptedStringType().encrypt(inputParams.get(parameterDefinition.getName())));
            }
        }
    }

    @Override
    public void validateCommand(CommandDefinition commandDefinition){

        // Throws on the first implementation whose command text is empty after trimming, so text
        // of only spaces fails too; a definition with no implementations passes.
        for(CommandImplementation commandImplementation : commandDefinition.getCommandImplementations()){
            if(commandImplementation.getCommand().trim().isEmpty()) {
                throw new CommandExecutionException("The command can not be empty when ready for production is checked.");
            }
        }
    }

    @Override
    public ScriptLanguage getPreferredLanguage(CommandDefinition commandDefinition){
        return commandDao.getPreferredLanguage(commandDefinition);
    }


}
