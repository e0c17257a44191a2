/*
 * Gives every resource selector in a relevant workflow its own copy of a shared private finder.
 * Within one workflow, the first selector using a given private finder id keeps it. Each later
 * selector with that id gets a clone, saved under a random name and uuid. So if selectors A, B and
 * C all use private finder 7, A keeps 7 and B and C get separate clones. Non-private finders stay
 * shared, and the visited set starts empty for each workflow.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJB;

public class ContentUpgrade_2_0_1_20_1 extends AbstractContentUpgrade {

	/**
	 * Both DAOs are injected by the EJB container, so the upgrade only works when run as a
	 * container-managed instance.
	 */
	@EJB
	TabularWorkflowDao workflowDao;
	@EJB
	FinderDao finderDao;
	
	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			// Keep track of finders repeating in different resource selectors
			Set<Integer> findersVisited = new HashSet<Integer>();
			for (ResourceSelector resourceSelector : workflowDao.getAllWorkflowResourceSelectors(workflow)) {
				Finder finder = resourceSelector.getFinder();
				if (finder.isPrivateFinder()) {
					if (findersVisited.contains(finder.getId())) {
						// Clone the private finder and update the new resource selector
						Finder newFinder = finderDao.clone(finder.getId());
						// A fresh random name and uuid keep the clone from sharing either
						// identifier with the finder it was copied from.
						newFinder.setName(UUID.randomUUID().toString());
						newFinder.setUuid(UUID.randomUUID().toString());
						finderDao.save(newFinder);
						// The selector is pointed at the finder loaded by uuid after saving,
						// rather than at the in-memory clone.
						resourceSelector.setFinder(finderDao.getByUuid(newFinder.getUuid()));
					} else {
						findersVisited.add(finder.getId());
					}
				}
			}
		}
	}

}
