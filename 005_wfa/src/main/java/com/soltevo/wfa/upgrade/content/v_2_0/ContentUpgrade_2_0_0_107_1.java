package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * 
 * Sets a non-null value for the executionCondition of all ResourceSelector instances.
 *
 */
public class ContentUpgrade_2_0_0_107_1 extends AbstractContentUpgrade {

    @PersistenceContext(unitName = "wfa-upgraders")
    private EntityManager entityManager;

    /**
     * Works on every ResourceSelector with a null executionCondition, not only on the given
     * content, which is not used.
     */
    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) { 
        //get all the ResourceSelector instances in the system, that has a null value for executionCondition field
        final Query query = entityManager.createQuery("FROM ResourceSelector AS rs WHERE rs.executionCondition IS NULL");
        final List<ResourceSelector> allResourceSelectors = query.getResultList();
        for (ResourceSelector resourceSelector : allResourceSelectors) {
            //associate this resource selector with an AlwaysCondition
            resourceSelector.setExecutionCondition(new AlwaysCondition());
        }
    }
}
