/*
 * Brings a tabular workflow back in line with the current state of its building blocks: command
 * definitions re-read from the database, child workflows, the finders and filters behind resource
 * selectors, and policy values. updateWorkflowBasedOnBuildingBlockChanges runs four passes in a
 * fixed order: command details, child workflow steps, resource selectors, then policies. Each pass
 * changes the workflow's objects in place and returns the same instance it received. Mapped
 * objects added while updating commands get lowercase variable names made unique against the names
 * already used in find charts and rows. The entity manager deletes a criteria filter, and possibly
 * its finder, once all of its criteria have been removed.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.command.CommandDefinitionUtil;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowUserInputValue;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowValue;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObjectType;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.simple.FilterParameterValue;
import com.soltevo.wfa.engine.workflow.simple.NaturalKeyValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Operator;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;
import com.soltevo.wfa.finders.model.policies.PolicyProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

/**
 * Stateless session bean; apart from the logger, every field is container-injected, so calls share
 * no mutable state of their own.
 */
@Stateless
public class TabularWorkflowUpdateUtilsImpl implements TabularWorkflowUpdateUtils {

  private static final Logger logger = Logger
      .getLogger(TabularWorkflowUpdateUtilsImpl.class);

  /**
   * Used only in updateCriteriaParameters, to delete a criteria filter that has no criteria left
   * and a finder that has no filters left.
   */
  @PersistenceContext(unitName = "wfa-workflow")
  private EntityManager entityManager;

  /**
   * Called only for private finders, before their selector's parameters and criteria are aligned.
   */
  @EJB
  private FinderDao finderDao;

  @EJB
  private FilterDao filterDao;

  /**
   * Supplies a fresh command definition by id, so steps are aligned against the stored definition
   * rather than the copy held in the workflow.
   */
  @EJB
  private CommandDao commandDao;

  /* (non-Javadoc)
   * @see com.soltevo.wfa.engine.workflow.table.TabularWorkflowUpdateUtils#updateWorkflowBasedOnBuildingBlockChanges(com.soltevo.wfa.engine.workflow.table.TabularWorkflow, java.util.List)
   */
  @Override
  public TabularWorkflow updateWorkflowBasedOnBuildingBlockChanges(
      TabularWorkflow workflow, List<ResourceSelector> resourceSelectors) {
    // Policies run last, so property values that earlier passes add as empty strings to define
    // objects can then be overwritten by non-empty policy values.
    workflow = updateCommandDetails(workflow);
    workflow = updateParentWorkflows(workflow);
    workflow = updateResourceSelectors(workflow, resourceSelectors);
    workflow = applyPoliciesToWorkflow(workflow);
    return workflow;
  }

  /* (non-Javadoc)
   * @see com.soltevo.wfa.engine.workflow.table.TabularWorkflowUpdateUtils#updateCommandDetails(com.soltevo.wfa.engine.workflow.table.TabularWorkflow)
   */
  @Override
  public TabularWorkflow updateCommandDetails(TabularWorkflow workflow) {
    // Built lazily, at most once per call, and only when some step needs new mapped objects;
    // because createCommandMappedObject adds each generated name to this shared set, names handed
    // out for one step are not reused by later steps.
    Set<String> variables = null;
    for (Row row : workflow.getRows()) {
      for (CommandDetails commandDetails : row.getCommandDetailsList()) {
        // Null entries in a row's command list are skipped here and in every other pass over the
        // rows.
        if (commandDetails == null) {
          continue;
        }

        // Get a fresh copy of the command definition from the DB; fall back
        // to the one held by the workflow command if it is not found.
        CommandDefinition commandDefinitionFromDb = commandDao
            .getById(commandDetails.getWorkflowCommand().getCommandDefinition()
                .getId());
        if (commandDefinitionFromDb == null) {
          commandDefinitionFromDb = commandDetails.getWorkflowCommand()
              .getCommandDefinition();
        }

        // Remove null mapped objects.
        int index = 0;
        // An index loop lets elements be removed while walking the list; the index advances only
        // when nothing was removed, so runs of nulls are all caught, e.g. [a, null, null, b]
        // becomes [a, null, b] and then [a, b] without the index moving past 1.
        while (index < commandDetails.getCommandMappedObjects().size()) {
          if (commandDetails.getCommandMappedObjects()
              .get(index) == null) {
            commandDetails.getCommandMappedObjects().remove(index);
          } else {
            index++;
          }
        }

        // Search-or-define steps only gain missing properties, taken from each mapped object's own
        // dictionary entry; parameter alignment and adding or removing mapped objects are skipped
        // for them.
        if (commandDefinitionFromDb
            .getType() == CommandType.SEARCH_OR_DEFINE) {
          updateSearchOrDefineStepInstance(commandDefinitionFromDb,
              commandDetails);
          continue;
        }

        alignOtherParametersInCommandDetails(commandDefinitionFromDb,
            commandDetails);

        // Remove Define Objects of non-existing mapped objects.
        Set<String> mappedObjectNames = CommandDefinitionUtil
            .getMappedObjectNames(commandDefinitionFromDb);
        // Obsolete objects are collected first and removed in a single removeAll after the loop,
        // which avoids changing the list while it is being iterated.
        Set<CommandMappedObject> obsoleteMappedObjects = new HashSet<CommandMappedObject>();
        for (CommandMappedObject commandMappedObject : commandDetails
            .getCommandMappedObjects()) {
          if (!mappedObjectNames
              .contains(commandMappedObject.getObjectName())) {
            obsoleteMappedObjects.add(commandMappedObject);
          }
        }
        commandDetails.getCommandMappedObjects().removeAll(obsoleteMappedObjects);

        // Add missing dictionary entry properties (if needed)
        for (CommandMappedObject commandMappedObject : commandDetails
            .getCommandMappedObjects()) {
          // Throws WfaException when the definition has no mapping for this object name; mapped
          // objects without a DefineObject are left unchanged.
          addMissingDictionaryEntryProperties(commandMappedObject,
              commandDefinitionFromDb, getDictionaryEntryFromMapping(
                  commandDefinitionFromDb, commandMappedObject.getObjectName()));
        }

        // Add new Define Objects for any mapped objects that were added to
        // the new command definition (if needed).        
        for (CommandMappedObject commandMappedObject : commandDetails
            .getCommandMappedObjects()) {
          // After this loop the set holds only the names that the definition declares but the step
          // does not yet have.
          mappedObjectNames.remove(commandMappedObject.getObjectName());
        }

        // Example: the definition maps Volume and Qtree and the step has only Volume, so one new
        // mapped object named Qtree is created and appended.
        if (!mappedObjectNames.isEmpty()) {
          if (variables == null) {
            variables = getVariables(workflow);
          }
          for (String mappedObjectName : mappedObjectNames) {
            CommandMappedObject newMappedObject =
                createCommandMappedObject(mappedObjectName,
                    commandDefinitionFromDb, variables);
            commandDetails.getCommandMappedObjects().add(newMappedObject);
          }
        }
      }
    }

    return workflow;
  }

  /**
   * Makes the step's other parameters match the definition's unmapped parameters by name: values
   * with an unknown or null definition are dropped, and each unmapped parameter with no value gets
   * one set to the empty string. Example: the definition has a, b, c and the step has values for a
   * and x, so x is removed, a is kept, and b and c are added with "".
   */
  private void alignOtherParametersInCommandDetails(CommandDefinition commandDefinitionFromDb, CommandDetails commandDetails)
  {
     Map<String, ParameterDefinition> unmappedParameters = CommandDefinitionUtil
        .getUnmappedParametersMapByName(commandDefinitionFromDb);
    // Remove Define parameters of non-existing parameters.

    Set<CommandParameterValue> parametersToRemove = new HashSet<CommandParameterValue>();
    for (CommandParameterValue parameterValue : commandDetails.getOtherParameters()) {

      if (parameterValue.getParameterDefinition() != null) {
        if (!unmappedParameters.containsKey(parameterValue.getParameterDefinition().getName())) {
          parametersToRemove.add(parameterValue);
        }
      } else {
        // Dropping values with a null definition also guarantees that the loop below never calls
        // getName on a null definition.
        parametersToRemove.add(parameterValue);
        logger.info("Parameter definition is null in this command..... " + commandDefinitionFromDb.getName());
        logger.info("Parameter definition is null in this parameter(this is a part of other parameters variable)..... " + parameterValue.getId() );

      }
    }


    commandDetails.getOtherParameters().removeAll(parametersToRemove);

    for (CommandParameterValue parameterValue : commandDetails.getOtherParameters()) {
      // Whatever remains in the map afterwards is a parameter the step has no value for yet.
      unmappedParameters.remove(parameterValue.getParameterDefinition().getName());
    }


    // Add new parameters for any unmapped parameters that were added to the new command definition (if needed).
    for (ParameterDefinition newParameter : unmappedParameters.values()) {
      CommandParameterValue commandParameterValue = new CommandParameterValue();
      commandParameterValue.setParameterDefinition(newParameter);
      commandParameterValue.setValue("");
      commandDetails.getOtherParameters().add(commandParameterValue);
    }
  }

  /**
   * Adds missing define-object properties for each mapped object of a search-or-define step;
   * unlike ordinary steps, the dictionary entry comes from the mapped object rather than from the
   * definition's mappings.
   */
  private void updateSearchOrDefineStepInstance(
      CommandDefinition commandDefinition, CommandDetails commandDetails) {
    for (CommandMappedObject commandMappedObject : commandDetails
        .getCommandMappedObjects()) {
      // Use the dictionary entry held by the mapped object itself.
      addMissingDictionaryEntryProperties(commandMappedObject,
          commandDefinition, commandMappedObject.getDictionaryEntry());
    }
  }

  /* (non-Javadoc)
   * @see com.soltevo.wfa.engine.workflow.table.TabularWorkflowUpdateUtils#updateParentWorkflows(com.soltevo.wfa.engine.workflow.table.TabularWorkflow)
   */
  @Override
  public TabularWorkflow updateParentWorkflows(final TabularWorkflow workflow) {
    // Aligns each child-workflow-execution step with its current child workflow. The step's first
    // mapped object holds a define object whose "name" property is a quoted expression and whose
    // "user_inputs" property lists the child's input values.
    for (Row row : workflow.getRows()) {
      for (CommandDetails commandDetails : row.getCommandDetailsList()) {
        if (commandDetails == null) {
          continue;
        }
        WorkflowCommand workflowCommand = commandDetails.getWorkflowCommand();
        if (workflowCommand.getCommandDefinition()
            .getType() != CommandType.CHILD_WORKFLOW_EXECUTION) {
          continue;
        }

        // align child workflow name
        DefineObject defineObject =
            commandDetails.getCommandMappedObjects().get(0).getDefineObject();
        ExpressionValue childWorkflowNameValue =
            (ExpressionValue) defineObject
                .getDefineObjectPropertyValueByName("name");

        // The name is stored as a quoted literal, e.g. a child workflow named Clone is kept as the
        // value 'Clone'.
        if (!childWorkflowNameValue.getValue().equals("'"
            + workflowCommand.getChildWorkflow().getName() + "'")) {
          childWorkflowNameValue.setValue("'"
              + workflowCommand.getChildWorkflow().getName() + "'");
        }

        // align user inputs
        ChildWorkflowValue childWorkflowUserInputsValue =
            (ChildWorkflowValue) defineObject
                .getDefineObjectPropertyValueByName("user_inputs");
        // Steps without a user_inputs property get only the name alignment.
        if (childWorkflowUserInputsValue == null) {
          continue;
        }
        TabularWorkflow childWorkflow =
            commandDetails.getWorkflowCommand().getChildWorkflow();
        List<UserInput> childWorkflowUserInputsInDefinition =
            childWorkflow.getAllUserInputs();
        Set<String> childWorkflowUserInputStrings = new HashSet<String>();
        for (UserInput userInputInChildWorkflow : childWorkflowUserInputsInDefinition) {
          childWorkflowUserInputStrings.add(userInputInChildWorkflow.getName());
        }

        Set<ChildWorkflowUserInputValue> childWorkflowUserInputValuesInParentWorkflow =
            childWorkflowUserInputsValue.getChildWorkflowUserInputValues();
        // Used only for key lookups; if two values share an input name, only one entry survives,
        // which is enough for the containsKey test below.
        Map<String, String> childWorkflowUserInputValuesInParentWorkflowAsMap =
            new HashMap<String, String>();
        for (ChildWorkflowUserInputValue childWorkflowUserInputValue : childWorkflowUserInputValuesInParentWorkflow) {
          childWorkflowUserInputValuesInParentWorkflowAsMap.put(
              childWorkflowUserInputValue.getUserInputName(),
              childWorkflowUserInputValue.getUserInputValue());
        }
        // Inputs the child declares but the parent has no value for are added with the child's
        // default value, or "" when that default is null.
        for (UserInput userInputInChildWorkflowDefinition : childWorkflowUserInputsInDefinition) {
          if (childWorkflowUserInputValuesInParentWorkflowAsMap
              .containsKey(userInputInChildWorkflowDefinition
                  .getName())) {
            continue;
          }
          childWorkflowUserInputValuesInParentWorkflow
              .add(new ChildWorkflowUserInputValue(
                  userInputInChildWorkflowDefinition.getName(),
                  (userInputInChildWorkflowDefinition.getDefaultValue() == null ? ""
                      : userInputInChildWorkflowDefinition
                          .getDefaultValue())));
        }

        // Values for inputs the child no longer declares are collected, then removed in one step.
        // Example: the child declares host and port and the parent holds host and vol, so port is
        // added with its default and vol is removed.
        Set<ChildWorkflowUserInputValue> childWorkflowUserInputValuesToRemove =
            new HashSet<ChildWorkflowUserInputValue>();
        for (ChildWorkflowUserInputValue childWorkflowUserInputValue : childWorkflowUserInputValuesInParentWorkflow) {
          if (childWorkflowUserInputStrings.contains(childWorkflowUserInputValue
              .getUserInputName())) {
            continue;
          }
          childWorkflowUserInputValuesToRemove.add(childWorkflowUserInputValue);
        }
        childWorkflowUserInputValuesInParentWorkflow
            .removeAll(childWorkflowUserInputValuesToRemove);
      }
    }

    return workflow;
  }

  /**
   * Throws WfaException when the entry is null, even if the mapped object has no define object.
   * Otherwise it adds, with empty values, every property of the entry that no existing property
   * value refers to; the entry's collection is copied so the set difference does not touch the
   * entry itself.
   */
  private void addMissingDictionaryEntryProperties(
      CommandMappedObject commandMappedObject,
      CommandDefinition commandDefinition, DictionaryEntry dictionaryEntry) {
    if (dictionaryEntry == null) {
      throw new WfaException("Could not find a mapped object named '"
          + commandMappedObject.getObjectName() + "' for command "
          + commandDefinition.getDisplayName());
    }
    DefineObject defineObject = commandMappedObject.getDefineObject();
    if (defineObject == null) {
      return;
    }

    Set<DictionaryEntryProperty> dictionaryEntryProperties =
        new HashSet<DictionaryEntryProperty>(
            dictionaryEntry.getDictionaryEntryProperties());

    for (DefineObjectPropertyValue defineObjectPropertyValue : defineObject
        .getDefineObjectPropertyValues()) {
      // Matching relies on DictionaryEntryProperty equality, so a property counts as present when
      // any existing value refers to an equal property.
      dictionaryEntryProperties.remove(defineObjectPropertyValue
          .getDictionaryEntryProperty());
    }

    addDictionaryEntryPropertiesToDefineObject(defineObject,
        dictionaryEntryProperties);
  }

  /**
   * Builds a new mapped object with a generated variable name and a define object holding an empty
   * value for each property of the dictionary entry; throws WfaException when the definition has
   * no mapping for the name.
   */
  private CommandMappedObject createCommandMappedObject(String objectName,
      CommandDefinition commandDefinition, Set<String> variables) {
    String variableName = getGeneratedVariableName(objectName, variables);
    // The name is reserved in the shared set right away, so the next call in the same pass
    // generates a different one.
    variables.add(variableName);
    DictionaryEntry dictionaryEntry =
        getDictionaryEntryFromMapping(commandDefinition, objectName);
    if (dictionaryEntry == null) {
      throw new WfaException("Could not find a mapped object named '"
          + objectName + "' for command "
          + commandDefinition.getDisplayName());
    }
    CommandMappedObject commandMappedObject = new CommandMappedObject();
    commandMappedObject.setObjectName(objectName);
    commandMappedObject.setDefineObject(new DefineObject());
    commandMappedObject.setVariableName(variableName);
    commandMappedObject.setDictionaryEntry(dictionaryEntry);

    addDictionaryEntryPropertiesToDefineObject(
        commandMappedObject.getDefineObject(),
        new HashSet<DictionaryEntryProperty>(
            dictionaryEntry.getDictionaryEntryProperties()));
    return commandMappedObject;
  }

  /**
   * Appends one ExpressionValue with an empty string per given property; it does not check for
   * properties that are already present, so callers pass only the missing ones.
   */
  private void addDictionaryEntryPropertiesToDefineObject(
      DefineObject defineObject,
      Set<DictionaryEntryProperty> dictionaryEntryProperties) {
    for (DictionaryEntryProperty newProperty : dictionaryEntryProperties) {
      ExpressionValue propertyValue = new ExpressionValue();
      propertyValue.setDictionaryEntryProperty(newProperty);
      propertyValue.setValue("");
      defineObject.getDefineObjectPropertyValues().add(propertyValue);
    }
  }

  /**
   * Returns the type of the first mapping whose object name equals the given name, or null when no
   * mapping matches.
   */
  private DictionaryEntry getDictionaryEntryFromMapping(
      CommandDefinition commandDefinition, String objectName) {
    for (CommandParameterMapping commandParameterMapping : commandDefinition
        .getCommandParameterMappings()) {
      if (commandParameterMapping.getObjectName().equals(objectName)) {
        return commandParameterMapping.getType();
      }
    }
    return null;
  }

  /**
   * Collects every variable name already declared: define and finder nodes and return-node keys in
   * the find charts, plus the names of mapped objects in the rows that are not of type
   * USE_EXISTING.
   */
  private Set<String> getVariables(TabularWorkflow workflow) {
    Set<String> variables = new HashSet<String>();

    for (FindChart findChart : workflow.getFindCharts()) {
      for (FindChartNode findChartNode : findChart.getNodes()) {
        if (findChartNode instanceof DefineNode) {
          variables.add(((DefineNode) findChartNode).getVariable());
        } else if (findChartNode instanceof FinderNode) {
          variables.add(((FinderNode) findChartNode).getVariable());
        } else if (findChartNode instanceof ReturnNode) {
          for (String variable : ((ReturnNode) findChartNode)
              .getVariableToValue().keySet()) {
            variables.add(variable);
          }
        }
      }
    }

    for (Row row : workflow.getRows()) {
      for (CommandDetails commandDetails : row.getCommandDetailsList()) {
        if (commandDetails == null) {
          continue;
        }
        for (CommandMappedObject commandMappedObject : commandDetails
            .getCommandMappedObjects()) {
          if (commandMappedObject
              .getCommandMappedObjectType() != CommandMappedObjectType.USE_EXISTING) {
            variables.add(commandMappedObject.getVariableName());
          }
        }
      }
    }

    return variables;
  }

  /**
   * Lowercases the object name and, if that name is taken, tries the suffixes _1 through _100 in
   * order. Example: Volume with {volume, volume_1} already used yields volume_2.
   */
  private String getGeneratedVariableName(String objectName,
      Set<String> variables) {
    String variableName = objectName.toLowerCase();
    if (variables.contains(variableName)) {
      for (int i = 1; i <= 100; i++) {
        variableName = objectName.toLowerCase() + "_" + i;
        if (!variables.contains(variableName)) {
          return variableName;
        }
      }
      return variableName;
    } else {
      return variableName;
    }
  }

  /* (non-Javadoc)
   * @see com.soltevo.wfa.engine.workflow.table.TabularWorkflowUpdateUtils#updateResourceSelectors(com.soltevo.wfa.engine.workflow.table.TabularWorkflow, java.util.List)
   */
  @Override
  public TabularWorkflow updateResourceSelectors(TabularWorkflow workflow,
      List<ResourceSelector> resourceSelectors) {

    // Only selectors with a finder get finder cleanup and parameter and criteria alignment, and
    // that cleanup runs first; natural keys are checked whether or not there is a finder. The
    // workflow argument is not read and is returned as it was received.
    for (ResourceSelector resourceSelector : resourceSelectors) {
      if (resourceSelector.getFinder() != null) {
        if (resourceSelector.getFinder().isPrivateFinder()) {
          finderDao.removeAttributesRemovedFromFilters(Arrays
              .asList(resourceSelector.getFinder()));
        }
        // Runs before updateCriteriaParameters, which may later drop some of the filter parameter
        // values added here and may set the selector's finder to null.
        updateResourceSelectorParametersAccordingToFinder(resourceSelector);
        updateCriteriaParameters(resourceSelector);
      }
      if (!resourceSelector.getNaturalKeyValues().isEmpty()) {
        updateNaturalKeyValues(resourceSelector);
      }
    }
    return workflow;
  }

  /*
   * Update natural keys according to the finder - remove obsolete natural keys which are no longer part of this dictionary entry or is not a natural key any longer
   */
  private void updateNaturalKeyValues(ResourceSelector resourceSelector) {
    // Keeps a natural key value only while its attribute path still resolves to a natural-key
    // property of the selector's dictionary entry that is not an ObjectReference. Example: if the
    // name property stops being a natural key, the value for name is removed.
    final DictionaryEntry dictionaryEntry =
        resourceSelector.getDictionaryEntry();

    final Set<String> naturalKeysToBeRemoved = new HashSet<String>();

    for (NaturalKeyValue naturalKeyValue : resourceSelector
        .getNaturalKeyValues()) {
      DictionaryEntryProperty dictionaryEntryProperty =
          dictionaryEntry
              .getDictionaryEntryPropertyByPath(naturalKeyValue.getAttribute());
      //If the value attribute is obsolete, or the property has been changed to a reference,
      //or it is not a natural key any more, then remove the NaturalKeyValue
      if (dictionaryEntryProperty == null
          || (Object) dictionaryEntryProperty instanceof ObjectReference
          || !dictionaryEntryProperty.isNaturalKey()) {
        naturalKeysToBeRemoved.add(naturalKeyValue.getAttribute());
      }
      //else, it should be treated as a valid one
    }

    //Get rid of the invalid NaturalKeyValues
    CollectionUtils.filter(resourceSelector.getNaturalKeyValues(),
        new Predicate() {
          @Override
          public boolean evaluate(Object object) {
            return !naturalKeysToBeRemoved
                .contains(((NaturalKeyValue) object).getAttribute());
          }
        });
  }

  private void updateCriteriaParameters(ResourceSelector resourceSelector) {
    // Only the first CRITERIA filter of the finder is handled; a finder without one is left as it
    // is.
    Filter criteriaFilter = null;
    final Finder finder = resourceSelector.getFinder();
    for (Filter filter : finder.getFilters()) {
      if (filter.getFilterType() == FilterType.CRITERIA) {
        criteriaFilter = filter;
        break;
      }
    }
    if (criteriaFilter == null) {
      return;
    }

    DictionaryEntry dictionaryEntry = resourceSelector.getDictionaryEntry();

    final List<Parameter> parametersToBeRemoved = new ArrayList<Parameter>();
    // Sorted by ParameterComparator; each parameter is removed from this set once matched, so two
    // criteria on the same attribute get different parameters, e.g. name and then name1.
    final Set<Parameter> unmatchedParameters =
        new TreeSet<Parameter>(new Parameter.ParameterComparator());
    unmatchedParameters.addAll(criteriaFilter.getParameters());
    List<CriterionGroup> criterionGroupsToBeRemoved =
        new ArrayList<CriterionGroup>();

    final List<String> finderAttributeNamesToBeRemoved =
        new ArrayList<String>();
    for (CriterionGroup criterionGroup : criteriaFilter.getCriteria()
        .getCriterionGroupList()) {
      List<Criterion> criterionsToBeRemoved = new ArrayList<Criterion>();
      for (Criterion criterion : criterionGroup.getCriterionList()) {
        // A criterion whose attribute path no longer exists in the dictionary entry is removed,
        // and its attribute name is queued for removal from the finder's attributes.
        if (dictionaryEntry
            .getDictionaryEntryPropertyByPath(criterion.getAttribute()) == null) {
          criterionsToBeRemoved.add(criterion);
          finderAttributeNamesToBeRemoved.add(criterion.getAttribute());
        }

        // IS_NULL and IS_NOT_NULL criteria take no parameter. Other criteria are matched even when
        // they are about to be removed, so that their parameter can be deleted along with them.
        if (criterion.getOperator() != Operator.IS_NULL
            && criterion.getOperator() != Operator.IS_NOT_NULL) {
          Parameter matchingParameter =
              matchCriterionToParameter(unmatchedParameters, criterion);
          unmatchedParameters.remove(matchingParameter);
          criterion.setParameter(matchingParameter);
          if (criterionsToBeRemoved.contains(criterion)) {
            parametersToBeRemoved.add(matchingParameter);
          }
        }
      }
      criterionGroup.getCriterionList().removeAll(criterionsToBeRemoved);
      // A group left with no criteria is dropped entirely.
      if (criterionGroup.getCriterionList().isEmpty()) {
        criterionGroupsToBeRemoved.add(criterionGroup);
      }
    }

    if (!criterionGroupsToBeRemoved.isEmpty()) {
      criteriaFilter.getCriteria().getCriterionGroupList()
          .removeAll(criterionGroupsToBeRemoved);
    }

    // Returned attributes and selector parameter values are pruned only when a removed criterion
    // had a parameter, while the finder attributes below are pruned whenever any criterion
    // attribute was removed.
    if (!parametersToBeRemoved.isEmpty()) {
      criteriaFilter.getParameters().removeAll(parametersToBeRemoved);
      CollectionUtils.filter(criteriaFilter.getReturnedAttributes(),
          new Predicate() {
            @Override
            public boolean evaluate(Object object) {
              return !finderAttributeNamesToBeRemoved.contains(object);
            }
          });
      CollectionUtils.filter(resourceSelector.getFilterParamValues(),
          new Predicate() {
            @Override
            public boolean evaluate(Object object) {
              return !parametersToBeRemoved
                  .contains(((FilterParameterValue) object).getParameter());
            }
          });
    }

    if (!finderAttributeNamesToBeRemoved.isEmpty()) {
      CollectionUtils.filter(finder.getAttributes(), new Predicate() {
        @Override
        public boolean evaluate(Object object) {
          return !finderAttributeNamesToBeRemoved
              .contains(((FinderAttribute) object).getColumnName());
        }
      });
    }

    // With no groups left, the criteria filter is removed from a sorted copy of the finder's
    // filters, the finder's collection is refilled from that copy, and the attributes the filter
    // returned are dropped from the finder.
    if (criteriaFilter.getCriteria().getCriterionGroupList().isEmpty()) {
      Set<Filter> filters =
          SetUtils.asSortedSet(finder.getFilters(),
              new Filter.FilterComparator());
      filters.remove(criteriaFilter);
      finder.getFilters().clear();
      finder.getFilters().addAll(filters);

      //Let's filter out all the attributes that were used in this criteriaFilter:
      final Set<String> returnAttributes =
          criteriaFilter.getReturnedAttributes();
      CollectionUtils.filter(finder.getAttributes(), new Predicate() {
        @Override
        public boolean evaluate(Object object) {
          return !returnAttributes
              .contains(((FinderAttribute) object).getColumnName());
        }
      });
      // The filter is deleted after being detached from the finder. If the finder then has no
      // filters at all, it is detached from the selector and deleted as well.
      entityManager.remove(criteriaFilter);
      if (finder.getFilters().isEmpty()) {
        resourceSelector.setFinder(null);
        entityManager.remove(finder);
      } else {
        // Otherwise the finder gets one ascending attribute per natural key of the entry, tied to
        // whichever remaining filter the iterator returns first.
        Filter anyFilter = finder.getFilters().iterator().next();
        for (String naturalKey : (Set<String>) (Set) new NaturalKeyCalculator()
            .calculateNaturalKeys(dictionaryEntry)) {
          finder.getAttributes()
              .add(
                  new FinderAttribute(anyFilter, naturalKey, naturalKey,
                      SortingOrderType.ASCENDING));
        }
      }
    } else {
      // Every group that is left is non-empty here, since empty groups were removed above, so each
      // iterator().next() call finds an element; the SQL condition is cleared on the first group
      // and on the first criterion of each group.
      criteriaFilter.getCriteria().getCriterionGroupList()
          .iterator().next().setSqlCondition(null);

      for (CriterionGroup criterionGroup : criteriaFilter.getCriteria()
          .getCriterionGroupList()) {
        criterionGroup.getCriterionList().iterator().next()
            .setSqlCondition(null);
      }
    }

  }

  /**
   * Finds the unmatched parameter whose name is the criterion attribute, then the attribute
   * followed by 1, 2 and so on. Example: for attribute size it tries size, then size1, then size2.
   * It throws WfaException once the counter passes 100.
   */
  private Parameter matchCriterionToParameter(
      Set<Parameter> criteriaParameters, final Criterion criterion) {
    Parameter matchingParameter = null;
    int index = 0;
    while (matchingParameter == null) {
      final int finalIndex = index;
      matchingParameter =
          (Parameter) CollectionUtils.find(criteriaParameters, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
              return ((Parameter) object).getName().equals(
                  finalIndex == 0 ? criterion.getAttribute() : criterion
                      .getAttribute()
                      + finalIndex);
            }
          });
      index++;
      if (index > 100) {
        throw new WfaException("No parameter found for "
            + criterion.getAttribute());
      }
    }
    return matchingParameter;
  }

  /**
   * Makes the selector's parameter values match the finder's parameters under ParameterComparator.
   * Example: values for p1 and p2 with finder parameters p2 and p3 leave p2 as it is, remove p1,
   * and add p3 with an empty value.
   */
  private void updateResourceSelectorParametersAccordingToFinder(
      ResourceSelector resourceSelector) {
    final Set<Parameter> currentParameters =
        new TreeSet<Parameter>(new Parameter.ParameterComparator());

    for (FilterParameterValue filterParameterValue : resourceSelector
        .getFilterParamValues()) {
      Parameter parameter = filterParameterValue.getParameter();
      if (parameter != null) {
        currentParameters.add(parameter);
      }
    }

    Set<Parameter> parametersToAdd = new TreeSet<Parameter>(
        new Parameter.ParameterComparator());
    Set<Parameter> existingParameters = new TreeSet<Parameter>(
        new Parameter.ParameterComparator());
    for (Parameter parameter : resourceSelector.getFinder().getParameters()) {
      if (currentParameters.contains(parameter)) {
        existingParameters.add(parameter);
      } else {
        parametersToAdd.add(parameter);
      }
    }
    // After this step currentParameters holds only parameters the finder no longer has.
    currentParameters.removeAll(existingParameters);

    // remove parameters that no longer exist
    Set<FilterParameterValue> filterParameterValuesToRemove = new TreeSet<FilterParameterValue>(new FilterParameterValue.FilterParameterValueComparator());
    for (FilterParameterValue filterParameterValue : resourceSelector.getFilterParamValues()) {
      Parameter parameter = filterParameterValue.getParameter();
      // Values with a null parameter are also dropped.
      if (parameter == null || currentParameters.contains(parameter)) {
        filterParameterValuesToRemove.add(filterParameterValue);
      }
    }
    resourceSelector.getFilterParamValues().removeAll(filterParameterValuesToRemove);

    for (Parameter parameter : parametersToAdd) {
      resourceSelector.getFilterParamValues()
          .add(new FilterParameterValue(parameter, ""));
    }
  }

  /**
   * Update existing DefineObjects and DefineNodes to enforce the policy instance values.
   * E.g: If a new PolicyProperty was added to the policy (after the workflow was saved), then it should be added to the workflow as well.
   * If a PolicyProperty value was changed in the policy instance, then the workflow DefineObject/DefineNode should be changed as well.
   */
  @Override
  public TabularWorkflow applyPoliciesToWorkflow(TabularWorkflow workflow) {
    // The two passes are independent: define nodes in the find charts, then define objects in the
    // rows, each only where a policy is set.
    applyPoliciesToDefineNodes(workflow);
    applyPoliciesToDefineObjects(workflow);
    return workflow;
  }

  /**
   * For each define object with a policy, property values are indexed by the UUID of their
   * dictionary entry property. Each policy property with a non-empty value overwrites the matching
   * value, or adds a new ExpressionValue when there is none; the list is then rebuilt from the
   * map.
   */
  private void applyPoliciesToDefineObjects(TabularWorkflow workflow) {

    for (Row row : workflow.getRows()) {
      for (CommandDetails commandDetails : row.getCommandDetailsList()) {
        if (commandDetails == null) {
          continue;
        }
        for (CommandMappedObject commandMappedObject : commandDetails
            .getCommandMappedObjects()) {
          DefineObject defineObject = commandMappedObject.getDefineObject();
          if (defineObject == null || defineObject.getPolicy() == null) {
            continue;
          }
          Map<String, DefineObjectPropertyValue> defineObjectPropertyValueMap = new HashMap<String, DefineObjectPropertyValue>();
          for (DefineObjectPropertyValue defineObjectPropertyValue : defineObject
              .getDefineObjectPropertyValues()) {
            defineObjectPropertyValueMap.put(defineObjectPropertyValue
                .getDictionaryEntryProperty().getUuid(),
                defineObjectPropertyValue);
          }
          for (PolicyProperty policyProperty : defineObject.getPolicy()
              .getPolicyProperties()) {
            String value = policyProperty.getValue();
            // A null or empty policy value means the policy does not enforce this property, so the
            // workflow value is kept.
            if (value == null || value.isEmpty()) {
              continue;
            }
            DefineObjectPropertyValue existingDefineObjectPropertyValue =
                defineObjectPropertyValueMap.get(policyProperty
                    .getDictionaryEntryProperty().getUuid());
            if (existingDefineObjectPropertyValue != null) {
              // The marker NO VALUE becomes an empty string here; the property itself stays.
              // Example: a policy value of NO VALUE clears an existing value of 10 to "".
              existingDefineObjectPropertyValue.setValue("NO VALUE"
                  .equals(value) ? "" : value);
            } else {
              defineObjectPropertyValueMap.put(
                  policyProperty.getDictionaryEntryProperty().getUuid(),
                  new ExpressionValue(policyProperty
                      .getDictionaryEntryProperty(), "NO VALUE".equals(value)
                      ? ""
                      : value));
            }
          }

          // Rebuilding from the map collapses values that share a UUID into one, and the new order
          // follows HashMap iteration, not the original order.
          defineObject.getDefineObjectPropertyValues().clear();
          defineObject.getDefineObjectPropertyValues().addAll(
              defineObjectPropertyValueMap.values());
        }
      }
    }
  }

  /**
   * Same policy enforcement for define nodes, except that NO VALUE removes the node property
   * entirely instead of setting it to an empty string.
   */
  private void applyPoliciesToDefineNodes(TabularWorkflow workflow) {
    for (FindChart findChart : workflow.getFindCharts()) {
      for (FindChartNode node : findChart.getNodes()) {
        if (!(node instanceof DefineNode)
            || ((DefineNode) node).getPolicy() == null) {
          continue;
        }
        DefineNode defineNode = (DefineNode) node;
        Map<String, DefineNodeProperty> defineNodeProperties = new HashMap<String, DefineNodeProperty>();
        for (DefineNodeProperty defineNodeProperty : defineNode
            .getDefineNodeProperties()) {
          defineNodeProperties.put(defineNodeProperty
              .getDictionaryEntryProperty().getUuid(), defineNodeProperty);
        }
        for (PolicyProperty policyProperty : defineNode.getPolicy()
            .getPolicyProperties()) {
          String value = policyProperty.getValue();
          if (value == null || value.isEmpty()) {
            continue;
          }
          if ("NO VALUE".equals(value)) {
            // After this removal the lookup below returns null, and the else-if does not re-add
            // the property, so it stays absent.
            defineNodeProperties.remove(policyProperty
                .getDictionaryEntryProperty().getUuid());
          }
          DefineNodeProperty existingDefineNodeProperty =
              defineNodeProperties.get(policyProperty
                  .getDictionaryEntryProperty().getUuid());
          if (existingDefineNodeProperty != null) {
            existingDefineNodeProperty.setValue(value);
          } else if (!"NO VALUE".equals(value)) {
            defineNodeProperties.put(policyProperty
                .getDictionaryEntryProperty().getUuid(), new DefineNodeProperty(
                policyProperty.getDictionaryEntryProperty(), value));
          }
        }
        // The node's property collection is replaced wholesale by the map values, which also
        // collapses properties that share a UUID.
        defineNode.getDefineNodeProperties().clear();
        defineNode.getDefineNodeProperties().addAll(
            defineNodeProperties.values());
      }
    }

  }


}
