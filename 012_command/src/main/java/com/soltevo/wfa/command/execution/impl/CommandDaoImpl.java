/*
 * Stateless bean that stores and loads command definitions through a JPA entity manager, adding
 * command-specific queries, saving and cloning on top of a generic base DAO. Saving first
 * normalizes the definition: scheme names are rebuilt from its mappings, SQL scripts are
 * reformatted, a UUID is generated when none is set, and implementations with empty command text
 * are dropped. The reservation procedure handler then creates the command's procedure, and only
 * after that does the base save run. Removal drops that procedure first and stops with a
 * WfaException if the drop fails. Compatibility is checked either by matching the default language
 * list against the platform's supported languages, or by counting implementations in the
 * platform's languages with native SQL.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.ReservationProcedureHandler;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandHeader;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.PlatformUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.util.format.SqlFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Stateless
public class CommandDaoImpl extends BaseEntityDaoImpl<CommandDefinition> implements CommandDao {
	/**
	 * Property paths that form a command's natural key (scheme names plus name), returned to the
	 * base class by getNaturalKeyExpressions.
	 */
	private static final String[] NATURAL_KEYS = { "schemeNames", "name" };
	/**
	 * Returned by getCopyByRefClasses; it holds only DictionaryEntry.
	 */
	private static final Set<Class> CLONE_COMMAND_COPY_REFERENCE_CLASSES = new HashSet<>(
			Arrays.asList(DictionaryEntry.class));
	/**
	 * Native SQL that returns each distinct command name having at least one parameter mapping
	 * that points at the given dictionary entry id.
	 */
	private static final String COMMAND_NAMES_BY_DICTIONARY_ENTRY_ID = "SELECT DISTINCT cd.name " + "FROM "
			+ "wfa.command_definition AS cd " + "JOIN "
			+ "wfa.command_parameter_mapping AS cpm ON cd.id = cpm.command_definition_id " + "WHERE "
			+ "cpm.dictionary_entry_id = :dictionaryEntryId";
	
	/**
	 * Native SQL for light header rows of every command except the two with these fixed UUIDs; the
	 * selected columns are mapped onto CommandHeader by createNativeQuery.
	 */
	private static final String GET_NON_HIDDEN_COMMAND_HEADERS = 
			"SELECT c.id, c.name, c.scheme_names, c.description, c.certification, "
			+ "c.type, c.min_software_versions " 
			+ " FROM wfa.command_definition AS c "
			+ "WHERE c.uuid <> '228d8023-547e-4089-bb7b-1f865cc4b8f4' "
			+ "AND c.uuid <> '4e657680-686e-4fd1-a979-cb5742fcfffd'";
	
	/**
	 * EVALCONDITION is replaced by an OR chain of language comparisons in
	 * hasCompatibleImplementation(Integer), so the query counts one command's implementations in
	 * any of those languages.
	 */
	private static final String QUERY_CHECK_COMPATIBILITY = "SELECT COUNT(1) " + 
			      "FROM wfa.command_implementation AS ci "+
			      "WHERE ci.command_definition_id = :command_id AND (EVALCONDITION)";
	
	private static final Logger logger = Logger.getLogger(CommandDaoImpl.class);

	@PersistenceContext(unitName = "wfa-command")
	private EntityManager entityManager;

	@Resource
	private SessionContext ctx;
	@EJB
	private DictionaryDao dictionaryDao;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	private ReservationProcedureHandler reservationProcedureHandler;

	@Override
	protected void persistNewEntity(CommandDefinition commandDefinition) {
		super.persistNewEntity(commandDefinition);
	}

	@Override
	public Set<String> getCommandNamesByDictionaryEntryId(int dictionaryEntryId) {
		Query query = entityManager.createNativeQuery(COMMAND_NAMES_BY_DICTIONARY_ENTRY_ID);
		query.setParameter("dictionaryEntryId", dictionaryEntryId);
		// A dictionary entry that no mapping uses yields an empty set.
		return new HashSet<String>(HibernateUtils.getResultListAndCast(query));
	}

	@Override
	public List<CommandDefinition> getAll() {
		// Only non-hidden commands come back here; getAllWithHidden uses the base class listing
		// instead.
		Query query = entityManager.createNamedQuery("QUERY_GET_ALL_COMMANDS_NON_HIDDEN", CommandDefinition.class);
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public List<CommandDefinition> getAllWithHidden() {
		return super.getAll();
	}

	public List<String> getAllNames() {
		// Excludes the same two UUIDs as GET_NON_HIDDEN_COMMAND_HEADERS and returns the names in
		// ascending order.
		Query query = entityManager
				.createQuery("SELECT cd.name FROM " + CommandDefinition.class.getSimpleName() + " AS cd "
						+ " WHERE cd.uuid <> '228d8023-547e-4089-bb7b-1f865cc4b8f4' "
						+ " AND cd.uuid <> '4e657680-686e-4fd1-a979-cb5742fcfffd' "
						+ "ORDER BY cd.name ASC");
		return HibernateUtils.getResultListAndCast(query);
	}
	
	@Override
	public List<CommandHeader> getAllCommandHeaders(){
		Query query;
		query = entityManager.createNativeQuery(GET_NON_HIDDEN_COMMAND_HEADERS, CommandHeader.class);
		
		List<CommandHeader> commandList  = HibernateUtils.getResultListAndCast(query);
		
		// Each header triggers its own count query, so N headers cost N+1 queries in total.
		for (CommandHeader commandHeader : commandList) {
			commandHeader.setCompatible(hasCompatibleImplementation
					(Integer.valueOf(commandHeader.getId())));
		}
		
		return commandList;
	}
	
	public EntityManager getEntityManager() {
		return this.entityManager;
	}

	public Set<Class> getCopyByRefClasses() {
		return CLONE_COMMAND_COPY_REFERENCE_CLASSES;
	}

	public SessionContext getSessionContext() {
		return this.ctx;
	}

	@Override
	public CommandDefinition clone(int id) {
		// The three script-related fields are cleared, so a plain clone carries no reservation
		// script, congruence test or reservation representation.
		CommandDefinition clone = super.clone(id);
		clone.setReservationScript(null);
		clone.setCongruenceTest(null);
		clone.setReservationRepresentation(null);
		return clone;
	}

	@Override
	public CommandDefinition clone(int id, boolean retainScripts) {
		// clone(id) clears the scripts first; when retainScripts is true, the source is reloaded
		// by id and its three values are copied back.
		CommandDefinition clone = clone(id);
		if (retainScripts) {
			CommandDefinition source = getById(id);
			clone.setReservationRepresentation(source.getReservationRepresentation());
			clone.setReservationScript(source.getReservationScript());
			clone.setCongruenceTest(source.getCongruenceTest());
		}
		return clone;
	}

	@Override
	public void validate(CommandDefinition commandDefinition) {
		// A new validator is built on each call, using the global configuration DAO.
		CommandDefinitionValidator commandDefinitionValidator = new CommandDefinitionValidator(globalConfigDao);
		commandDefinitionValidator.validate(commandDefinition);
	}

	protected String[] getNaturalKeyExpressions() {
		return NATURAL_KEYS;
	}

	@Override
	public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
		// The base visit covers the command itself; each parameter mapping's dictionary type is
		// then visited through dictionaryDao, and mappings with a null type are skipped.
		super.traverseAndVisit(id, visitor);
		CommandDefinition command = getById(id);
		for (CommandParameterMapping parameterMapping : command.getCommandParameterMappings()) {
			if (parameterMapping.getType() != null) {
				dictionaryDao.traverseAndVisit(parameterMapping.getType().getId(), visitor);
			}
		}
	}

	@Override
	public int save(CommandDefinition commandDefinition) {
		
		// Scheme names are recomputed from the mappings before anything else, so the saved value
		// always matches the current mappings.
		commandDefinition.recalculateSchemaNamesFromMapping();

		// Only non-empty scripts are reformatted; null and empty values are saved unchanged.
		if (StringUtils.isNotEmpty(commandDefinition.getCongruenceTest())) {
			commandDefinition.setCongruenceTest(SqlFormat.reformatSqlQuery(commandDefinition.getCongruenceTest()));
		}

		if (StringUtils.isNotEmpty(commandDefinition.getReservationScript())) {
			commandDefinition.setReservationScript(SqlFormat.reformatSqlQuery(commandDefinition.getReservationScript()));
		}
		
		// A UUID is generated only when none is set, so a command saved again keeps its existing
		// identifier.
		if(commandDefinition.getUuid() == null){
			commandDefinition.setUuid(UUID.randomUUID().toString());
		}
		
		// Empty implementations are pruned before the reservation procedure is built and before
		// persisting, so neither step sees them.
		removeEmptyCommands(commandDefinition);
		
		// If creating the procedure throws, super.save is never reached and nothing is persisted
		// by this method.
		reservationProcedureHandler.createReservationProcedure(commandDefinition);
		
		return super.save(commandDefinition);
	}

	private void removeEmptyCommands(CommandDefinition commandDefinition) {
		// The iterator's remove is used so entries can be deleted during the loop; the
		// definition's own collection is changed in place.
		Iterator<CommandImplementation> commandIter = commandDefinition.getCommandImplementations().iterator();
		while(commandIter.hasNext()){
			CommandImplementation commandImplemenration = commandIter.next();
			if(commandImplemenration.getCommand() == null || commandImplemenration.getCommand().isEmpty()){
				commandIter.remove();
			}
		}
	}

	protected String getSchemeNamePath() {
		return "schemeNames";
	}

	@Override
	public List<CommandDefinition> getCommandDefinitionsByDictionaryEntryInMapping(DictionaryEntry dictionaryEntry) {
		Query query = entityManager.createNamedQuery("QUERY_GET_COMMAND_BY_DE_IN_MAPPING").setParameter("dictionaryEntryId", dictionaryEntry.getId());
		return HibernateUtils.getResultListAndCast(query);
	}
	
	@Override
	public List<SearchResult> searchEntities(String criteria) {
		List<SearchResult> searchResults = super.searchEntities(criteria);
		
		// A null result from the base search becomes an empty list, so callers never get null.
		if(searchResults == null){
			return new ArrayList<>();
		}
		
		// These two results serve only as removal templates. List.remove matches by SearchResult's
		// equals and removes only the first equal element of each.
		SearchResult childWorkflowExecutionSearchResult = new SearchResult();
		childWorkflowExecutionSearchResult.setName("Child workflow execution");
		childWorkflowExecutionSearchResult.setSchemeNames("wfa_internal");
		childWorkflowExecutionSearchResult.setType(CommandDefinition.class.getSimpleName());
		childWorkflowExecutionSearchResult.setVersion("1.0.0");
		
		SearchResult searchOrDefineCommandResult = new SearchResult();
		searchOrDefineCommandResult.setName("Search or define");
		searchOrDefineCommandResult.setSchemeNames(null);
		searchOrDefineCommandResult.setType(CommandDefinition.class.getSimpleName());
		searchOrDefineCommandResult.setVersion("1.0.0");
		
		searchResults.remove(childWorkflowExecutionSearchResult);
		searchResults.remove(searchOrDefineCommandResult);
		
		return searchResults;
	}
	
	@Override
	public void removeById(int id) {
		// The definition is loaded before the procedure is dropped. If the drop fails, the error
		// message includes the command name and cause, and the row is left in place.
		CommandDefinition commandDefinition = getById(id);
		try {
			reservationProcedureHandler.dropReservationProcedure(commandDefinition);
		} catch (Exception ex){
			throw new WfaException(" Failed to remove the reservation procedure for command "+commandDefinition.getName()
					+"Reason : " + ex.getMessage());
		}		
		super.removeById(id);
	}

	public void removeAll() {
		// Iterates only the non-hidden commands, removing each through removeById so its
		// reservation procedure is dropped too.
		for(CommandDefinition commandDefinition : getAll()) {
			removeById(commandDefinition.getId());
		}
	}

	@Override
	public ScriptLanguage getPreferredLanguage(
			CommandDefinition commandDefinition) {
		// The compatibility matrix maps the current platform to a string of supported languages;
		// membership is tested with String.contains, a substring check.
		String supportedLanguages = PlatformUtils.getPlatformLanguageCompatibilityMatrix().get(PlatformUtils.getCurrentPlatform());
		Set<ScriptLanguage> languageList = globalConfigDao.getDefaultLanguageList();
		// The iteration order of the default language set decides preference: the first language
		// the command implements and the platform supports wins.
		for(ScriptLanguage language : languageList){
			if(commandDefinition.hasImplementation(language) 
					&& supportedLanguages.contains(ScriptLanguage.getStringFromScriptLanguage(language))){
				return language;
			}
		}

		// Reached when no language matches, which includes an empty default language list.
		throw new CommandExecutionException("Preferred Command implementation was not found.");
	}

	@Override
	public boolean hasCompatibleImplementation(CommandDefinition commandDefinition) {
		try {
			// The exception from getPreferredLanguage is turned into a boolean; the chosen
			// language itself is discarded.
			getPreferredLanguage(commandDefinition);
			return true;
		} catch (CommandExecutionException e) {
			return false;
		}
	}
	
	@Override
	public boolean hasCompatibleImplementation (Integer commandId){
		List<ScriptLanguage> supportedLanguages = new LinkedList<>();
		List<String> parameterList = new LinkedList<>();
		
		supportedLanguages.addAll(PlatformUtils.getLanguageListForCurrentPlatform());
		
			
		String replaceableQuery = "";
		// For two languages this builds "ci.command_language= :cmdLanguage0 OR \n" followed by
		// "ci.command_language= :cmdLanguage1". Each placeholder is numbered with its index so the
		// loop below can bind the matching value.
		for (int index = 0; index < supportedLanguages.size(); index++){
			String commandLanguage = "ci.command_language= :cmdLanguage";
			ScriptLanguage language = supportedLanguages.get(index);
			commandLanguage+=Integer.toString(index);
			
			if (index != supportedLanguages.size()-1){
				replaceableQuery+=commandLanguage+" OR \n";
			} else {
				replaceableQuery+=commandLanguage;
			}
			
			parameterList.add(ScriptLanguage.getStringFromScriptLanguage(language));
		}
		
	    // replaceAll reads its first argument as a regex, but EVALCONDITION contains no special
	    // characters, so it is replaced literally.
	    replaceableQuery = QUERY_CHECK_COMPATIBILITY.replaceAll("EVALCONDITION", replaceableQuery);
		
		Query query = entityManager.createNativeQuery(replaceableQuery);
		
		query.setParameter("command_id", commandId);

		
		// Binds each language string to the placeholder with the same index built above.
		for (int j = 0; j < parameterList.size(); j++){
			query.setParameter("cmdLanguage"+Integer.toString(j), parameterList.get(j));
		}
		
		// The cast assumes the native COUNT comes back as a BigInteger.
		BigInteger compatibilityCheck  = (BigInteger) 
				HibernateUtils.getSingleResultAndCast(query);
		
		// Any count of at least one matching implementation means the command is compatible.
		return compatibilityCheck.intValue() == 0 ? false : true;
		
	}

	@Override
	public CommandDefinition getCommandBySchemeAndName(String schemeName, String commandName) {
		Query query = entityManager.createNamedQuery(
				"QUERY_GET_COMMAND_BY_SCHEME_AND_NAME")
				.setParameter("schemeName", schemeName)
				.setParameter("commandName", commandName);
		List<CommandDefinition> commands = HibernateUtils.getResultListAndCast(query);
		// When several commands match the scheme and name, the first row is returned; null is
		// returned when none match.
		if (commands != null && !commands.isEmpty()) {
			return commands.get(0);
		}
		return null;
	}

}
