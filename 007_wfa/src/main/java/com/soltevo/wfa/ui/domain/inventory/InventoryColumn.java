/*
 * Names one inventory column and may link it to a dictionary entry property. The three
 * constructors differ only in which of the two fields they fill; any field they don't set stays
 * null.
 */
package com.soltevo.wfa.ui.domain.inventory;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

public class InventoryColumn {
	private String columnName;

	private DictionaryEntryProperty dictionaryEntryProperty;

	public InventoryColumn() {
		super();
	}

	/**
	 * Leaves the dictionary entry property null, so code that calls getDictionaryEntryProperty
	 * must handle null.
	 */
	public InventoryColumn(String columnName) {
		super();
		this.columnName = columnName;
	}

	public InventoryColumn(String columnName,
			DictionaryEntryProperty dictionaryEntryProperty) {
		super();
		this.columnName = columnName;
		this.dictionaryEntryProperty = dictionaryEntryProperty;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public DictionaryEntryProperty getDictionaryEntryProperty() {
		return dictionaryEntryProperty;
	}

	public void setDictionaryEntryProperty(
			DictionaryEntryProperty dictionaryEntryProperty) {
		this.dictionaryEntryProperty = dictionaryEntryProperty;
	}

}
