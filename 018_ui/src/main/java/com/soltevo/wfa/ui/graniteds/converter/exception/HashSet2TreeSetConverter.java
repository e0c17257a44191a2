/*
 * Reorders the collection fields of nine known entity types before GraniteDS serializes them.
 * internalCanConvert picks values by runtime type. internalConvert passes each collection of that
 * entity, with the comparator for its element type, through SetUtils.asSortedSet and stores the
 * result back through the entity's setter. The entity is changed in place and the same object is
 * returned, and targetType is never read. Both methods list the same nine types, so every value
 * the first accepts has a branch in the second.
 */
package com.soltevo.wfa.ui.graniteds.converter.exception;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DataSourceParameter;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.policies.PolicyProperty;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;

import java.lang.reflect.Type;

import org.granite.messaging.amf.io.convert.Converter;
import org.granite.messaging.amf.io.convert.Converters;

/**
 * This is a simple converter that is being used for converting the collections of known WFA entities into sorted sets.
 * The converter gets the WFA object and calls the asSortedSet() method on the collection fields of the entity.
 */
public class HashSet2TreeSetConverter extends Converter {

	public HashSet2TreeSetConverter(Converters converters) {
		super(converters);
	}

	/**
	 * The check uses only instanceof, so subclasses of the listed types are accepted too, and null
	 * is rejected because instanceof is false for null.
	 */
	@Override
	protected boolean internalCanConvert(Object value, Type targetType) {
		// This converter will work only on the classes that we know have incorrect collections
		return (  (value instanceof CommandDefinition) 
			   || (value instanceof Category)  
			   || (value instanceof DefineObject)
			   || (value instanceof Filter)
			   || (value instanceof Policy)
			   || (value instanceof CacheQuery)
			   || (value instanceof SqlDataProviderType)
			   || (value instanceof ScriptDataProviderType)
			   || (value instanceof DataSourceInfo));
	}

	/**
	 * The types are checked in a slightly different order from internalCanConvert, and each branch
	 * replaces every collection field it handles on the value itself.
	 */
	@Override
	protected Object internalConvert(Object value, Type targetType) {		
		// Verify value is CommandDefinition
		if (value instanceof CommandDefinition) {
			CommandDefinition cd = (CommandDefinition) value; 
			// The getter result is passed as is, so SetUtils.asSortedSet alone decides what is
			// stored when a collection is null or empty; the same holds for every branch.
			cd.setParameters(SetUtils.asSortedSet(cd.getParameters(), new ParameterDefinition.ParameterDefinitionComparator()));
			cd.setCommandParameterMappings(SetUtils.asSortedSet(cd.getCommandParameterMappings(), new CommandParameterMapping.CommandParameterMappingComparator()));
			cd.setCommandImplementations(SetUtils.asSortedSet(cd.getCommandImplementations(), new CommandImplementation.CommandImplementationComparator()));
			return cd;
		
		// Verify value is Category
		} else if(value instanceof Category) {
			Category category = (Category)value; 
			category.setWorkflowHeaders(SetUtils.asSortedSet(category.getWorkflowHeaders(), new WorkflowHeader.WorkflowHeaderComparator()));
			category.setUsers(SetUtils.asSortedSet(category.getUsers(), new User.UserComparator()));
			category.setGroups(SetUtils.asSortedSet(category.getGroups(), new LdapGroup.LdapGroupComparator()));
			return category;
			
		// Verify value is Filter
		} else if(value instanceof Filter) {
			Filter filter = (Filter)value; 
			// Unlike every other field here, the returned attributes get a null comparator, so
			// their ordering is left entirely to SetUtils.asSortedSet.
			filter.setReturnedAttributes(SetUtils.asSortedSet(filter.getReturnedAttributes(), null));
			filter.setParameters(SetUtils.asSortedSet(filter.getParameters(), new Parameter.ParameterComparator()));
			return filter;
			
		// Verify value is DefineObject
		} else if(value instanceof DefineObject) {
			DefineObject defineObject = (DefineObject)value; 
			defineObject.setDefineObjectPropertyValues(SetUtils.asSortedSet(defineObject.getDefineObjectPropertyValues(), new DefineObjectPropertyValue.DefineObjectPropertyValueComparator()));
			return defineObject;
			
		// Verify value is Policy
		} else if(value instanceof Policy) {
			Policy policy = (Policy)value; 
			policy.setPolicyProperties(SetUtils.asSortedSet(policy.getPolicyProperties(), new PolicyProperty.PolicyPropertyComparator()));
			return policy;

		} else if (value instanceof CacheQuery) {
			CacheQuery cacheQuery = (CacheQuery) value;
			cacheQuery.setDataProviderTypes(SetUtils.asSortedSet(cacheQuery.getDataProviderTypes(), new DataProviderType.DataProviderTypeComparator()));
			return cacheQuery;
		} else if (value instanceof SqlDataProviderType) {
			SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) value;
			sqlDataProviderType.setCacheQueries(SetUtils.asSortedSet(sqlDataProviderType.getCacheQueries(), new CacheQuery.CacheQueryComparator()));
			return sqlDataProviderType;
		} else if (value instanceof ScriptDataProviderType) {
			ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) value;
			scriptDataProviderType.setParameters(SetUtils.asSortedSet(scriptDataProviderType.getParameters(), new DataProviderTypeParameter.ParameterComparator()));
			return scriptDataProviderType;
		} else if (value instanceof DataSourceInfo) {
			DataSourceInfo dataSourceInfo = (DataSourceInfo) value;
			dataSourceInfo.setParameters(SetUtils.asSortedSet(dataSourceInfo.getParameters(), new DataSourceParameter.ParameterComparator()));
			return dataSourceInfo;
			
		// After verifing all the options - throw exception
		} else {
			// This branch is reached only for a value outside the nine types, such as a call made
			// without a prior internalCanConvert check.
			throw new UnsupportedOperationException(getClass().getName() + " converter does not support converting type " + value.getClass().getName());
		}
	}
	
	

}
