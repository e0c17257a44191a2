/*
 * Looks up two filters by fixed UUID and replaces every "lun.name LIKE" in their queries with
 * "lun.full_path LIKE". A filter that is not found is skipped, and the content set is not used.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_382_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content) {

		upgrade("228d9812-1f1b-4dc2-a373-21fd0a77d5c8");
		upgrade("c68f8e27-75ad-4d3f-92aa-397964303d95");

	}

	private void upgrade(String uuid) {
		Filter filter = getFilterByUuid(uuid);
		if (filter != null) {
			String query = filter.getQuery();
			String newQuery = query.replace("lun.name LIKE", "lun.full_path LIKE");
			filter.setQuery(newQuery);
			// The change is logged under the UUID with the previous query, even when the query
			// contained no match.
			logFilterQueryChange(uuid, query);
		}
	}
}
