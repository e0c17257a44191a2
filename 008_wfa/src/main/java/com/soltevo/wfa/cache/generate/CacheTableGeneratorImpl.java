/*
 * Describes the cache database table for one dictionary entry. The table gets an auto-increment id
 * column, one column per cacheable property, a primary key on id and a unique key over the
 * natural-key columns. The MySQL CREATE TABLE statement is built alongside the column list.
 * Attributes map to SQL types by attribute type, while references become INT columns with a
 * foreign key to the referred table's id. getCacheTables repeats this for every cacheable entry of
 * a scheme, and getCacheTableColumnName is the single place that turns a property into its column
 * name.
 */
package com.soltevo.wfa.cache.generate;

import com.soltevo.wfa.cache.execution.SchemeCreator;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.CacheTableColumn;
import com.soltevo.wfa.cache.model.ForeignKey;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.util.format.SqlFormat;
import com.soltevo.wfa.util.sql.DbType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * Utility object that generates instances of {@link CacheTable} from {@link DictionaryEntry} instances
 *
 */
@Stateless
public class CacheTableGeneratorImpl implements CacheTableGenerator {
	/**
	 * Name of the auto-increment primary key in every generated table; also the referred column of
	 * each foreign key and the suffix of foreign key column names.
	 */
	private static final String ID_COLUMN_NAME = "id";
	
	@EJB
	private DictionaryDao dictionaryDao;

	
	/* (non-Javadoc)
	 * @see com.soltevo.wfa.cache.generate.CacheTableGenerator#getCacheTable(com.soltevo.wfa.finders.model.dictionary.DictionaryEntry)
	 */
	@Override
	public CacheTable getCacheTable(DictionaryEntry dictionaryEntry) {
		// Non-cacheable entries yield null; getCacheTables filters them first, so its list holds
		// no nulls.
		if (! dictionaryEntry.isCacheable())
			return null;
		
		// Both sets drop entries their comparator treats as equal and keep comparator order, which
		// fixes the column order inside the UNIQUE KEY clause.
		Set<String> naturalKeys = new TreeSet<String>(new CacheTable.NaturalKeyComparator());
		Set<ForeignKey> foreignKeys = new TreeSet<ForeignKey>(new ForeignKey.ForeignKeyComparator());
		// Names are lowercased, so scheme "Storage" and entry "Volume" give CREATE TABLE
		// `storage`.`volume` (.
		String schemeName = dictionaryEntry.getScheme().getName().toLowerCase();
		String tableName = dictionaryEntry.getName().toLowerCase();
		List<CacheTableColumn> cacheTableColumns = new LinkedList<CacheTableColumn>();
		
		StringBuilder createTableBuilder = new StringBuilder()
			.append("CREATE TABLE `").append(schemeName).append("`.`").append(tableName).append("` (")
			.append("`").append(ID_COLUMN_NAME).append("` INT NOT NULL AUTO_INCREMENT ");
		
		// The id column is added first and marked indexed, matching its position as the first
		// column of the statement.
		CacheTableColumn idColumn = new CacheTableColumn(ID_COLUMN_NAME, DbType.INT, false);
		idColumn.setIndexed(true);
		cacheTableColumns.add(idColumn);
		
		for (DictionaryEntryProperty property : dictionaryEntry.getDictionaryEntryProperties()) {
			// A skipped property gets neither a column nor a natural-key entry.
			if (!property.isCacheable())
				continue;
			
			String dbColumnName = getCacheTableColumnName(property);
			
			// Natural keys are stored by column name, so a reference that is a natural key
			// contributes its referred column.
			if (property.isNaturalKey())
				naturalKeys.add(dbColumnName);

			// Defaults apply to a property that is neither an attribute nor a reference: VARCHAR
			// with no precision and no comment.
			DbType dbType = DbType.VARCHAR;
			Integer precision = null;
			String comment = null;
			
			if (property instanceof ObjectAttribute) {
				ObjectAttribute attribute = (ObjectAttribute)property;
				dbType = getDBType(attribute);
				// Only String (its declared length) and Enum (fixed 255) get a precision; Enum
				// also records its allowed values as the column comment.
				if (attribute.getAttributeType() == AttributeType.String)
					precision = attribute.getStringLength();
				else if(attribute.getAttributeType() == AttributeType.Enum) {
					precision = 255;
					comment = "possible values are " + attribute.getEnumValues();
				}
					
			} else if (property instanceof ObjectReference) {
				ObjectReference reference = (ObjectReference)property;
				// A reference is stored as an INT and registers a foreign key to the referred
				// table.
				dbType = DbType.INT;
				foreignKeys.add(getForeignKey(dictionaryEntry, reference));
			}			
				
			CacheTableColumn cacheTableColumn = 
				new CacheTableColumn(dbColumnName, dbType, property.isNullable()); 
			
			// Natural-key columns and reference columns are indexed; other columns are not.
			cacheTableColumn.setIndexed(property.isNaturalKey() || property instanceof ObjectReference);
			cacheTableColumn.setComment(comment);
			cacheTableColumn.setPrecision(precision);
			cacheTableColumns.add(cacheTableColumn);
				
			// Precision was set before getSqlSnippetForType is called, so the type snippet can
			// include it; the leading comma works because the id column always comes first.
			createTableBuilder.append(", `").append(dbColumnName).append("` ").append(cacheTableColumn.getSqlSnippetForType());
		}		

		// The unique key name comes from SchemeCreator for the lowercased "scheme.type" name, and
		// its columns follow the natural-key set's order.
		createTableBuilder
			.append(", PRIMARY KEY (`").append(ID_COLUMN_NAME).append("`)")
			.append(", UNIQUE KEY ")
			.append(SchemeCreator.getUniqueKeyConstraintName(dictionaryEntry.getSchemeDotTypeName().toLowerCase()))
			.append("(")
			.append(getCommaSeparatedBackQuotedKeys(naturalKeys))
			.append(")");
		
		createTableBuilder.append(");" + "\n");

		// The statement goes through SqlFormat.reformatCreateTable; columns are added after
		// construction, in property order with id first.
		CacheTable cacheTable = new CacheTable(dictionaryEntry.getSchemeDotTypeName().toLowerCase(), dictionaryEntry.getDescription(), naturalKeys, ID_COLUMN_NAME, 
				SqlFormat.reformatCreateTable(createTableBuilder.toString()), foreignKeys, dictionaryEntry.isNaturalKeyCaseSensitive());
		cacheTable.getCacheTableColumns().addAll(cacheTableColumns);
		
		return cacheTable;
	}


	@Override
	public List<CacheTable> getCacheTables(Scheme scheme) {
		List<CacheTable> cacheTables = new ArrayList<CacheTable>();
		// Tables keep the order the DAO returns the entries in.
		for (DictionaryEntry dictionaryEntry : dictionaryDao.getDictionaryEntriesInOrder(scheme))
			if (dictionaryEntry.isCacheable())
				cacheTables.add(getCacheTable(dictionaryEntry));
		
		return cacheTables;

	}	


	@Override
	public String getCacheTableColumnName(DictionaryEntryProperty dictionaryEntryProperty) {
		// Stays null for a property that is neither an attribute nor a reference; attribute names
		// are lowercased, but referred columns are used as returned.
		String columnName = null;
		
		if (dictionaryEntryProperty instanceof ObjectAttribute)
			columnName = dictionaryEntryProperty.getName().toLowerCase();
		else if (dictionaryEntryProperty instanceof ObjectReference)
			columnName = ((ObjectReference)dictionaryEntryProperty).getReferredColumn();
		
		return columnName;
	}	
		

	/**
	 * String and Enum both map to VARCHAR; any type not listed throws WfaException naming that
	 * type.
	 */
	private DbType getDBType(ObjectAttribute attribute) {
		DbType dbType;
		
		switch(attribute.getAttributeType()) {
		case Integer:
			dbType = DbType.INT;
			break;
		case Long:
			dbType = DbType.BIGINT;
			break;
		case Double:
			dbType = DbType.DOUBLE;
			break;
		case Boolean:
			dbType = DbType.BOOL;
			break;
		case String:
			dbType = DbType.VARCHAR;
			break;
		case Enum:
			dbType = DbType.VARCHAR;
			break;			
		case DateTime:
			dbType = DbType.DATETIME;
			break;
		default:
			throw new WfaException(String.format("Failed to map WFA type %s to a SQL type", attribute.getAttributeType()));
		}

		return dbType;
	}

	
	/**
	 * Example: reference "Aggregate" gives column "aggregate_id", pointing at the id of the
	 * referenced entry's table in the referring entry's scheme. Deletes cascade only when the
	 * reference is not nullable, and translate is always true.
	 */
	private ForeignKey getForeignKey(DictionaryEntry dictionaryEntry, ObjectReference reference) {
		String columnName = reference.getName().toLowerCase() + "_" + ID_COLUMN_NAME;
		String foreignTableSchema = dictionaryEntry.getScheme().getName();
		String foreignTableName = reference.getReferenceType().getName();
		String foreignColumnName = ID_COLUMN_NAME;
		boolean deletionCascading = !reference.isNullable();
		boolean translate = true;
		
		return new ForeignKey(columnName, foreignTableSchema, foreignTableName.toLowerCase(), foreignColumnName, 
				deletionCascading, translate);
	}


	/**
	 * Wraps each key with StringUtils.backQuote and joins them with commas, in the set's
	 * comparator order.
	 */
	private String getCommaSeparatedBackQuotedKeys(Set<String> naturalKeys) {
		return String.join(",", CollectionUtils.collect(naturalKeys, new Transformer() {
			@Override
			public Object transform(Object naturalKey) {
				return StringUtils.backQuote((String)naturalKey);
			}}));
	}
	
}
