/*
 * User input whose value is picked from the rows of a dictionary entry. It holds the entry, an
 * attributes string, a row selection mode and filter criteria, and getType gives the string form
 * of the engine's DICTIONARY_ENTRY constant.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.engine.workflow.RowSelectionType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Criteria;

public class DictionaryEntryUserInputType extends UserInputType {

	private DictionaryEntry dictionaryEntry;
	private String dictionaryEntryAttributes;
	private RowSelectionType rowSelectionType;
	private Criteria criteria;
	
	public DictionaryEntryUserInputType() {
		super();
		// Because of this default, getRowSelectionType returns Single until a setter changes it.
		// The other three fields start null.
		this.rowSelectionType = RowSelectionType.Single;
	}

	public DictionaryEntry getDictionaryEntry() {
		return dictionaryEntry;
	}

	public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
		this.dictionaryEntry = dictionaryEntry;
	}

	public String getDictionaryEntryAttributes() {
		return dictionaryEntryAttributes;
	}	

	public void setDictionaryEntryAttributes(String dictionaryEntryAttributes) {
		this.dictionaryEntryAttributes = dictionaryEntryAttributes;
	}

	public RowSelectionType getRowSelectionType() {
		return rowSelectionType;
	}

	public void setRowSelectionType(RowSelectionType rowSelectionType) {
		this.rowSelectionType = rowSelectionType;
	}
	
	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.DICTIONARY_ENTRY.toString();
	}
	
	/**
	 * Returns a fixed label, not the field values, so logs don't show which entry or criteria were
	 * set.
	 */
	public String toString(){
		return "Dictionary Entry User Input Type";
	}
}
