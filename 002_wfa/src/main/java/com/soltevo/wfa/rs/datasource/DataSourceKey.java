/*
 * Immutable pair of a data source name and a scheme, usable as a hash key. Equality and hash both
 * use both fields, so neither may be null.
 */
package com.soltevo.wfa.rs.datasource;

public class DataSourceKey {
	private final String dataSourceName;
	private final String scheme;

	public DataSourceKey(String dataSourceName, String scheme) {
		this.dataSourceName = dataSourceName;
		this.scheme = scheme;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getScheme() {
		return scheme;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The getClass test means a subclass instance never equals a DataSourceKey.
		if (o == null || getClass() != o.getClass())
			return false;

		DataSourceKey that = (DataSourceKey) o;

		if (!dataSourceName.equals(that.dataSourceName))
			return false;
		if (!scheme.equals(that.scheme))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = dataSourceName.hashCode();
		result = 31 * result + scheme.hashCode();
		return result;
	}
}
