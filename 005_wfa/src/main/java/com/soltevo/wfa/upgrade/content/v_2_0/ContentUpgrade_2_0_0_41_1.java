/*
 * Removes the dictionary entries named Custom.Protect and Custom.ProvisionAdditionalInfo through
 * DictionaryDao, if present. Each removal runs on its own, so a failure on the first does not stop
 * the second.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

import javax.ejb.EJB;

public class ContentUpgrade_2_0_0_41_1 extends AbstractContentUpgrade {

	@EJB
	private DictionaryDao dictionaryDao;

	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		removeDictionaryEntry("Custom.Protect");
		removeDictionaryEntry("Custom.ProvisionAdditionalInfo");
	}

	private void removeDictionaryEntry(String typeName) {
		try {
			DictionaryEntry dictionaryEntry = dictionaryDao.getByName(typeName);
			// An entry that does not exist needs no removal.
			if (dictionaryEntry != null) {
				dictionaryDao.removeById(dictionaryEntry.getId());
			}
		} catch (Exception e) {
			// Failures while looking up or removing the entry are ignored.
		}
	}

}
