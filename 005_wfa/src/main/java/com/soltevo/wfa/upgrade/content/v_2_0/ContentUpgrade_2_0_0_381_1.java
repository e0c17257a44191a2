package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.Session;

/**
 * UPGRADE DATA "CONTENT" VERSION:
 * 
 * <code>Content</code> version <code>2.0.0.381.1</code>:
 * <ul>
 * 	<li>+ Support command definitions schema names
 * </li>
 * </ul>
 *
 */
public class ContentUpgrade_2_0_0_381_1 extends AbstractContentUpgrade {

	@EJB
	private TabularWorkflowDao tabularWorkflowDao;
	
	@EJB
	private CommandDao commandDao;
	
	@PersistenceContext( unitName = "wfa-workflow" )
	private EntityManager entityManager;
	
	/**
	 * The content argument is not used; every matching definition and workflow in the database is
	 * upgraded.
	 */
	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		// Flush and clear the session so that the entities below are read from the db
		// and not from the session cache
		Session session = (Session) entityManager.getDelegate();
		// Flush before clear so pending changes reach the database instead of being discarded.
		session.flush();
		// After the clear, every entity loaded earlier in this session is detached.
		session.clear();
		
		// Recalculate schema names of non-WFA, non-sample command definitions from their mapping
		Query query = entityManager.createQuery(
				"SELECT cd FROM CommandDefinition AS cd WHERE cd.certification NOT IN ('WFA', 'SAMPLES')");
		// The results are managed entities, so the changes below are persisted without an explicit
		// save.
		List<CommandDefinition> commandDefinitions = query.getResultList();
		for ( CommandDefinition commandDefinition : commandDefinitions ) {
			if (!Certification.WFA.equals(commandDefinition.getCertification())) {
				commandDefinition.recalculateSchemaNamesFromMapping();
			}
		}
		
		// Recalculate schema names of non-deleted, non-WFA, non-sample tabular workflows from their commands
		query = entityManager.createQuery(
				"SELECT tw FROM TabularWorkflow AS tw WHERE tw.deleted = 0 AND tw.certification NOT IN ('WFA', 'SAMPLES')");
		// Workflows marked as deleted are excluded.
		List<TabularWorkflow> workflows = query.getResultList();
		for ( TabularWorkflow workflow : workflows ) {
			if (!Certification.WFA.equals(workflow.getCertification())) {
				workflow.recalculateSchemaNamesFromCommandsAndChildWorkflows();
			}
		}
	}

}
