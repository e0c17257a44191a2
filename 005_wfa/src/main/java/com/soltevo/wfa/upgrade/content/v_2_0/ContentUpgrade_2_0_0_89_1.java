/*
 * Removes the serial_number attribute from the templates of one dictionary entry, found by fixed
 * UUID, using the removeAttributesFromTemplates helper inherited from AbstractContentUpgrade.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_89_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        String dictionaryEntryUUID = "49f5f09e-dcae-4922-98aa-0b4a58f27fda";
        String attribute = "serial_number";
        removeAttributesFromTemplates(dictionaryEntryUUID, attribute);
    }
}
