package com.soltevo.wfa.cache.generate;

import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.List;

import javax.ejb.Local;

/**
 * 
 * Interface for utility object that generates instances of {@link CacheTable} from {@link DictionaryEntry} instances
 */
@Local
public interface CacheTableGenerator {
	/**
	 * Gets a {@link CacheTable} representing the database table that will be created to store objects of a certain
	 * {@link DictionaryEntry}
	 * 
	 * @param dictionaryEntry
	 * 	The {@link DictionaryEntry}
	 * @return
	 * 	A {@link CacheTable}
	 */
	public CacheTable getCacheTable(DictionaryEntry dictionaryEntry);

	/**
	 * Gets a {@link List} of {@link CacheTable}s representing the database tables that will be created to store objects 
	 * defined in a certain {@link Scheme}
	 * 
	 * @param scheme
	 * 	The {@link Scheme}
	 * @return
	 * 	The {@link List} of {@link CacheTable}s
	 */
	public List<CacheTable> getCacheTables(Scheme scheme);
	
	/**
	 * Gets the name of the column to be created in the <i>WFA Cache</i> DB and used to store an attribute of an object
	 * 
	 * @param dictionaryEntryProperty
	 * 	Property whose matching column name is to be determined
	 * 	
	 * @return
	 * 	The name of the corresponding DB column
	 */
	public String getCacheTableColumnName(DictionaryEntryProperty dictionaryEntryProperty);
}
