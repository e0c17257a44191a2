package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.finders.model.filter.Criteria;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * The implementation changes the Criteria passed to executeDictionaryEntryUserInput in place. It
 * strips the values of enclosing quotes and appends one group per listed attribute, so use a fresh
 * instance for each call.
 */
@Local
public interface DictionaryEntryUserInputHandler {

    /**
     * This method fill a new instance of criteria with the {@code NEW} and the {@code EXISTING} user inputs. Each filled
     * criterion has an attribute name and an operator value from the existing criterion and a new value that taken from
     * the filled user inputs.
     *
     * @param dictionaryEntryUserInputType - the user input that its criteria is to set.
     * @param userInputsValuesMap - mapping from user inputs that their type is {@code NEW} or {@code EXISTING} to their
     *      value.
     * @return a filled criteria based on the specified its structure - user inputs details.
     */
    Criteria getFilledCriteria(DictionaryEntryUserInputType dictionaryEntryUserInputType, Map<String, String> userInputsValuesMap);

    /**
     * This method executes a finder execution over a dictionary entry and return rows objects from the result.
     *
     * What differs this method from regular finders execution is that this execution discard attributes that aren't in
     * the dictionary entry attributes of the executed user input and change '.' to '@' in attributes names to allow
     * flattening of referenced objects and prevent attributes name collision.
     *
     * @param dictionaryEntryUserInputType - the user input that it's finder query is to be executed.
     * @param filledCriteria - the criteria for this execution.
     * @return data rows built from the rows objects that result from the executing quarry.
     */
    List<Map<String, String>> executeDictionaryEntryUserInput(DictionaryEntryUserInputType dictionaryEntryUserInputType, Criteria filledCriteria);

}
