/*
 * Manages finder entities for callers in the architect role by plugging a finder DAO and an XML
 * printer into the shared base facade. Saves run the finder's own validation before the base save.
 * Removals check each finder against the tabular workflows that still use it, and delete it only
 * if none do. Referencing workflows are collected in a map keyed by the workflow class's simple
 * name, and the references validator reads that map.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Element;

/***
 * Finder facade implementation
 */
@Stateless
@RolesAllowed({ "architect" })
public class FinderFacadeImpl extends BaseEntityFacadeImpl<Finder> implements ServerFinderFacade {

	// Returned by getDao, so the base facade's generic operations act on finders through this DAO.
	@EJB
	private FinderDao finderDao;
	
	// Used only to find the tabular workflows that reference a finder.
	@EJB
	private TabularWorkflowDao tabularWorkflowDao;

    // --- Implementation

	@Override
	protected BaseEntityDao<Finder> getDao() {
		return finderDao;
	}
	
	@Override
    protected XmlPrinter<Finder> getXmlPrinter() {
        return new FinderXmlPrinter();
    }

	@Override
    public Collection<Finder> getFindersListByDictionaryEntryId(final int dictionaryEntryId) {
        return finderDao.getFindersByDictionaryEntryId(dictionaryEntryId);
    }
	
	@Override
	public void removeEntities(int[] entityIds, boolean fromPackDeletion) {
		
		// Pack deletion skips the base pre-check, but the reference check below still runs for
		// every id.
		if (! fromPackDeletion) {
			super.removeEntitiesPreCheck(entityIds);
		}

        //Fail if the finder is still referenced, otherwise remove it
		for (int id : entityIds) {
			// Ids are handled one at a time in array order. The first finder that is still
			// referenced stops the loop, and later ids are not processed.
			Finder finder = finderDao.getById(id);
			ReferencesValidator.validateReferences(finder,
					getReferencingEntitiesByClass(finder));
			finderDao.removeById(id);
		}
	}
	
	@Override
	public void removeEntities(int[] entityIds) {
		removeEntities(entityIds, false);
	}

	@Override
	public int saveEntity(Finder finder) {
		// Validation runs first, so an invalid finder is rejected before the base save is reached.
		finder.validate();
		return super.saveEntity(finder);
	}

	@Override
    public int saveEntityAs(Finder finder, String newName) {
    	finder.validate();
    	return super.saveEntityAs(finder, newName);
	}
	
    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.BaseEntityFacadeImpl#getReferencingEntitiesByClass(com.soltevo.wfa.common.entity.BaseEntity)
     */
    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(Finder finder) {
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();

        //Check all references to the given entity in TabularWorkflows
        Set<String> workflowNamesUsingFinder = tabularWorkflowDao.getWorkflowNamesUsingFinder(finder.getId());
        // With no referencing workflow the map stays empty. Otherwise the key "TabularWorkflow"
        // maps to the workflows loaded by the matched names.
        if (! workflowNamesUsingFinder.isEmpty()) {
            List<BaseEntity> tabularWorkflows = new ArrayList<BaseEntity>(tabularWorkflowDao.getWorkflowsByNames(workflowNamesUsingFinder));
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
        }

        return referencingEntitiesMap;
    }
    
    /**
     * XML printer for finder
     */
    private static class FinderXmlPrinter extends BaseEntityXmlPrinter<Finder> {
        @Override
        protected void addAttributes(Element row, Finder finder) {
            // Base attributes are written first. The scheme attribute reads through the dictionary
            // entry, so printing needs a finder whose entry has a scheme.
            super.addAttributes(row, finder);
            row.setAttribute("desc", finder.getDescription());
            row.setAttribute("scheme", finder.getDictionaryEntry().getScheme().getName());
            row.setAttribute("type", finder.getDictionaryEntry().getType());
        }
    }
}
