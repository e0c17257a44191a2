/*
 * Adds a "data_center_name" attribute, sorted ascending, to user-created finders of one dictionary
 * entry, chosen by a fixed uuid. A finder qualifies only if at least one of its filters is
 * certified WFA or PS. The new attribute is bound to the first such filter in filter order.
 * Finders that already have a "data_center_name" column, or that have no certified filter, are
 * left as they are.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.List;
import java.util.Set;

public class ContentUpgrade_2_0_1_22_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content) {
		for (Finder finder : getUserCreatedFinders()) {
			if(finder.getDictionaryEntry().getUuid().equals("48887e31-2678-4566-a5bd-24700be0eda9")) {
				boolean fixFinder = false;
				boolean foundAttribute = false;
				Filter certifiedFilter = null;
				for(Filter filter : finder.getFilters()) {
					// The break keeps the first certified filter in the finder's order, so
					// certifiedFilter is never null once fixFinder is true.
					if(filter.getCertification() == Certification.WFA || filter.getCertification() == Certification.PS) {
						fixFinder = true;
						certifiedFilter = filter;
						break;
					}
				}
				if(fixFinder) {
					List<FinderAttribute> finderAttributeList = finder.getAttributes();
					for (FinderAttribute finderAttribute : finderAttributeList) {
						if(finderAttribute.getColumnName().equals("data_center_name")) {
							foundAttribute = true;
							break;
						}
					}
					if(! foundAttribute) {
						// Column name and second argument are both "data_center_name", and the
						// attribute is tied to the certified filter chosen above.
						FinderAttribute attribute = new FinderAttribute(certifiedFilter, "data_center_name", "data_center_name",  SortingOrderType.ASCENDING);
						finderAttributeList.add(attribute);
						// The same list, now including the new attribute, is set back on the
						// finder.
						finder.setAttributes(finderAttributeList);
					}
				}
			}
		}
		
	}

	
}
