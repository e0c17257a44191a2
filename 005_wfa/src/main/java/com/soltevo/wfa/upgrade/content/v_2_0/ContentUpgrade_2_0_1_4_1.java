/*
 * Flags one scheme, found by a fixed uuid through the injected SchemeDao, to be reset. The flag is
 * set on the loaded entity, and nothing else in the content is changed here.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

import javax.ejb.EJB;

public class ContentUpgrade_2_0_1_4_1 extends AbstractContentUpgrade {

	@EJB
	private SchemeDao schemeDao;
	
	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		Scheme vcSchema = schemeDao.getByUuid("ef2798b3-ce91-453c-a525-69cf4a327940");
		vcSchema.setToBeReset(true);
	}

}
