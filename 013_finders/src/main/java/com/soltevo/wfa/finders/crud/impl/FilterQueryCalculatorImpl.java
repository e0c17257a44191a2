package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.crud.FilterQueryCalculator;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyJunction;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Operator;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.filter.ParameterType;
import com.soltevo.wfa.util.format.SqlFormat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.WordUtils;

/**
 * Provides implementation of FilterQueryCalculator interface
 */
public class FilterQueryCalculatorImpl implements FilterQueryCalculator {  
  
  /**
   * Contains public collections, which are going to be built during query calculation
   */
  private FilterQueryInternalBuilder filterQueryInternalBuilder;    
  
  private FilterCriteriaQueryInternalBuilder filterCriteriaQueryInternalBuilder;    
  
  private static final String DOT = ".";  
  private static final String BRACKET_OPEN = " ( ";
  private static final String BRACKET_CLOSE = " ) ";
  
  private static final String CLUSTER_DE_UUID = "49f5f09e-dcae-4922-98aa-0b4a58f27fda";
  private static final String CM_STORAGE_SCHEME_NAME = "cm_storage";
  /**
   * Builds the filter queries for the dictionary entry:
   * the base query, the filter by id, the filter by key and the filter by key returning only natural keys.
   * @param dictionaryEntry source dictionary entry to be used for filter query creation
   * @return created results
   */
  @Override
  public FilterQueryBuilderResults getFilterQueries(DictionaryEntry dictionaryEntry) { 
    // Non-cacheable entries are rejected up front, because filter queries run against the cache
    // tables.
    if (!dictionaryEntry.isCacheable()) {
      throw new WfaException("Filters are not supported for non-cacheable dictionary entries");
    }
    // The builder is recreated on each call, so no fragments carry over from an earlier entry.
    filterQueryInternalBuilder = new FilterQueryInternalBuilder(); 
    
    //calculate query fragments in set 
    calcQueryFragments(dictionaryEntry);

    return constructFilterAndQueries(dictionaryEntry);
  }

  /**
   * Construct the CriteriaFilter from the specified criteria.
   * 
   * @param criteria   the criteria to convert into a runnable Filter
   * @param dictionaryEntry   the dictionary entry the filter selects
   * @return the filter built from the criteria
   */
  @Override
  public Filter getCriteriaFilter(Criteria criteria, DictionaryEntry dictionaryEntry) {
    if (!dictionaryEntry.isCacheable()) {
      throw new WfaException("Filters are not supported for non-cacheable dictionary entries");
    }
    // Fresh state per call, for the same reason as line 67.
    filterCriteriaQueryInternalBuilder = new FilterCriteriaQueryInternalBuilder();
    
    //calculate query fragments in set 
    buildJoinTableMap(criteria, dictionaryEntry);
    generateQueryBaseElements();
    generateQueryCriteriaElements(criteria);

    // FROM entries are comma separated, so tables are joined only through the WHERE conditions.
    // TreeSets keep every clause in sorted order, so the same input always yields the same SQL.
    String query = "SELECT " + filterCriteriaQueryInternalBuilder.selectElements.stream().map(Object::toString).collect(Collectors.joining(","))
            + " FROM " + filterCriteriaQueryInternalBuilder.fromElements.stream().map(Object::toString).collect(Collectors.joining(","))
            + " WHERE " + filterCriteriaQueryInternalBuilder.whereElements.stream().map(Object::toString).collect(Collectors.joining(" AND "));

    return new Filter(
            String.format("Filter %s's by user defined criteria", dictionaryEntry.getType()),
            null, dictionaryEntry,
            filterCriteriaQueryInternalBuilder.returnAttributes,
            filterCriteriaQueryInternalBuilder.parameters,
            SqlFormat.reformatSqlQuery(query));
  }
  
  /**
   * Appends a counter until the name is free. With "a" and "a1" taken, it tries "a1" and then "a2"
   * by swapping the last character. The swap keeps the suffix correct only while the counter is a
   * single digit.
   */
  public static String getUniqueParameterName(Set<String> parameterNames, String parameterName) {
    int count = 0;
    while (parameterNames.contains(parameterName)) {
      count++;
      if (count == 1) {
        parameterName = parameterName + count;
      } else {
        parameterName = parameterName.substring(0, parameterName.length() - 1) + count;
      }
    }
    return parameterName;
  }

  /**
   * Calculate data to build "select by id" and "select by key" filters  
   * @param dictionaryEntry 
   */
  private void calcQueryFragments(DictionaryEntry dictionaryEntry) {  
    //table alias 
    calcSelectColumnsOfFilter(dictionaryEntry, dictionaryEntry.getType().toLowerCase());
    //this is select by key
    calcRecursiveFilterQuery(dictionaryEntry, "", new HashSet<>(), dictionaryEntry.getType().toLowerCase());     
  }
  
  /**
   * Builds "by id" and "by key" filter and populates return finder builder result object
   * @param dictionaryEntry source dictionary entry    
   * @return created results
   */
  private FilterQueryBuilderResults constructFilterAndQueries(DictionaryEntry dictionaryEntry) {    
    // The base query selects natural key columns and applies only the join conditions. By-id and
    // by-key select all columns and add their own conditions.
    String selectClauseWithAllColumns        = getSelectClause(false);    
    String selectClauseWithOnlyNKColumns     = getSelectClause(true);
    String fromClause                        = getFromClause(dictionaryEntry); 

    String whereClauseBase                   = getWhereClause(dictionaryEntry, WhereType.WHERE_BASIC);
    String whereClauseById                   = getWhereClause(dictionaryEntry, WhereType.WHERE_BY_ID);
    String whereClauseByKey                  = getWhereClause(dictionaryEntry, WhereType.WHERE_BY_KEY);       

    //joins the parts of all queries
    CollectionPrinter<String> spacePrinter   = new CollectionPrinter<>(" ");
    
    //filter queries
    String baseQuery                       = spacePrinter.toStringNoSort(Arrays.asList(selectClauseWithOnlyNKColumns,  fromClause, whereClauseBase));
    String byIdQuery                       = spacePrinter.toStringNoSort(Arrays.asList(selectClauseWithAllColumns,  fromClause, whereClauseById));
    String byKeyQuery                      = spacePrinter.toStringNoSort(Arrays.asList(selectClauseWithAllColumns,  fromClause, whereClauseByKey));
    String byKeyQueryNKAttributesOnly      = spacePrinter.toStringNoSort(Arrays.asList(selectClauseWithOnlyNKColumns,  fromClause, whereClauseByKey));
    
    String nameDescFilterById = getFilterName(dictionaryEntry, InternalFilterType.FILTER_BY_ID);
    Filter filterById = new Filter(nameDescFilterById, nameDescFilterById, dictionaryEntry, filterQueryInternalBuilder.filterByIdKeyReturnAttribs, 
                                   filterQueryInternalBuilder.filterParametersById, SqlFormat.reformatSqlQuery(byIdQuery));
    
    String nameDescFilterByKey = getFilterName(dictionaryEntry, InternalFilterType.FILTER_BY_KEY);
    Filter filterByKey = new Filter(nameDescFilterByKey, nameDescFilterByKey, dictionaryEntry, filterQueryInternalBuilder.filterByIdKeyReturnAttribs, 
                                     filterQueryInternalBuilder.filterParametersByKey, SqlFormat.reformatSqlQuery(byKeyQuery));

    // Falls back to the raw type when no display name is mapped; underscores then become spaces in
    // the filter name.
    String dictionaryEntryName = labelMap.get(dictionaryEntry.getType()) == null ? dictionaryEntry.getType() : labelMap.get(dictionaryEntry.getType());
    Filter filterByKeyNKAttributesOnly = new Filter(String.format("Select one %s by its natural keys", dictionaryEntryName.replaceAll("_", " ")),
            String.format("This is a system generated filter to select one %s by its natural keys", dictionaryEntryName.replaceAll("_", " ")),
            dictionaryEntry,
            filterQueryInternalBuilder.filterByIdKeyReturnNKAttribs,
            filterQueryInternalBuilder.filterParametersByKey,
            SqlFormat.reformatSqlQuery(byKeyQueryNKAttributesOnly));

    // Labels are rewritten on the parameters after the filter is built and before the result is
    // returned.
    correctDuplicateLabels(filterByKeyNKAttributesOnly);
    // Only the natural-keys-only filter is marked BY_KEY.
    filterByKeyNKAttributesOnly.setFilterType(FilterType.BY_KEY);

    return new FilterQueryBuilderResults(SqlFormat.reformatSqlQuery(baseQuery), filterById, filterByKey, filterByKeyNKAttributesOnly);
  }
  
  private String getFilterName(DictionaryEntry dictionaryEntry, InternalFilterType internalFilterType) {
    StringBuilder filterNameBuilder = new StringBuilder(dictionaryEntry.getSchemeDotTypeName()).append(" filter");
    switch (internalFilterType) {
      case FILTER_BY_ID:  filterNameBuilder.append(" by id");  break;      
      case FILTER_BY_KEY: filterNameBuilder.append(" by key"); break;      
    }
    return filterNameBuilder.toString();    
  }
  
  /**
   * Builds filter select clause  
   * @param onlyNaturalKeys - if true builds select clause using only natural key attributes for select columns 
   *   else uses all attributes        
   * @return filter select clause
   */
  private String getSelectClause(boolean onlyNaturalKeys) {
    Set<String> selectCols = onlyNaturalKeys ? filterQueryInternalBuilder.selectNKOnlyColumns : filterQueryInternalBuilder.selectAllColumns;
    return new StringBuilder("SELECT ").append(CollectionPrinter.STRING_SPACE.toStringNoSort(selectCols)).toString();    
  }
    
  /**
   * Builds filter FROM clause
   * @param dictionaryEntry source dictionary entry
   * @return filter FROM clause
   */
  private String getFromClause(DictionaryEntry dictionaryEntry) {    
    // The main table is named by "scheme.type" in lowercase; referenced tables follow with their
    // aliases.
    StringBuilder fromBuilder = new StringBuilder("FROM ").append(dictionaryEntry.getSchemeDotTypeName().toLowerCase()); 
    if (!filterQueryInternalBuilder.referredNKDictionaryEntries.isEmpty()) {
      fromBuilder.append(", ").append(CollectionPrinter.STRING_SPACE.toStringNoSort(filterQueryInternalBuilder.referredNKDictionaryEntries));
    }
    return fromBuilder.toString();
  }
  
  /**
   * Builds filter WHERE clause
   * @param dictionaryEntry
   * @return filter WHERE clause
   */
  private String getWhereClause(DictionaryEntry dictionaryEntry, WhereType whereType) {    
    // Works on a copy, so each variant starts from the join conditions alone and the shared set
    // stays unchanged.
    Set<String> whereClauses = new TreeSet<>(filterQueryInternalBuilder.whereClausesBasic);    
    //x.id
    if (whereType == WhereType.WHERE_BY_ID) {
      // Qualified by the lowercased type, which is the same prefix used for the select columns.
      // Produces "volume.id = ${id}".
      StringBuilder clause = new StringBuilder(dictionaryEntry.getType().toLowerCase())            
            .append(".id").append(" = ${id} ");
      whereClauses.add(clause.toString());   
      filterQueryInternalBuilder.filterParametersById.add(new Parameter("id", "id", ParameterType.NUMBER));
    }
    else
    if (whereType == WhereType.WHERE_BY_KEY) {
      whereClauses.addAll(filterQueryInternalBuilder.whereClausesForFilterByKey);
    }
    
    StringBuilder whereBuilder = new StringBuilder();
    if (!whereClauses.isEmpty()) {      
      // With no conditions the clause is empty and no WHERE keyword is written.
      whereBuilder.append("WHERE ").append(new CollectionPrinter<String>(" AND ").toStringNoSort(whereClauses));
    }
    
    return whereBuilder.toString();
  }
  
  /**
   * Returns an expression converting boolean column values: 1/0 into 'true'/'false'.
   * @param columnName - the column name to convert
   * @param aliasName - the alias name for converted column
   * @return - IF expression converting 1/0 into 'true'/'false' for boolean column
   */
  private String calcBooleanColumnSelectClause(String columnName, String aliasName) {
    // Produces "IF (t.c = 1, 'true', IF (t.c = 0, 'false', NULL)) AS c". Any value other than 1 or
    // 0, including NULL, maps to NULL.
    return new StringBuilder("IF (").append(columnName).append(" = 1, 'true', IF (").append(columnName).append(" = 0, 'false', NULL)) AS ").append(aliasName).toString();
  }

  /**
   * Returns an expression converting boolean column values: 'true'/'false' into 1 (true) and 0 (false).
   * @param columnName - the column name to convert
   * @return - IF expression converting 'true'/'false' into 1 (true) and 0 (false).
   */
  private String calcBooleanColumnWhereClause(String columnName) {
    // The inverse mapping on a quoted placeholder: 'true' becomes 1, 'false' becomes 0, anything
    // else becomes NULL.
    return new StringBuilder("IF (").append(StringUtils.singleQuote(columnName)).append(" = 'true', 1, IF (").append(StringUtils.singleQuote(columnName)).append(" = 'false', 0, NULL))").toString();
  }

  /**
   * Builds expression comparing column value with parameter.
   * @param columnName - the column to compare
   * @param parameterName - the parameter to compare against
   * @param surroundByQuotes - whether parameter should be surrounded by single quotes
   * @return - expression comparing column value with parameter
   */
  private String calcColumnByKeyWhereClause(String columnName, String parameterName, boolean surroundByQuotes) {
    // For example "volume.name = '${name}'" when quoted, or "volume.size = ${size}" when not.
    return new StringBuilder(columnName).append(" = ").append(surroundByQuotes ? "'" : "")
            .append("${").append(parameterName).append("}").append(surroundByQuotes ? "'" : "")
            .toString();
  }
  
  /**
   * Builds filter select clause for all attributes and 
   *   populates select by id/key query columns and return attributes of query builder 
   * @param typePrefix 
   */
  private void calcSelectColumnsOfFilter(DictionaryEntry dictionaryEntry, String typePrefix) { 
    //add select columns from query attributes and populate filter by id/key return attributes
    for (ObjectAttribute objectAttribute : dictionaryEntry.getObjectAttributes()) {     
      //skip not cacheable columns as they will not be used and are not in cache db
      if (!objectAttribute.isCacheable()) {
        continue;
      }
      
      String selectColumnName = typePrefix + DOT + objectAttribute.getName();
      String selectColumnClause = objectAttribute.isBooleanType() 
              ? calcBooleanColumnSelectClause(selectColumnName, objectAttribute.getName())
              : selectColumnName;

      filterQueryInternalBuilder.selectAllColumns.add(selectColumnClause);     
      filterQueryInternalBuilder.filterByIdKeyReturnAttribs.add(objectAttribute.getName());
      
      //if it is natural key attribute add it to natural key select columns and id/key return attributes as well
      if (objectAttribute.isNaturalKey()) {
        filterQueryInternalBuilder.selectNKOnlyColumns.add(selectColumnClause);
        filterQueryInternalBuilder.filterByIdKeyReturnNKAttribs.add(objectAttribute.getName());
      }          
    }
       
    //add id attribute to all select columns and return attributes (for filter by id/key)
    filterQueryInternalBuilder.selectAllColumns.add(typePrefix + DOT + "id");
    filterQueryInternalBuilder.filterByIdKeyReturnAttribs.add("id");
        
    //add reference columns
    for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {   
      //skip not cacheable columns as they will not be used and are not in cache db
      if (!objectReference.isCacheable()) {
        continue;
      }
            
      // <name>.<name_attribute>
      String property = typePrefix + DOT + objectReference.getReferredColumn();
      filterQueryInternalBuilder.selectAllColumns.add(property);      
      filterQueryInternalBuilder.filterByIdKeyReturnAttribs.add(objectReference.getReferredColumn());
    
      if (!objectReference.isNaturalKey()) {
        continue;
      }
      
      //add reference columns to natural key select statement
      //<x>.<natural_key_1>...<x>.<natural_key_n>      
      filterQueryInternalBuilder.selectNKOnlyColumns.add(property);
      
      //add natural key parameters to calculate query      
      Set<String> naturaKeysOfRefTypes = new NaturalKeyCalculator().calculateNaturalKeysWithPrefix(objectReference.getReferenceType(), objectReference.getName().toLowerCase());
      for (String key : naturaKeysOfRefTypes) {
        //if key has more than two components, the path before the last component
        //is joined by underscores to form the table alias
        //example:
        //"network.network_adapter.network_interface.network.name" to "network_network_adapter_network_interface_network.name"
        //or
        //"node.name" to "node.name"
        String[] components = key.split("\\.");
        // Keys of one or two components are selected as written. Longer keys are rewritten to the
        // underscore alias built in calcRecursiveFilterQuery, while the AS name keeps the dotted
        // key.
        if (components.length <= 2) {
          String selectCol = new StringBuilder(key).append(" AS '").append(key).append("'").toString();          
          filterQueryInternalBuilder.selectAllColumns.add(selectCol);
          filterQueryInternalBuilder.filterByIdKeyReturnAttribs.add(key);
          
          //if object reference is natural key itself then add it to natural key statement as well
          if (objectReference.isNaturalKey()) {
            filterQueryInternalBuilder.selectNKOnlyColumns.add(selectCol);
            filterQueryInternalBuilder.filterByIdKeyReturnNKAttribs.add(key);
          }
        }
        else {
          String colName = key.substring(0, key.lastIndexOf(".")).replace(".", "_") + "." + components[components.length - 1];
          String selectCol = new StringBuilder(colName).append(" AS '").append(key).append("'").toString();      
          
          filterQueryInternalBuilder.selectAllColumns.add(selectCol);
          filterQueryInternalBuilder.filterByIdKeyReturnAttribs.add(key);
          
          //if object reference is natural key itself then add it to natural key statement as well
          if (objectReference.isNaturalKey()) {
            filterQueryInternalBuilder.selectNKOnlyColumns.add(selectCol);
            filterQueryInternalBuilder.filterByIdKeyReturnNKAttribs.add(key);
          }
        }          
      }      
    }
  }

  /**
   * Note that rollingPrefix also is used to generate column names in SQL query,
   * each further level joined by "_" forms the table alias.
   * 
   * Recursive function which builds where criteria parts
   * of natural key columns and tables involved.
   * 
   * @param dictionaryEntry current dictionary entry to be used
   * @param rollingPrefix current prefix of attributes, dot delimited string
   * @param visitedJunctions junctions detected so far and used in query build
   * @param typePrefix 
   */
  private void calcRecursiveFilterQuery(DictionaryEntry dictionaryEntry, String rollingPrefix, Set<NaturalKeyJunction> visitedJunctions, String typePrefix) {
    //build where criteria and parameters for filter by key
    //if no "natural keys" attribute, no filter by key can be defined    
    //iterate over all attributes
    
    for (ObjectAttribute objectAttribute : dictionaryEntry.getObjectAttributes()) {
      if (objectAttribute.isNaturalKey()) {
        //if there is no rolling prefix, then it is table name
        String columnName = (rollingPrefix.isEmpty() ? typePrefix : rollingPrefix.toLowerCase().replace(".", "_")) + DOT + objectAttribute.getName();
        // <attr_rolling_prefix>.<name_of_attribute>
        String keyValueField = rollingPrefix + (rollingPrefix.isEmpty() ? "" : DOT) + objectAttribute.getName();

        // Only String and Enum values are quoted in the comparison; other types are compared
        // unquoted.
        boolean surroundByQuotes = (objectAttribute.getAttributeType() == AttributeType.String || objectAttribute.getAttributeType() == AttributeType.Enum);

        String whereClause = calcColumnByKeyWhereClause(columnName, keyValueField, surroundByQuotes);
        // For the entry whose uuid equals CLUSTER_DE_UUID, the key value may also match the row's
        // name column. The alternative is always quoted and bracketed so its OR stays inside this
        // one clause.
        if (dictionaryEntry.getUuid() != null && dictionaryEntry.getUuid().equals(CLUSTER_DE_UUID)) {
          String additionalColumnName = (rollingPrefix.isEmpty() ? typePrefix : rollingPrefix.toLowerCase().replace(".", "_")) + ".name";
          whereClause = new StringBuilder(BRACKET_OPEN).append(whereClause)
                  .append(" OR ").append(calcColumnByKeyWhereClause(additionalColumnName, keyValueField, true))
                  .append(BRACKET_CLOSE).toString();
        }
        filterQueryInternalBuilder.whereClausesForFilterByKey.add(whereClause);
        
        //for filter by key parameter label is the last two components of the key,
        //or dictionary entry type + attribute for a top level key
        String label;
        if (keyValueField.contains(".")) {
          // The label is the text after the second-to-last dot, so "vserver.cluster.name" gives
          // "cluster.name". With a single dot the index is -1, and max(0, ...) keeps the whole
          // key.
          label = org.apache.commons.lang.StringUtils.substring(keyValueField, Math.max(0,org.apache.commons.lang.StringUtils.lastOrdinalIndexOf(keyValueField, ".", 2)));
          if (label.startsWith(".")) {
            label = label.substring(1);
          }
        } else {
          // A top-level key is labelled with the entry type, for example "Volume.name".
          label = dictionaryEntry.getType() + "." + keyValueField;
        }
        if (dictionaryEntry.getUuid() != null && dictionaryEntry.getUuid().equals(CLUSTER_DE_UUID)) {
          // Matches the OR on name above, so the label tells the user either value is accepted.
          label = label.replace("primary_address", "name_or_ip_address");
        }
        filterQueryInternalBuilder.filterParametersByKey.add(
                new Parameter(keyValueField, 
                        label,
                        ParameterType.STRING,
                        objectAttribute.getDescription()));
      }
    }

    //note we should not use natural key attribute names in all maps
    //as they overlap with names from filter by id
    //should always use (name_of_dict_entry).(natural_key)
    
    for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {      
      //inspect natural keys over references recursively
      if (objectReference.isNaturalKey()) {        
        //add table name to from statement
        //condition for table identity
        //obj_ref = table_name [obj_ref] . table_name [dict_entry]
        DictionaryEntry referencedEntry = objectReference.getReferenceType();
               
        // The junction includes the rolling prefix, so the same reference reached through
        // different paths still gets its own join. Only an exact repeat is skipped.
        NaturalKeyJunction junction = new NaturalKeyJunction(dictionaryEntry, referencedEntry, objectReference.getName(), rollingPrefix);  
        //if such junction already exists, then this node is already processed
        if (visitedJunctions.contains(junction)) {          
          continue;
        }
        
        //now new junction is initialized
        visitedJunctions.add(junction);
        
        // The alias is the prefix with dots turned into underscores plus the reference name, for
        // example "vserver.cluster" becoming "vserver_cluster". Column names in line 377 and line
        // 438 must use the same rule to hit this alias.
        String alias = rollingPrefix.isEmpty() ? objectReference.getName().toLowerCase() : rollingPrefix.toLowerCase().replace(".","_") + "_" + objectReference.getName().toLowerCase();
        filterQueryInternalBuilder.referredNKDictionaryEntries.add(referencedEntry.getSchemeDotTypeName().toLowerCase() + " AS " + alias);
               
        String columnName = (rollingPrefix.isEmpty() ? typePrefix : rollingPrefix.toLowerCase().replace(".","_")) + DOT +  objectReference.getReferredColumn();
        //<table_name>.<name> or <rolling_prefix>.<name_attr>
        filterQueryInternalBuilder.whereClausesBasic.add(columnName + " = " + alias + DOT + "id");
                                                                               
        //still recursive function may be called and argument rolling prefix may be added
        if (Arrays.asList(rollingPrefix.split("\\.")).contains(objectReference.getName())) {
          throw new WfaException("Please make sure " + objectReference.getName() + " has no circular dependency with " + dictionaryEntry.getName());
        }
                
        String newRollingPrefix = rollingPrefix.isEmpty() ? objectReference.getName().toLowerCase() : rollingPrefix + DOT + objectReference.getName().toLowerCase();
        //call function recursively with virtual dictionary entry in reference
        calcRecursiveFilterQuery(referencedEntry, newRollingPrefix, visitedJunctions, objectReference.getName().toLowerCase());
      }          
    }
  }
  
  /**
   * Serves two lookups: display names for entry types in line 161, and token replacement in
   * parameter labels.
   */
  private static Map<String, String> labelMap = new HashMap<String, String>() {{
    put("Vserver", "Storage Virtual Machine");
    put("Lun", "LUN");
    put("Nas", "NAS");
    put("Snapmirror", "SnapMirror");
    put(" Or ", " or ");
    put(" Ip ", " IP ");
  }};
  
  /**
   * Corrects labels for parameters, making duplicate labels distinct
   * @param filter
   */
  private void correctDuplicateLabels(Filter filter) {
    Map<String, Integer> labelCount = new HashMap<>();
    for (Parameter parameter: filter.getParameters()) {
      Integer count = labelCount.get(parameter.getLabel()) == null ? 0 : labelCount.get(parameter.getLabel());
      labelCount.put(parameter.getLabel(), ++count);
    }
    
    for (Parameter parameter: filter.getParameters()) {
      String parameterLabel;
      // A shared label is replaced by the full parameter name. "vserver.network_adapter.name"
      // becomes "Vserver->Network Adapter->Name", then "Storage Virtual Machine->Network
      // Adapter->Name" after the label map. The delimiters ' ' and '_' capitalize each
      // underscore-separated word.
      if (labelCount.get(parameter.getLabel()) > 1) {
        parameterLabel = WordUtils.capitalizeFully(parameter.getName().replace(".", " "), new char[]{' ','_'}).replace(" ", "->").replace("_", " ");
        // The by-key path label was renamed in line 404, but the full name used for duplicates
        // still says primary_address, so it is renamed here too.
        if (parameter.getLabel().endsWith("name_or_ip_address") && filter.getDictionaryEntry().getScheme().getName().equals(CM_STORAGE_SCHEME_NAME)) {
          parameterLabel = parameterLabel.replace("Primary Address", "Name or IP Address");
        }
            
      } else {
        // A unique label just loses dots and underscores and is title-cased, so "cluster.name"
        // gives "Cluster Name".
        parameterLabel = parameter.getLabel().replaceAll("[._]", " ");
        parameterLabel = WordUtils.capitalizeFully(parameterLabel);
      }
      
      // Keys are used as regular expressions and contain no special characters. " Or " and " Ip "
      // only match between spaces, so words such as "Ipspace" are left alone.
      for (Map.Entry<String, String> token : labelMap.entrySet()) {
        parameterLabel = parameterLabel.replaceAll(token.getKey(), token.getValue());
      }
      parameter.setLabel(parameterLabel);
    }
  }
  
  /**
   * Class containing elements used internally during filter query calculation.
   * These elements will be used to build queries.
   */
  private static class FilterQueryInternalBuilder {           
    /**
     * TreeSets drop duplicate fragments that arrive through several paths, and give a stable
     * order.
     */
    public Set<String> selectAllColumns             = new TreeSet<>();
    public Set<String> filterByIdKeyReturnAttribs   = new TreeSet<>(); 
    public Set<String> filterByIdKeyReturnNKAttribs = new TreeSet<>();
    public Set<String> selectNKOnlyColumns          = new TreeSet<>();
    public Set<String> referredNKDictionaryEntries  = new TreeSet<>();
    public Set<String> whereClausesBasic            = new TreeSet<>();
    public Set<String> whereClausesForFilterByKey   = new TreeSet<>();
    
    /**
     * Parameters are deduplicated and ordered by ParameterComparator rather than by equals.
     */
    public Set<Parameter> filterParametersByKey     = new TreeSet<>(new Parameter.ParameterComparator());
    public Set<Parameter> filterParametersById      = new TreeSet<>(new Parameter.ParameterComparator());
  }
  
  /**
   * Defines type of where clause being calculated
   * for finder with parameter by key and by id 
   * or simple basic join
   */
  private enum WhereType {
    WHERE_BASIC,
    WHERE_BY_ID,
    WHERE_BY_KEY
  }
  
  /**
   * Defines type of filter being calculated
   * for finder with parameter by key and by id
   */
  private enum InternalFilterType {
    FILTER_BY_ID,
    FILTER_BY_KEY
  }

  /**
   * Class containing elements used internally during filter query calculation.
   * These elements will be used to build queries.
   */
  private static class FilterCriteriaQueryInternalBuilder {
    /**
     * Keyed by dotted reference path; the null key holds the base entry.
     */
    Map<String, JoinTable> joinTableMap = new HashMap<>();
    Set<String> selectElements = new TreeSet<>();
    Set<String> fromElements = new TreeSet<>();
    Set<String> whereElements = new TreeSet<>();
    Set<String> returnAttributes = new TreeSet<>();
    Set<Parameter> parameters = new TreeSet<>(new Parameter.ParameterComparator());

    /**
     * A snapshot of the current names, rebuilt on every call so new parameters are seen.
     */
    private Set<String> parameterNames() {
      return new TreeSet<>(CollectionUtils.collect(parameters, new Transformer() {
        @Override
        public Object transform(Object o) {
          return ((Parameter) o).getName();
        }
      }));
    }
  }

  private void buildJoinTableMap(Criteria criteria, DictionaryEntry dictionaryEntry) {
    //create base join table
    filterCriteriaQueryInternalBuilder.joinTableMap.put(null, new JoinTable(null, dictionaryEntry, dictionaryEntry.getType().toLowerCase() + 1));

    //create all needed join tables
    for (String naturalKey : new NaturalKeyCalculator().calculateNaturalKeys(dictionaryEntry)) {
      addAllJoinTablesInPath(dictionaryEntry, naturalKey);
    }

    for (CriterionGroup criterionGroup : criteria.getCriterionGroupList()) {
      for (Criterion criterion : criterionGroup.getCriterionList()) {
        addAllJoinTablesInPath(dictionaryEntry, criterion.getAttribute());
      }
    }
  }

  /**
   * Walks the path from its last component toward the root, dropping one component per pass, and
   * registers a JoinTable for every reference on the way. For "vserver.cluster.name" it first adds
   * "name" to the attributes of "vserver.cluster", then ensures "vserver.cluster" and "vserver"
   * exist. A path already in the map is skipped whole. An unresolvable parent or an unknown
   * attribute throws.
   */
  private void addAllJoinTablesInPath(DictionaryEntry dictionaryEntry, String path) {
    Map<String, JoinTable> joinTableMap = filterCriteriaQueryInternalBuilder.joinTableMap;
    if (!joinTableMap.containsKey(path)) {
      if (path.contains(".")) {
        while (path.contains(".")) {
          Object object = getReferenceFromPath(dictionaryEntry, path);
          if (object instanceof DictionaryEntry) {
            if (!joinTableMap.containsKey(path)) {
              DictionaryEntry referencedDictionaryEntry = (DictionaryEntry) object;
              joinTableMap.put(path, new JoinTable(path, referencedDictionaryEntry, getAlias(joinTableMap, referencedDictionaryEntry)));
            }

            String parentPath = org.apache.commons.lang.StringUtils.substringBeforeLast(path, ".");
            if (org.apache.commons.lang.StringUtils.isNotEmpty(parentPath)) {
              // A null here means the parent path does not end at a reference.
              DictionaryEntry parentDictionaryEntry = getReferenceFromPath(dictionaryEntry, parentPath);
              if (parentDictionaryEntry == null) {
                throw new WfaException("No dictionary entry found for path " + path);
              }
              if (!joinTableMap.containsKey(parentPath)) {
                joinTableMap.put(parentPath, new JoinTable(parentPath, parentDictionaryEntry, getAlias(joinTableMap, parentDictionaryEntry)));
              }
            }
          } else {
            String parentPath = org.apache.commons.lang.StringUtils.substringBeforeLast(path, ".");
            String attributeName = org.apache.commons.lang.StringUtils.substringAfterLast(path, ".");
            DictionaryEntry parentDictionaryEntry = getReferenceFromPath(dictionaryEntry, parentPath);
            if (parentDictionaryEntry == null) {
              throw new WfaException("No dictionary entry found for path " + path);
            }
            if (!joinTableMap.containsKey(parentPath)) {
              joinTableMap.put(parentPath, new JoinTable(parentPath, parentDictionaryEntry, getAlias(joinTableMap, parentDictionaryEntry)));
            }

            ObjectAttribute attribute = parentDictionaryEntry.getObjectAttributeByName(attributeName);
            if (attribute == null) {
              throw new WfaException(String.format("Attribute %s not found in dictionary entry %s", attributeName, dictionaryEntry.getType()));
            }
            joinTableMap.get(parentPath).getAttributes().add(attribute.getName());
          }
          path = org.apache.commons.lang.StringUtils.substringBeforeLast(path, ".");
        }

      } else {
        Object object = getReferenceFromPath(dictionaryEntry, path);
        if (object != null && object instanceof DictionaryEntry) {
          if (!joinTableMap.containsKey(path)) {
            DictionaryEntry referencedDictionaryEntry = (DictionaryEntry) object;
            joinTableMap.put(path, new JoinTable(path, referencedDictionaryEntry, getAlias(joinTableMap, referencedDictionaryEntry)));
          }
        } else {
          // A single component that is not a reference is taken as an attribute of the base entry,
          // stored under the null key.
          joinTableMap.get(null).getAttributes().add(path);
        }
      }
    }
  }

  /**
   * For each join table this adds "alias.attr AS 'path.attr'" to SELECT, and "scheme.type alias"
   * to FROM. It adds "<parent alias>.<reference>_id = <alias>.id" to WHERE whenever a parent join
   * table exists; the base table has none, so it has no join condition.
   */
  private void generateQueryBaseElements() {
    Map<String, JoinTable> joinTableMap = filterCriteriaQueryInternalBuilder.joinTableMap;

    //append join table attributes to select clause
    for (JoinTable joinTable : joinTableMap.values()) {
      for (String attribute : joinTable.getAttributes()) {
        ObjectAttribute objectAttribute = joinTable.getDictionaryEntry().getObjectAttributeByName(attribute);
        //<x>.<natural_key_1>...<x>.<natural_key_n>
        String columnName = joinTable.getAlias() + DOT + attribute;
        // Base table attributes are returned under their bare names, joined ones under their
        // dotted path.
        String returnAttribute = joinTable.getPath() == null ? attribute : joinTable.getPath() + DOT + attribute;
        String selectElement = objectAttribute.isBooleanType()
                ? calcBooleanColumnSelectClause(columnName, StringUtils.singleQuote(returnAttribute)) 
                : columnName + " AS " + StringUtils.singleQuote(returnAttribute);

        filterCriteriaQueryInternalBuilder.returnAttributes.add(returnAttribute);
        filterCriteriaQueryInternalBuilder.selectElements.add(selectElement);
     }

      //append join table to from clause
      StringBuilder fromElement = new StringBuilder();
      fromElement.append(joinTable.getDictionaryEntry().getSchemeDotTypeName().toLowerCase()).append(" ").append(joinTable.getAlias());
      filterCriteriaQueryInternalBuilder.fromElements.add(fromElement.toString());

      //append join table to where clause
      StringBuilder whereJoinElement = new StringBuilder();
      JoinTable parentJoinTable = joinTable.getParentJoinTable(joinTableMap);
      if (parentJoinTable != null) {
        String referenceName = joinTable.getReferenceName();
        whereJoinElement.append(parentJoinTable.getAlias()).append(DOT).append(referenceName.toLowerCase()).append("_id")
                .append(" = ").append(joinTable.getAlias()).append(DOT).append("id");
        filterCriteriaQueryInternalBuilder.whereElements.add(whereJoinElement.toString());
      }
    }

  }

  private void generateQueryCriteriaElements(Criteria criteria) {
    StringBuilder whereCriteriaElement = new StringBuilder();
    Map<String, JoinTable> joinTableMap = filterCriteriaQueryInternalBuilder.joinTableMap;

    // Each group's own SQL condition is written as-is before its opening bracket, and each
    // criterion's condition before the criterion. The connectors therefore come from the criteria,
    // not from this method.
    for (CriterionGroup criterionGroup : criteria.getCriterionGroupList()) {
      if (criterionGroup.getSqlCondition() != null) {
        whereCriteriaElement.append(criterionGroup.getSqlCondition());
      }
      whereCriteriaElement.append(BRACKET_OPEN);
      for (Criterion criterion : criterionGroup.getCriterionList()) {
        String parentPath = org.apache.commons.lang.StringUtils.substringBeforeLast(criterion.getAttribute(), ".");
        if (criterion.getSqlCondition() != null) {
          whereCriteriaElement.append(criterion.getSqlCondition());
        }
      
        // A criterion on a reference path compares the parent's "<reference>_id" column. No value
        // is passed to the operator in this case.
        if (joinTableMap.containsKey(criterion.getAttribute())) {
          JoinTable joinTable = joinTableMap.get(criterion.getAttribute());
          JoinTable parentJoinTable = joinTable.getParentJoinTable(joinTableMap);
          String referenceName = joinTable.getReferenceName();
          String attributePath = parentJoinTable.getAlias() + DOT + referenceName.toLowerCase() + "_id";
          whereCriteriaElement.append(criterion.getOperator().toSQL(attributePath, null));
        } else {
          // substringBeforeLast returns the whole attribute when it has no dot, so parentPath is
          // empty only for an empty attribute. A top-level attribute such as "name" still enters
          // this branch and resolves against the base table below.
          if (org.apache.commons.lang.StringUtils.isNotEmpty(parentPath)) {
            String attributePath;
            ObjectAttribute objectAttribute;
            if (criterion.getAttribute().contains(".")) {
              String attributeName = org.apache.commons.lang.StringUtils.substringAfterLast(criterion.getAttribute(), ".");
              attributePath = joinTableMap.get(parentPath).getAlias() + DOT + attributeName;
              objectAttribute = joinTableMap.get(parentPath).getDictionaryEntry().getObjectAttributeByName(attributeName);
            } else {
              String attributeName = criterion.getAttribute();
              attributePath = joinTableMap.get(null).getAlias() + DOT + attributeName;
              objectAttribute = joinTableMap.get(null).getDictionaryEntry().getObjectAttributeByName(attributeName);
            }

            // Rejects the criterion when the operator does not support the attribute's type,
            // before any SQL or parameter is added.
            if (!criterion.getOperator().getSupportedTypes().contains(objectAttribute.getAttributeType())) {
              throw new WfaException(String.format("Operator %s not supported for Attribute type %s",
                      criterion.getOperator(),
                      objectAttribute.getAttributeType()));
            }

            // A second criterion on the same attribute gets a distinct placeholder, for example
            // "vserver.name" and then "vserver.name1".
            String parameterName = getUniqueParameterName(filterCriteriaQueryInternalBuilder.parameterNames(), criterion.getAttribute());
            whereCriteriaElement.append(criterion.getOperator().toSQL(attributePath, 
                    objectAttribute.isBooleanType() 
                    ? calcBooleanColumnWhereClause(StringUtils.asParameter(parameterName))
                    : StringUtils.singleQuote(StringUtils.asParameter(parameterName))));

            String selectElement = objectAttribute.isBooleanType()
                    ? calcBooleanColumnSelectClause(attributePath, StringUtils.singleQuote(criterion.getAttribute()))
                    : attributePath + " AS " + StringUtils.singleQuote(criterion.getAttribute());
            filterCriteriaQueryInternalBuilder.selectElements.add(selectElement.toString());

            filterCriteriaQueryInternalBuilder.returnAttributes.add(criterion.getAttribute());
            // IS_NULL and IS_NOT_NULL take no user value, so no parameter is declared for them.
            if (!(criterion.getOperator() == Operator.IS_NOT_NULL || criterion.getOperator() == Operator.IS_NULL)) {
              Parameter parameter = new Parameter(parameterName, parameterName, com.soltevo.wfa.finders.model.filter.ParameterType.STRING);
              filterCriteriaQueryInternalBuilder.parameters.add(parameter);
            }
          }
        }
      }
      whereCriteriaElement.append(" ) ");
    }
    // With more than one group, the whole criteria text is bracketed so it combines as one unit
    // with the join conditions under AND.
    if (criteria.getCriterionGroupList().size() > 1) {
      whereCriteriaElement.insert(0, BRACKET_OPEN).append(BRACKET_CLOSE);
    }

    // All criteria form one WHERE element, added next to the join conditions.
    filterCriteriaQueryInternalBuilder.whereElements.add(whereCriteriaElement.toString());
  }

  /**
   * Alias is the lowercased type plus one more than the number of join tables already on the same
   * entry. The base table counts, so with "volume1" present another Volume join gets "volume2".
   */
  private String getAlias(Map<String, JoinTable> joinTableMap, DictionaryEntry referencedDictionaryEntry) {
    int count = 1;
    for (JoinTable joinTable : joinTableMap.values()) {
      if (joinTable.getDictionaryEntry().equals(referencedDictionaryEntry)) {
        count++;
      }
    }
    return referencedDictionaryEntry.getType().toLowerCase() + count;
  }

  /**
   * Returns the referenced entry only when the path ends at an ObjectReference. Attributes and
   * unknown paths give null.
   */
  public static DictionaryEntry getReferenceFromPath(DictionaryEntry srcDictionaryEntry, String path) {
    DictionaryEntryProperty dictionaryEntryProperty = srcDictionaryEntry.getDictionaryEntryPropertyByPath(path);
    if (dictionaryEntryProperty instanceof ObjectReference) {
      return ((ObjectReference) dictionaryEntryProperty).getReferenceType();
    } else {
      return null;
    }
  }



}
