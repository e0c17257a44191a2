package com.soltevo.wfa.common.validation;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayNameHelper;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * This class is used as a Utility class that performs validations for reference objects
 */
public class ReferencesValidator {

	private static final CollectionPrinter<String> COLLECTION_PRINTER = new CollectionPrinter<String>("\n");
	
	/**
	 * Validates entity that needs to be removed is not referenced by other entities.
	 * Throws {@link com.soltevo.wfa.common.WfaException} if the
	 * list of referencing entities is not empty.
	 * @param referencedEntity - entity that is about to be removed
	 * @param referencingEntitiesMap - map of entities that reference the "referencedEntity".
	 * The keys of the map represent referencing types.
	 * For each key the "value" represents a collection of  entities that refer to the entity that is
	 * going to be deleted.
	 */
	public static void validateReferences(BaseEntity referencedEntity, HashMap<String, List<BaseEntity>> referencingEntitiesMap){
		// An empty map means nothing references the entity, so deletion may go ahead without an
		// exception.
		if(!referencingEntitiesMap.isEmpty()){
			//get one referencing type (because message displays only one referencing type)
			String referencingType = referencingEntitiesMap.keySet().iterator().next();
			// HashMap order decides which type is reported when several types are present. The
			// choice is not stable between runs.
			List<BaseEntity> referencingEntitiesList = referencingEntitiesMap.get(referencingType);
			// If the list for the chosen key is empty, nothing is thrown, even when another key
			// holds referencing entities.
			if(referencingEntitiesList.size() == 1){
				BaseEntity referencingEntity = referencingEntitiesList.get(0);
				throw new WfaException("Unable to delete '" + DisplayNameHelper.getDisplayName(referencedEntity.getClass()) + "' with name '" + referencedEntity.getName() +
						"', because the following reference of type '" + DisplayNameHelper.getDisplayName(referencingEntity.getClass()) + "' is referencing it: '" + referencingEntity.getName() + "'.");
			} else if(referencingEntitiesList.size() > 1){
				// The type shown in the message comes from the first entity only. The other
				// entities in the list are assumed to share it.
				BaseEntity firstReferencingEntity = referencingEntitiesList.get(0);
				throw new WfaException("Unable to delete '" + DisplayNameHelper.getDisplayName(referencedEntity.getClass()) + "' with name '" + referencedEntity.getName() +
						"', because the following references of type '" + DisplayNameHelper.getDisplayName(firstReferencingEntity.getClass()) + "' are referencing it:" +
								"\n" + COLLECTION_PRINTER.toString(getNames(referencingEntitiesList)));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> getNames(List<BaseEntity> entities) {
		// collect returns an ArrayList, so the cast to List holds. Names keep the order of the
		// input list.
		return (List<String>) CollectionUtils.collect(entities, new Transformer(){

			@Override
			public Object transform(Object entity) {
				return ((BaseEntity) entity).getName();
			}
			
		});
	}
}
