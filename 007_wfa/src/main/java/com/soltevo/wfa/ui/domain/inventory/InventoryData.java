package com.soltevo.wfa.ui.domain.inventory;

import java.util.List;
import java.util.Map;

/**
 * One page of a dictionary entry's inventory: its columns, the rows as column-to-value maps, and the
 * total row count of the table.
 */
public class InventoryData {
	private List<InventoryColumn> inventoryColumns;
	private List<Map<String, String>> data;
	private long totalRecords;

	public InventoryData() {
	}

	public InventoryData(List<InventoryColumn> inventoryColumns, List<Map<String, String>> data, long totalRecords) {
		this.inventoryColumns = inventoryColumns;
		this.data = data;
		this.totalRecords = totalRecords;
	}

	public List<InventoryColumn> getInventoryColumns() {
		return inventoryColumns;
	}

	public void setInventoryColumns(List<InventoryColumn> inventoryColumns) {
		this.inventoryColumns = inventoryColumns;
	}

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(long totalRecords) {
		this.totalRecords = totalRecords;
	}

}
