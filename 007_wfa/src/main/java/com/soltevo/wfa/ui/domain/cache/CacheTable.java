/*
 * Mutable pair of a create-table command string and a dictionary entry. Both fields are null until
 * their setters run, and nothing here checks that the two match.
 */
package com.soltevo.wfa.ui.domain.cache;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

public class CacheTable
{
	private String createTableCommand;
	private DictionaryEntry dictionaryEntry;

	public String getCreateTableCommand()
	{
		return createTableCommand;
	}

	public void setCreateTableCommand(String createTableCommand)
	{
		this.createTableCommand = createTableCommand;
	}

	public DictionaryEntry getDictionaryEntry()
	{
		return dictionaryEntry;
	}

	public void setDictionaryEntry(DictionaryEntry dictionaryEntry)
	{
		this.dictionaryEntry = dictionaryEntry;
	}
}
