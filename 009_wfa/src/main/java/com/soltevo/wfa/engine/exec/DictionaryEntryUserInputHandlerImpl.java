package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.finders.crud.FilterUtils;
import com.soltevo.wfa.finders.crud.impl.FilterQueryCalculatorImpl;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Operator;
import com.soltevo.wfa.finders.model.filter.SQLOperator;
import com.soltevo.wfa.util.PropertiesExpander;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;

@Stateless
public class DictionaryEntryUserInputHandlerImpl implements DictionaryEntryUserInputHandler{

    @EJB private FindersExecutor findersExecutor;
    @EJB private GlobalConfigDao globalConfigDao;


    @Override
    public List<Map<String, String>> executeDictionaryEntryUserInput(DictionaryEntryUserInputType dictionaryEntryUserInputType, Criteria filledCriteria) {

        // Enclosing single quotes are stripped from every non-empty value before the query
        // parameters are built from these values.
        cleanUpValues(filledCriteria);

        // to assert that the EXISTING user input attributes are returned we add a dummy criterion group
        // IS_NULL OR IS_NOT_NULL per attribute; the first group has no SQL operator when the criteria are empty,
        // otherwise the groups are joined with AND_OPERATOR

        boolean requiresNullSqlOperator  = false;
        if(filledCriteria.getCriterionGroupList().isEmpty()){
            requiresNullSqlOperator = true;
        }
        // Attribute names are split on commas and used verbatim. Example: empty criteria and
        // "name,size" give (name IS NULL OR name IS NOT NULL) AND (size IS NULL OR size IS NOT
        // NULL).
        for (String attribute: dictionaryEntryUserInputType.getDictionaryEntryAttributes().split(",")) {
            CriterionGroup criterionGroup = getDummyCriterionGroupForAttribute(attribute, requiresNullSqlOperator);
            requiresNullSqlOperator = false;
            filledCriteria.getCriterionGroupList().add(criterionGroup);
        }

        // The dummy groups must already be in the criteria, because both the query and its
        // parameters are computed from it.
        Filter filter = FilterUtils.getBaseFilterObject(dictionaryEntryUserInputType.getDictionaryEntry(), FilterType.CRITERIA, Collections.emptyList());
        filter.setCriteria(filledCriteria);
        filter.setFilterType(FilterType.SQL);
        FilterQueryCalculatorImpl filterQueryCalculator = new FilterQueryCalculatorImpl();

        Filter filterForQuery = filterQueryCalculator.getCriteriaFilter(filledCriteria, filter.getDictionaryEntry());
        filter.setQuery(filterForQuery.getQuery());

        // The number of rows is capped by the global finder max results setting.
        List<Map<String, String>> data = findersExecutor.executeFilterSelectResults(filter,
                getParametersMap(filledCriteria), globalConfigDao.getFinderMaxResults());

        return pruneDataBasedOnUserInputAttributes(data, dictionaryEntryUserInputType.getDictionaryEntryAttributes());
    }

    private void cleanUpValues(Criteria filledCriteria) {
        for (CriterionGroup criterionGroup : filledCriteria.getCriterionGroupList()) {
            for (Criterion criterion : criterionGroup.getCriterionList()) {
                if (StringUtils.isNotEmpty(criterion.getValue())) {
                    // clean up the values from enclosing quotes
                    String value = com.soltevo.wfa.common.StringUtils.removeIfSurrounded(criterion.getValue(),
                            "'");
                    criterion.setValue(value);
                }
            }
        }
    }

    /**
     * Removes the data columns that aren't in the user input attributes.
     *
     * Modify: Changes '.' character to '@' in the remaining column names.
     */
    private List<Map<String, String>> pruneDataBasedOnUserInputAttributes(List<Map<String, String>> data, String dictionaryEntryAttributes) {
        // Only columns named exactly in the comma list survive, and dotted names among them are
        // renamed.
        Set<String> columnNames = SetUtils.asSet(dictionaryEntryAttributes.split(","));
        for (Map<String, String> row : data) {
            Iterator<Map.Entry<String, String>> iter = row.entrySet().iterator();
            // Renamed entries are collected here and added after the loop, because adding to the
            // row while iterating its entry set would break the iterator. Example: volume.name
            // becomes volume@name.
            Map<String, String> toAdd = new HashMap<>();

            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                if (!columnNames.contains(key)) {
                    iter.remove();
                } else if(key.contains(".")){

                    toAdd.put(key.replace('.', '@'), row.get(key));
                    iter.remove();
                }
            }
            // A renamed key replaces any existing column with the same name.
            row.putAll(toAdd);
        }
        return data;
    }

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
    @Override
    public Criteria getFilledCriteria(DictionaryEntryUserInputType dictionaryEntryUserInputType, Map<String, String> userInputsValuesMap){
        Criteria filledCriteria = new Criteria();
        // The escaping step works on a copy, never on the caller's map.
        Map<String, String> userInputValuesMapSqlEscaped = new HashMap<>(userInputsValuesMap);
        userInputValuesMapSqlEscaped = FilterUtils.escapeParameterValues(userInputValuesMapSqlEscaped);
        PropertiesExpander propertiesExpander = new PropertiesExpander(userInputValuesMapSqlEscaped);
        for (CriterionGroup criterionGroup : dictionaryEntryUserInputType.getCriteria().getCriterionGroupList()) {
            CriterionGroup filledCriterionGroup = new CriterionGroup();
            filledCriterionGroup.setSqlCondition(criterionGroup.getSqlCondition());
            filledCriterionGroup.setCriterionList(new ArrayList<Criterion>());

            for (Criterion criterion : criterionGroup.getCriterionList()) {
                Criterion filledCriterion = new Criterion();
                filledCriterion.setAttribute(criterion.getAttribute());
                filledCriterion.setOperator(criterion.getOperator());
                filledCriterion.setSqlCondition(criterion.getSqlCondition());
                // IS_NULL and IS_NOT_NULL criteria carry no value, and getParametersMap skips them
                // the same way.
                if(criterion.getOperator() != Operator.IS_NOT_NULL && criterion.getOperator() != Operator.IS_NULL){
                    String value = criterion.getValue();
                    // a value surrounded by quotes is used as is without the quotes and is not expanded
                    if (value.startsWith("'") && value.endsWith("'")) {
                        // Example: 'abc' becomes abc, with no variable expansion.
                        value = value.substring(1, value.length() - 1);
                    } else {
                        // Expand variables in criterion value text.
                        value = propertiesExpander.expand(value);
                        // A ~ at position 0 is kept, and only a later one cuts. Example: abc~1
                        // becomes abc, while ~1 stays ~1.
                        if (value.indexOf('~') > 0) {
                            // remove ~ and everything that follows.
                            value = value.substring(0, value.indexOf('~'));
                        }
                    }
                    filledCriterion.setValue(value);
                }
                filledCriterionGroup.getCriterionList().add(filledCriterion);
            }

            filledCriteria.getCriterionGroupList().add(filledCriterionGroup);
        }

        return filledCriteria;
    }

    /**
     * The names already taken are passed in, so a second criterion on the same attribute gets a
     * distinct parameter name instead of overwriting the earlier value.
     */
    private static Map<String, String> getParametersMap(Criteria criteria){
        Map<String, String> parametersMap = new HashMap<>();
        Set<String> parameterNames = new HashSet<>();

        for(CriterionGroup criterionGroup : criteria.getCriterionGroupList()){
            for(Criterion criterion : criterionGroup.getCriterionList()){
                if(criterion.getOperator() != Operator.IS_NOT_NULL && criterion.getOperator() != Operator.IS_NULL){
                    String parameterName = FilterQueryCalculatorImpl.getUniqueParameterName(parameterNames, criterion.getAttribute());
                    parameterNames.add(parameterName);
                    parametersMap.put(parameterName, criterion.getValue());
                }
            }
        }

        return parametersMap;
    }

    /**
     * Builds (attribute IS NULL OR attribute IS NOT NULL), which matches every row. The group
     * joins with AND unless it is the first group of otherwise empty criteria.
     */
    private CriterionGroup getDummyCriterionGroupForAttribute(String attribute, boolean requiresNullSqlOperatorForCG) {
        CriterionGroup criterionGroup = new CriterionGroup();
        criterionGroup.setSqlCondition(requiresNullSqlOperatorForCG? null : SQLOperator.AND_OPERATOR);
        Criterion criterionIsNull = new Criterion();
        criterionIsNull.setSqlCondition(null);
        criterionIsNull.setAttribute(attribute);
        criterionIsNull.setOperator(Operator.IS_NULL);
        Criterion criterionIsNotNull = new Criterion();
        criterionIsNotNull.setSqlCondition(SQLOperator.OR_OPERATOR);
        criterionIsNotNull.setAttribute(attribute);
        criterionIsNotNull.setOperator(Operator.IS_NOT_NULL);
        criterionGroup.setCriterionList(Arrays.asList(criterionIsNull, criterionIsNotNull));
        return criterionGroup;
    }


}
