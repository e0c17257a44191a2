/*
 * Wraps one JDBC connection to a MySQL-compatible server for several jobs: running scripts,
 * reading single values and rows, describing tables, keys and queries, creating tables, and moving
 * table or query data through temporary files. Scripts given to exec are split on semicolons, or
 * on a marker set by DELIMITER, then cleaned of comments and line breaks, expanded with properties
 * and run one by one. Each statement goes through the private execute, which drops some expected
 * warnings and logs the rest. The local flag picks how files move: local mode has the server write
 * and read them with INTO OUTFILE and LOAD DATA INFILE, while remote mode streams rows through the
 * driver into a tab-separated file and refuses to load. Temporary tables created through exec or
 * createTable are recorded per schema, so dumpDatabases can add them to the names SHOW TABLES
 * returns when it writes a whole-database SQL script.
 */
package com.soltevo.wfa.util;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.util.sql.CollationType;
import com.soltevo.wfa.util.sql.ColumnDescription;
import com.soltevo.wfa.util.sql.KeyDescription;
import com.seldania.util.MapOfSets;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class SqlShell implements AutoCloseable {
	private static final Logger logger = Logger.getLogger(SqlShell.class);
	/**
	 * Used by createKeyColumnsLimitLength to print the index column list when no column needs
	 * shortening.
	 */
	private static final CollectionPrinter<String> COLLECTION_PRINTER = new CollectionPrinter<>(",", "`{0}`");

	/**
	 * Held for the shell's lifetime; every statement is created on it, and close() closes it.
	 */
	private Connection connection;
	/**
	 * Taken from the connection URL; it names temporary dump files and prefixes log lines through
	 * shellDesc. It stays null only when reading the connection metadata fails.
	 */
	private String hostName;
    /**
     * Chooses server-side file transfer (INTO OUTFILE, LOAD DATA INFILE) over streaming rows
     * through the driver; loadFromFile requires it to be true.
     */
    private boolean local;
	private String shellDesc;

    /**
     * Maps a schema name to temporary table names; exec and createTable fill it and dumpDatabases
     * reads it. exec keeps the schema as written in the script while createTable lowercases it, so
     * a lookup matches only the same spelling.
     */
    private MapOfSets<String,String> databaseToTemporaryTables = new MapOfSets<>();

	private static final Pattern PATTERN_URL_HOST_NAME = Pattern.compile(".*://([^/:&?]+).*");
	private static final Pattern PATTERN_FILE_SEPARATOR = Pattern.compile("\\\\");
	/**
	 * Captures each newline, tab and backslash so dumpQuery can put a backslash in front of it.
	 */
	private static final Pattern PATTERN_DUMP_SPECIAL_CHARS = Pattern.compile("([\n\t\\\\])");
	/**
	 * Joins a statement's lines on Windows: a '-- ' comment with its line break and indentation,
	 * or a line break with the whitespace around it, becomes one space.
	 */
	private static final Pattern PATTERN_SQL_JOIN_LINES_WINDOWS = Pattern.compile("(\\s*--\\s.+[\\r\\n]{1,2}\\s+)|(\\s*[\\r\\n]{1,2})\\s+");
	/**
	 * Same joining where line breaks are plain newlines; e.g. 'SELECT a -- note\n  FROM t' becomes
	 * 'SELECT a FROM t'.
	 */
	private static final Pattern PATTERN_SQL_JOIN_LINES_LINUX = Pattern.compile("(\\s*--\\s.+[\\n]+\\s*)|(\\s*[\\n]+)\\s*");
	/**
	 * Applied after line joining, so a block comment that spanned lines is already on one line;
	 * the greedy match removes everything from the first opening marker to the last closing
	 * marker, together with the surrounding whitespace.
	 */
	private static final Pattern PATTERN_SQL_REMOVE_COMMENTS = Pattern.compile("(\\s*/\\*.*\\*/\\s*)");
	/**
	 * Recognises a token that starts with DELIMITER: group 1 is the new delimiter and group 2 is
	 * whatever follows it in the same token.
	 */
	private static final Pattern PATTERN_SQL_DELIMITER_HEAD = Pattern.compile("DELIMITER\\s*([^\\s]+)\\s*(.*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_SQL_DELIMITER_TAIL = Pattern.compile("\\s+DELIMITER\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_SQL_SEMICOLON = Pattern.compile("\\s*;\\s*");
	/**
	 * Catches only schema-qualified names; e.g. CREATE TEMPORARY TABLE work.tmp_a yields work and
	 * tmp_a, while an unqualified name is not recorded.
	 */
	private static final Pattern PATTERN_TEMP_TABLE = Pattern.compile("\\s*CREATE\\ TEMPORARY\\ TABLE\\s*([A-Za-z0-9_]+)\\.([A-Za-z0-9_]+)\\s*", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches the driver's message for a zero timestamp it cannot read; dumpTableContents writes
	 * the zero literal itself in its place.
	 */
	private static final Pattern DATE_COLUMN_ZERO_VALUE = Pattern.compile(".*Cannot convert value '0000-00-00 00:00:00' .*TIMESTAMP.*");

	/**
	 * Key length limits in bytes for the two storage engines; createKeyColumnsLimitLength counts
	 * three bytes per indexed character against them.
	 */
	private static final int MYISAM_MAX_KEY_LENGTH_IN_BYTES = 1000;
	private static final int INNODB_MAX_KEY_LENGTH_IN_BYTES = 3072;

	/**
	 * Obtains the connection from the data source first, so a connection failure surfaces as
	 * SqlShellException before any field is set.
	 */
	public SqlShell(DataSource dataSource, boolean local) {
		this(getConnection(dataSource), local);
	}

	/**
	 * Derives hostName from the URL and falls back to localhost when the URL is missing or does
	 * not match. shellDesc becomes '<host> ', or empty if the metadata call failed.
	 */
	protected SqlShell(Connection connection, boolean local) {
		this.connection = connection;
        this.local = local;

		try {
			String connUrl = connection.getMetaData().getURL();
			if (connUrl != null) {
				Matcher hostNameMatcher = PATTERN_URL_HOST_NAME.matcher(connUrl);
				if (hostNameMatcher.matches())
					hostName = hostNameMatcher.group(1);
			}

			if (hostName == null) {
				hostName = "localhost";
			}
		} catch (SQLException e) {
			logger.warn("Failed to determine connection host name", e);
		}

		shellDesc = hostName != null ? "<" + hostName + "> " : "";
	}

	public int execFromFile(String sqlFile) {
		return execFromFile(sqlFile, null);
	}

	/**
	 * Loads the script as a class-path resource, so sqlFile is a resource path, not a file-system
	 * path; a missing resource throws instead of running nothing.
	 */
	public int execFromFile(String sqlFile, Map<String, String> properties) {
		InputStream resourceStream = SqlShell.class.getClassLoader().getResourceAsStream(sqlFile);
		if (resourceStream == null) {
			throw new SqlShellException("Resource not found: " + sqlFile);
		}

		return exec(resourceStream, properties);
	}

	public int exec(InputStream utf8Stream) {
		return exec(utf8Stream, null);
	}

	/**
	 * Returns the sum of the positive update counts of the statements run. Each statement is
	 * cleaned by getNextToken, skipped if empty, expanded, checked for a temporary table and then
	 * executed. The first failing statement raises SqlShellException and stops the script.
	 */
	public int exec(InputStream utf8Stream, Map<String, String> properties) {
		PropertiesExpander expander = properties != null ? new PropertiesExpander(properties) : null;

		if (logger.isTraceEnabled()) {
			// Logged from a copy: reading the stream itself for the log left nothing to run.
			try {
				byte[] sql = IOUtils.toByteArray(utf8Stream);
				logExpandedSqlStream(new ByteArrayInputStream(sql), expander);
				utf8Stream = new ByteArrayInputStream(sql);
			} catch (IOException e) {
				throw new SqlShellException("Unable to read the SQL input stream", e);
			}
		}

		try (Statement stmt = connection.createStatement();
			 Scanner sqlScanner = new Scanner(utf8Stream, "UTF-8")) {
			sqlScanner.useDelimiter(PATTERN_SQL_SEMICOLON);

			int updateCount = 0;
			while (sqlScanner.hasNext()) {
				String stmtSql = getNextToken(sqlScanner);

				// A block such as 'DELIMITER $$ ... $$ DELIMITER ;' is read in two parts. The
				// first token ends at the first semicolon inside the block, and the rest up to the
				// custom marker is read with that marker as delimiter. Scanner leaves the
				// semicolon unconsumed, so it starts the second token and survives the
				// concatenation.
				Matcher delimeterMatcher = PATTERN_SQL_DELIMITER_HEAD.matcher(stmtSql);
				if (delimeterMatcher.matches()) {
					// The delimiter text is matched literally, not as a regular expression.
					Pattern newDelimiter = Pattern.compile(Pattern.quote(delimeterMatcher.group(1)));
					stmtSql = delimeterMatcher.group(2);

					sqlScanner.useDelimiter(newDelimiter);
					stmtSql += getNextToken(sqlScanner);
					// Restores the semicolon delimiter, then consumes the custom marker and the
					// closing DELIMITER word. Scanner.skip throws NoSuchElementException if either
					// is not next, and the ';' after the word is dropped as an ordinary delimiter.
					sqlScanner.useDelimiter(PATTERN_SQL_SEMICOLON);

					sqlScanner.skip(newDelimiter);
					sqlScanner.skip(PATTERN_SQL_DELIMITER_TAIL);
				}

				// A token that held only whitespace or comments, such as the text after the last
				// semicolon, is empty by this point.
				if (stmtSql.isEmpty()) {
					continue;
				}

				// Expansion comes before the temporary-table check, so a placeholder in the table
				// name is recorded in its expanded form.
				if (expander != null) {
					stmtSql = expander.expand(stmtSql);
				}

				// find() looks anywhere in the statement, and the pair is recorded before the
				// statement runs, even if execution then fails.
				Matcher m = PATTERN_TEMP_TABLE.matcher(stmtSql);
				if (m.find()) {
					String schema = m.group(1);
					String table = m.group(2);
					databaseToTemporaryTables.add(schema, table);
				}

				updateCount += execute(stmt, stmtSql);
			}

			return updateCount;
		} catch (SQLException e) {
			throw new SqlShellException("Unable to create statement from input stream", e);
		}
	}

	/**
	 * Copies within this shell; the row count is discarded.
	 */
	public void copy(String srcTable, String dstTable) {
		copy(this, srcTable, dstTable, null, false);
	}

	public void copy(String srcTable, String dstTable, String condition) {
		copy(this, srcTable, dstTable, condition, false);
	}

	/**
	 * Dumps through srcShell's own mode and loads through this shell, so this shell must be local.
	 */
	public int copy(SqlShell srcShell, String srcTable, String dstTable) {
        return copy(srcShell, srcTable, dstTable, null, false);
	}

	/**
	 * Both dump paths write LOAD DATA INFILE's default format (tab-separated fields, one row per
	 * line, \N for null), so the file loads unchanged. ignoreDuplicates adds IGNORE, which skips
	 * rows that clash with a unique key.
	 */
	protected int copy(SqlShell srcShell, String srcTable, String dstTable, String condition, boolean ignoreDuplicates) {
		File dumpFile = srcShell.dumpToFile(srcTable, condition);
		return loadFromFile(dumpFile, dstTable, ignoreDuplicates);
	}

	/**
	 * Builds 'INSERT INTO dst (query)'; e.g. a.t and SELECT * FROM b.t give INSERT INTO a.t
	 * (SELECT * FROM b.t). Returns the inserted row count, or 0 if the driver reports none.
	 */
	public int dumpQueryToTable(String srcQuery, String dstTableName) {
		StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO ");
        stringBuilder.append(dstTableName);
		stringBuilder.append(" (");
        stringBuilder.append(srcQuery);
		stringBuilder.append(")");

		return execute(stringBuilder.toString());
	}

	/**
	 * The server reads the file from its own file system, hence the local requirement. loaded
	 * starts at Integer.MIN_VALUE so the catch can tell a failure before the count was known from
	 * one after it. In the latter case the exception is not rethrown and the count is returned. A
	 * negative count becomes an exception that carries the statement's warnings.
	 */
	public int loadFromFile(File fromFile, String destTable, boolean ignoreDuplicates) {
		if (!local) {
			throw new SqlShellException(shellDesc + "Cannot load using a remote connection");
		}

		StringBuilder failureMessage = new StringBuilder(shellDesc).append("Failed to load from '")
						.append(fromFile.getPath()).append("' into ").append(destTable);
		int loaded = Integer.MIN_VALUE;

		try (Statement stmt = connection.createStatement()) {
			String sql = "LOAD DATA INFILE '" + getNativeFilePath(fromFile) + "'" +
                    (ignoreDuplicates ? " IGNORE" : "") +
                    " INTO TABLE " + destTable;

			loaded = stmt.executeUpdate(sql);
			if (loaded < 0) {
				appendSqlWarnings(stmt.getWarnings(), failureMessage);
				stmt.clearWarnings();

				throw new SqlShellException(failureMessage.toString());
			}

			return loaded;
		} catch (SQLException e) {
			if (loaded < 0)
				throw new SqlShellException(failureMessage.toString(), e);
		} finally {
			// The debug line is written in every case, showing Integer.MIN_VALUE when no count was
			// obtained.
			if (logger.isDebugEnabled()) {
				StringBuilder result = new StringBuilder(shellDesc);
				result.append("Loaded ").append(loaded).append(" rows ");
				result.append(" from '").append(fromFile.getPath()).append("' into ").append(destTable);

				logger.debug(result.toString());
			}
		}

		return loaded;
	}

	public File dumpToFile(String tableName) {
		return dumpToFile(tableName, null);
	}

	public File dumpToFile(String tableName, String condition) {
		return dumpToFile(tableName, condition, null);
	}

	/**
	 * Creates an empty temporary file named from host and table, then fills it by the mode's path;
	 * the condition is appended after WHERE unchanged.
	 */
	public File dumpToFile(String tableName, String condition, Map<String, String> properties) {
		File toFile = SqlShellTempFolder.getTempFolder().createTempFile(hostName, tableName);
		if (local) {
			localDumpToFile(tableName, toFile, condition, properties);
		} else {
			remoteDumpToFile(tableName, toFile, condition, properties);
		}

		return toFile;
	}

	public File dumpQueryToFile(InputStream utf8Stream, String tableName) {
		return dumpQueryToFile(utf8Stream, tableName, null);
	}

	/**
	 * Runs only the first statement of the stream, as extracted by parseSQL, and returns null
	 * without creating a file when the stream holds no statement.
	 */
	public File dumpQueryToFile(InputStream utf8Stream, String tableName, Map<String, String> properties) {
		String sql = parseSQL(utf8Stream);
		return sql != null ? dumpQueryToFile(new StringBuilder(sql), tableName, properties) : null;
	}

	/**
	 * Parses sql file body and returns the sql statement as a string
	 *
	 * @param utf8Stream
	 *            Input stream, utf-8 encoded
	 * @return The sql statement as a string
	 */
	public static String parseSQL(InputStream utf8Stream) {
		// Splits on a bare semicolon and reads only the first piece, so later statements and
		// DELIMITER blocks are ignored; line joining and comment removal match getNextToken.
		// Closing the scanner closes utf8Stream.
		try (Scanner sqlScanner = new Scanner(utf8Stream, "UTF-8")) {
			sqlScanner.useDelimiter(";");
			if (sqlScanner.hasNext()) {
				String stmtSql = sqlScanner.next();

				if (SystemUtils.IS_OS_WINDOWS) {
					stmtSql = PATTERN_SQL_JOIN_LINES_WINDOWS.matcher(stmtSql).replaceAll(" ");
				} else {
					stmtSql = PATTERN_SQL_JOIN_LINES_LINUX.matcher(stmtSql).replaceAll(" ");
				}

				stmtSql = PATTERN_SQL_REMOVE_COMMENTS.matcher(stmtSql).replaceAll("");
				stmtSql = stmtSql.trim();

				if (!stmtSql.isEmpty()) {
					return stmtSql;
				}
			}
		}
		return null;
	}

	public File dumpQueryToFile(StringBuilder query, String tableName) {
		return dumpQueryToFile(query, tableName, null);
	}

	/**
	 * In local mode the INTO OUTFILE clause is appended to the caller's builder, so its contents
	 * change after the call.
	 */
	public File dumpQueryToFile(StringBuilder query, String tableName, Map<String, String> properties) {
		File toFile = SqlShellTempFolder.getTempFolder().createTempFile(hostName, tableName);

		if (local) {
			localDumpQueryToFile(query, toFile, properties);
		} else {
			remoteDumpQueryToFile(query, toFile, properties);
		}

		return toFile;
	}

	public File dumpQueryToFile(String query, String tableName, Map<String, String> properties) {
		return dumpQueryToFile(new StringBuilder(query), tableName, properties);
	}

	public File dumpFileQueryToFile(String queryFilePath, String tableName, Map<String, String> properties) {
		InputStream stream = SqlShell.class.getClassLoader().getResourceAsStream(queryFilePath);
		return dumpQueryToFile(stream, tableName, properties);
	}

	/**
	 * The schema is bound as a parameter; the result set is unordered.
	 */
	public Set<String> getTableList(String schemeName) {
		String query = "SELECT table_name FROM information_schema.tables WHERE table_schema = ?";
		Set<String> tableSet = new HashSet<>();
		try (PreparedStatement stmt = prepareStatement(query, schemeName);
			 ResultSet resultSet = stmt.executeQuery()) {
			while (resultSet.next()) {
				tableSet.add(resultSet.getString(1));
			}
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
		return tableSet;
	}

	/**
	 * Columns come back in SHOW FULL COLUMNS order. A column counts as indexed when its Key field
	 * is non-empty, a blank comment is stored as null, and a precision is set only for varchar
	 * types, through getPrecisionFromTypeString.
	 */
	public List<ColumnDescription> describeTable(String schemeName, String tableName) {
		List<ColumnDescription> columns = new LinkedList<>();

		try (Statement stmt = connection.createStatement();
			 ResultSet results = stmt.executeQuery("SHOW FULL COLUMNS FROM " + tableName + " FROM " + schemeName)) {
			while (results.next()) {
				ColumnDescription column = new ColumnDescription(results.getString("Field"),
																results.getString("Type"),
																results.getString("Null").equalsIgnoreCase("YES"));
				column.setIndexed(!results.getString("Key").isEmpty());
				String collationString = results.getString("Collation");
				// Non-text columns report a null collation and get NA. MariaDB 10.6+ names utf8 collations
				// utf8mb3_*; a collation name with no matching CollationType constant makes valueOf throw.
				column.setCollationType(collationString == null ? CollationType.NA : CollationType.valueOf(collationString.toUpperCase().replace("UTF8MB3_", "UTF8_")));
				column.setComment(StringUtils.defaultIfBlank(results.getString("Comment"), null));

				column.setPrecision(getPrecisionFromTypeString(results.getString("Type")));

				columns.add(column);
			}

			return columns;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to get description of table '" + schemeName + "." + tableName + "'", e);
		}
	}

	/**
	 * Rows arrive ordered by constraint name and position, so a multi-column primary or unique key
	 * gets its columns appended in key order to the description created from its first row. Each
	 * foreign-key row builds a description from its referenced schema, table, column and delete
	 * rule. table_constraints supplies the constraint type, and the left join leaves delete_rule
	 * null for other keys.
	 */
	public Map<String,KeyDescription> describeTableKeys(String schemeName, String tableName) {
		Map<String,KeyDescription> tableKeysByKeyName = new HashMap<>();

		try (PreparedStatement stmt = prepareStatement("SELECT kcu.constraint_name, kcu.column_name, kcu.ordinal_position," +
					" kcu.referenced_table_schema, kcu.referenced_table_name, kcu.referenced_column_name," +
					" rc.delete_rule, tc.constraint_type" +
					" FROM " +
					" information_schema.key_column_usage kcu" +
					" LEFT JOIN information_schema.referential_constraints rc" +
						" ON kcu.constraint_name = rc.constraint_name" +
						" AND rc.table_name = kcu.table_name" +
						" AND rc.constraint_schema = kcu.table_schema," +
					" information_schema.table_constraints tc" +
					" WHERE" +
					" kcu.constraint_schema = ?" +
						" AND kcu.table_name = ?" +
						" AND tc.constraint_name = kcu.constraint_name" +
						" AND tc.table_name = kcu.table_name" +
						" AND tc.constraint_schema = kcu.constraint_schema" +
					" ORDER BY constraint_name, ordinal_position", schemeName, tableName);
			 ResultSet resultSet = stmt.executeQuery()) {

			while (resultSet.next()) {

				KeyDescription tableKey = null;
				String constraintName = resultSet.getString("constraint_name");
				if (tableKeysByKeyName.containsKey(constraintName)){
					tableKey = tableKeysByKeyName.get(constraintName);
				}

				String constraintType = resultSet.getString("constraint_type");
				// Any other constraint type leaves the entry for this name as it was.
				switch (constraintType) {
					case "PRIMARY KEY":
					case "UNIQUE":
						if(tableKey != null){
							tableKey.addColumnNameToKey(resultSet.getString("column_name"));
						} else {
							tableKey = new KeyDescription(constraintName,
									resultSet.getString("column_name"),
									KeyDescription.KeyType.getFromString(constraintType));
						}
						break;
					case "FOREIGN KEY":
						tableKey = new KeyDescription(constraintName,
								resultSet.getString("column_name"),
								resultSet.getString("referenced_table_schema"),
								resultSet.getString("referenced_table_name"),
								resultSet.getString("referenced_column_name"),
								KeyDescription.DeleteRuleType.getFromString(resultSet.getString("delete_rule")));
						break;
				}

				if (tableKey != null) {
					tableKeysByKeyName.put(constraintName, tableKey);
				}
			}

			return tableKeysByKeyName;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to get keys of table '" + schemeName + "." + tableName + "'", e);
		}
	}

	/**
	 * Reads column metadata by executing the query; in JDBC, setMaxRows(0) means no row limit, so
	 * the server produces the full result. The display size serves as precision, and getColumnType
	 * turns each column into DDL text; e.g. a VARCHAR of display size 40 becomes 'VARCHAR (40)'.
	 */
	public List<ColumnDescription> describeQuery(String query) {
		Statement statement = null;
		ResultSet results = null;

		try {
			statement = connection.createStatement();
			statement.setMaxRows(0);
			results = statement.executeQuery(query);
			ResultSetMetaData metaData = results.getMetaData();

			List<ColumnDescription> columnsDescription = new ArrayList<>();
			for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
				String label = metaData.getColumnLabel(columnIndex);
				String typeName = metaData.getColumnTypeName(columnIndex);
				int type = metaData.getColumnType(columnIndex);
				int nullableStatus = metaData.isNullable(columnIndex);
				int precision = metaData.getColumnDisplaySize(columnIndex);
				ColumnDescription columnDescription = new ColumnDescription(label, getColumnType(typeName, type, precision), nullableStatus == ResultSetMetaData.columnNullable, precision);
				columnsDescription.add(columnDescription);
			}

			return columnsDescription;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to describe query '" + query + "'", e);
		} finally {
			silentClose(results);
			silentClose(statement);
		}
	}

	/**
	 * Replaces tableName with a MyISAM temporary table filled from srcQuery. With index columns,
	 * the query is described first so createKeyColumnsLimitLength can shorten varchar key parts
	 * under MyISAM's limit. The SQL runs through execute(String), not exec, so the table is not
	 * recorded for dumpDatabases.
	 */
	public int copyToTemporaryTable(String tableName, String srcQuery, Set<String> indexColumns) {
		execute("DROP TEMPORARY TABLE IF EXISTS " + tableName);

		StringBuilder stringBuilder = new StringBuilder();
		if (indexColumns != null) {
			List<ColumnDescription> columnDescriptions = describeQuery(srcQuery);

			stringBuilder.append("CREATE TEMPORARY TABLE ").append(tableName).append(" (").append("KEY (")
					.append(createKeyColumnsLimitLength(indexColumns, columnDescriptions, true)).append(")")
					.append(") ENGINE=MYISAM ").append(srcQuery);
		} else {
			stringBuilder.append("CREATE TEMPORARY TABLE ").append(tableName).append(" ENGINE=MYISAM ")
					.append(srcQuery);
		}

		return execute(stringBuilder.toString());
	}

	/**
	 * Drops any table of that name, then creates it; e.g. CREATE TEMPORARY TABLE s.t (id INT not
	 * null,name VARCHAR(20) COLLATE utf8_bin , PRIMARY KEY (id), INDEX (name)) engine=MyISAM.
	 * Every column, key and index clause ends in a comma, and the last comma is removed before the
	 * closing parenthesis. A temporary table must be named schema.table.
	 */
	public void createTable(String fullTableName, List<ColumnDescription> columns, Set<String> primaryKeys, String engineType, boolean temporary, String... indexColumns) {
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("Cannot create empty table named: " + fullTableName);
		}

		if (temporary) {
			String[] tokens = fullTableName.split("\\.");
			if (tokens.length != 2) {
				throw new IllegalArgumentException("fullTableName must be fully qualified (<schema-name>.<table-name>)");
			}

			databaseToTemporaryTables.add(tokens[0].toLowerCase(), tokens[1]);
		}

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE ");
		if (temporary) {
			sql.append("TEMPORARY ");
		}

		sql.append("TABLE ").append(fullTableName).append(" (");
		for (ColumnDescription col : columns) {
			sql.append(col.getField()).append(" ").append(col.getType());
			if (col.getCollationType() == CollationType.UTF8_BIN) {
				sql.append(" COLLATE utf8_bin ");
			}
			if (!StringUtils.isEmpty(col.getComment())) {
				// Single quotes in the comment are doubled so the comment stays one SQL string
				// literal.
				sql.append(" COMMENT '").append(col.getComment().replace("'", "''")).append("'");
			}
			if (!col.isNullable()) {
				sql.append(" not null");
			}
			sql.append(',');
		}

		if (primaryKeys != null) {
			sql.append(" PRIMARY KEY (");
			for (String primaryKey : primaryKeys) {
				sql.append(primaryKey).append(",");
			}

			// Removes the trailing comma left by the loop.
			sql.deleteCharAt(sql.length() - 1);
			sql.append("),");
		}

		if (indexColumns != null && indexColumns.length > 0) {
			sql.append(" INDEX (");
			for (String indexColumn : indexColumns) {
				sql.append(indexColumn).append(",");
			}

			sql.deleteCharAt(sql.length() - 1);
			sql.append("),");
		}

		sql.deleteCharAt(sql.length() - 1);
		sql.append(')');
		if (engineType != null) {
			sql.append(" engine=").append(engineType);
		}

		// Only failures to create or close the statement reach this catch; execute reports SQL
		// errors as SqlShellException itself.
		try (Statement stmt = connection.createStatement()) {
			// Execute statement
			if (temporary) {
				execute(stmt, "DROP TEMPORARY TABLE IF EXISTS " + fullTableName);
			} else {
				execute(stmt, "DROP TABLE IF EXISTS " + fullTableName);
			}

			execute(stmt, sql.toString());
		} catch (SQLException e) {
			throw new SqlShellException("Unable to create a statement");
		}
	}

    /**
     * Uses the caller's temporary-table map for this dump only; the finally block puts the shell's
     * own map back, even when the dump fails.
     */
    public File dumpDatabases(Collection<String> databases, MapOfSets<String,String> dbNameToTempTables) {
        MapOfSets<String,String> savedDbNameToTempTables = databaseToTemporaryTables;
        databaseToTemporaryTables = dbNameToTempTables;
        File dumpFile;
        try {
            dumpFile = dumpDatabases(databases.toArray(new String[databases.size()]));
        } finally {
            databaseToTemporaryTables = savedDbNameToTempTables;
        }
        return dumpFile;
	}

	/**
	 * Writes one SQL script for all the databases into a single temporary file named after the
	 * host and the names joined by '#', e.g. sales#hr. Each database adds its own section:
	 * autocommit and foreign-key checks off, DROP and CREATE DATABASE, each table's CREATE
	 * statement and INSERTs, then the settings restored. At least one name is needed; with none,
	 * deleteCharAt(-1) throws.
	 */
	public File dumpDatabases(String... databases) {
		try {
			StringBuilder databaseNames = new StringBuilder();
			for (String database : databases) {
				databaseNames.append(database).append('#');
			}
			databaseNames.deleteCharAt(databaseNames.length()-1);

			File toFile = SqlShellTempFolder.getTempFolder().createTempFile(hostName, databaseNames.toString());

			for (String database : databases) {
				// Opened in append mode, so the sections of successive databases follow one
				// another in the same file; each writer is closed in the finally block.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(toFile, true), "UTF-8"));
				try {
				writer.println("SET AUTOCOMMIT=0;");
				writer.println("SET FOREIGN_KEY_CHECKS=0;");
				writer.print("DROP DATABASE IF EXISTS `");
				writer.print(database);
				writer.println("`;");
				writer.print("CREATE DATABASE `");
				writer.print(database);
				writer.println("`;");
				writer.println();

				// SHOW TABLES lists tables and views; recorded temporary tables of this database
				// are added by name.
				Set<String> tableNames = getTableNames(database);
				tableNames.addAll(databaseToTemporaryTables.get(database));

				for (String tableName : tableNames) {
					String fullTableName = "`" + database + "`.`" + tableName + "`";

					// A false result means a view whose CREATE text contains DEFINER VIEW; its
					// definition is written but no rows are.
					boolean viewWithoutDefiner = writeCreateTableSql(fullTableName, writer);
					if (!viewWithoutDefiner) {
						continue;
					}

                    dumpTableContents(database, tableName, writer);
				}
				writer.println("SET FOREIGN_KEY_CHECKS=1;");
				writer.println("SET AUTOCOMMIT=1;");
				} finally {
					writer.close();
				}
			}

			return toFile;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to dump " + Arrays.toString(databases), e);
		} catch (IOException e) {
			throw new SqlShellException("Failed to dump " + Arrays.toString(databases), e);
		}
	}

	/**
	 * Reads the first column of the first row; Long.MIN_VALUE signals no row, while a SQL NULL
	 * reads as 0 under JDBC getLong.
	 */
	public long selectIntegerValue(String query) {
		try (Statement stmt = connection.createStatement();
			 ResultSet resultSet = stmt.executeQuery(query)) {
			return resultSet.next() ? resultSet.getLong(1) : Long.MIN_VALUE;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	/**
	 * Returns null both for an empty result and for a NULL value.
	 */
	public String selectStringValue(String query) {
		try (Statement stmt = connection.createStatement();
			 ResultSet resultSet = stmt.executeQuery(query)) {
			return resultSet.next() ? resultSet.getString(1) : null;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	public List<String> getResultList(String query) {
		return getResultList(query, false, Long.MAX_VALUE);
	}

	/**
	 * Collects the first column of each row. forceOneColumn rejects results with more than one
	 * column, and rowsLimit is the largest allowed row count: with a limit of 2, the third row
	 * finds 2 entries and throws.
	 */
	public List<String> getResultList(String query, boolean forceOneColumn, long rowsLimit) {
		try (Statement stmt = connection.createStatement();
			 ResultSet resultSet = stmt.executeQuery(query)) {
			ArrayList<String> list = new ArrayList<>();
			if (forceOneColumn && resultSet.getMetaData().getColumnCount() > 1) {
				throw new SqlShellException("Query '" + query + "' result has more than one column.");
			}

			while (resultSet.next()) {
				if (list.size() >= rowsLimit) {
					throw new SqlShellException("Query '" + query + "' result has more than allowed number of rows - "
							+ rowsLimit);
				}

				list.add(resultSet.getString(1));
			}

			return list;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	/**
	 * Builds one ordered map per row, keyed by column label, so a repeated label keeps only its
	 * last value. VARBINARY bytes are decoded with the platform default charset; other values use
	 * toString.
	 */
	public List<Map<String,String>> executeQueryAsStrings(String query) {
		try (Statement stmt = connection.createStatement();
			 ResultSet resultSet = stmt.executeQuery(query)) {

			List<Map<String,String>> table = new LinkedList<>();
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (resultSet.next()) {
				Map<String,String> row = new LinkedHashMap<>(columnCount);
				for (int n = 1; n <= columnCount; n++) {
					Object value = resultSet.getObject(n);
					if ("VARBINARY".equals(metaData.getColumnTypeName(n))) {
						row.put(metaData.getColumnLabel(n), value == null ? null : new String((byte[]) value));
					} else {
						row.put(metaData.getColumnLabel(n), value == null ? null : value.toString());
					}
				}

				table.add(row);
			}

			return table;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	/**
	 * Closes the connection only if it is still open; a SQLException is logged, not propagated.
	 */
	@Override
	public void close() {
		try {
			if (!connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.error(shellDesc + "Failed to close JDBC connection", e);
		}
	}

	/**
	 * The pattern follows SQL LIKE, with % and _ as wildcards, and is bound as a parameter.
	 */
	public Set<String> getSchemaNames(String pattern) {
		try (PreparedStatement stmt = prepareStatement("SHOW DATABASES LIKE ?", pattern);
			 ResultSet resultSet = stmt.executeQuery()) {
			Set<String> schemaNames = new HashSet<>();

			while (resultSet.next()) {
				schemaNames.add(resultSet.getString(1));
			}

			return schemaNames;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to get schema names using '" + pattern + "'", e);
		}
	}

	/**
	 * Works like executeQueryAsStrings, but reads every value with getString and keeps the rows in
	 * an ArrayList.
	 */
	public List<Map<String,String>> getResultAsMap(String query) {
		if (logger.isDebugEnabled()) {
			logger.debug("Executing query: " + query);
		}

		try (Statement stmt = connection.createStatement();
			 ResultSet resultSet = stmt.executeQuery(query)) {
			List<Map<String,String>> list = new ArrayList<>();

			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (resultSet.next()) {
				Map<String,String> row = new LinkedHashMap<>();

				for (int col = 1; col <= columnCount; col++) {
					String columnLabel = metaData.getColumnLabel(col);
					String valueInRow = resultSet.getString(col);
					row.put(columnLabel, valueInRow);
				}

				list.add(row);
			}

			return list;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	/**
	 * Runs one statement on a fresh statement object that is closed afterwards; returns its update
	 * count, or 0 when there is none.
	 */
	public int execute(String stmtSql) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			return execute(stmt, stmtSql);
		} catch (SQLException e) {
			throw new SqlShellException("Failed to execute: " + stmtSql, e);
		} finally {
			silentClose(stmt);
		}
	}

	/**
	 * generates sql statements which insert all the data of the given table (bulk inserts)
	 */
	private void dumpTableContents(String schemaName, String tableName, PrintWriter writer) throws SQLException {
		// Columns are read by name in the order SHOW FULL COLUMNS gives them, and the INSERTs
		// carry no column list, so the values line up with the CREATE statement written just
		// before.
		String fullTableName = "`" + schemaName + "`.`" + tableName + "`";
		List<ColumnDescription> columnDescriptions = describeTable(schemaName, tableName);

		try (Statement stmt = connection.createStatement();
			 ResultSet rs = stmt.executeQuery("SELECT * FROM " + fullTableName)) {
			boolean firstRow = true;
			int bulkInsertRowCount = 0;
			while (rs.next()) {
				// Starts a new INSERT once the counter passes 500. The first statement gets rows 1
				// to 500; the counter restarts at 0 on the row that opens the next batch, so each
				// later statement gets 501 rows.
				if (++bulkInsertRowCount > 500) {
					bulkInsertRowCount = 0;
					writer.println(';');
					firstRow = true;
				}

				if (firstRow) {
					writer.print("INSERT INTO ");
					writer.write(fullTableName);
					writer.println(" VALUES ");
					firstRow = false;
				} else {
					writer.println(',');
				}

				boolean firstColumn = true;
				for (ColumnDescription column : columnDescriptions) {
					if (firstColumn) {
						writer.print("    (");
						firstColumn = false;
					} else {
						writer.print(", ");
					}

					// Columns the description marks as strings are quoted; all others are printed
					// unquoted in their object's string form.
					if (column.isString()) {
						String str;
						try {
							str = rs.getString(column.getField());
						} catch (SQLException e) {
							// The driver cannot read a zero timestamp; its message is recognised
							// and the zero literal written in its place, while any other error
							// propagates.
							String message = e.getMessage();
							if (message != null && DATE_COLUMN_ZERO_VALUE.matcher(message).matches()) {
								str = "0000-00-00 00:00:00";
							} else {
								throw e;
							}
						}

						// NULL becomes the bare word null rather than a quoted string.
						if (rs.wasNull()) {
							writer.print("null");
						} else {
							if (str != null) {
								// Backslashes are escaped and single quotes are doubled so the
								// value stays inside its SQL string literal.
								str = str.replace("\\", "\\\\").replaceAll("'", "''");
							}

							writer.print('\'');
							writer.print(str);
							writer.print('\'');
						}
					} else {
						Object obj = rs.getObject(column.getField());
						if (rs.wasNull()) {
							writer.print("null");
						} else {
							writer.print(obj);
						}
					}
				}

				if (!firstColumn)
					writer.print(")");
			}
			// An empty table writes no INSERT; otherwise the last statement is terminated here.
			if (!firstRow) {
				writer.println(";");
				writer.println();
			}
		}
	}

	/**
	 * returns the names of the views and tables in the given database
	 */
	private Set<String> getTableNames(String database) throws SQLException {
		try (Statement stmt = connection.createStatement();
			 ResultSet rs = stmt.executeQuery("SHOW TABLES FROM `" + database + "`")) {
			Set<String> tableNames = new HashSet<String>();
			while (rs.next()) {
				tableNames.add(rs.getString(1));
			}

			return tableNames;
		}
	}

	/**
	 * Prepares a "create table" statement of the given table, adjusts it (removes the original word "temporary" if
	 * it exists and uses the given full table name) and writes this statement to the given writer
	 * 
	 * @return whether the table is not a view, or if its a view, that this view doesn't contain "DEFINER VIEW"
	 */
	private boolean writeCreateTableSql(String fullTableName, PrintWriter writer) throws SQLException {
		// Rewrites the CREATE line of a table, temporary or not, into a plain CREATE TABLE with
		// the full name; e.g. CREATE TEMPORARY TABLE `t` ( becomes CREATE TABLE `db`.`t` (, so the
		// script recreates temporary tables as permanent ones. A view's text does not match the
		// pattern and is written as returned; column 2 of the SHOW result holds the statement.
		try (Statement stmt = connection.createStatement();
			 ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE " + fullTableName)) {
			rs.next();
			String createTableSql = rs.getString(2);
			createTableSql = createTableSql.replaceFirst("CREATE (TEMPORARY )*TABLE `.*`", "CREATE TABLE "
					+ fullTableName);
			writer.print(createTableSql);
			writer.println(';');
			writer.println();
			return !createTableSql.contains("DEFINER VIEW");
		}
	}

	/**
	 * Builds SELECT * with the optional condition and streams it like any other query.
	 */
	private File remoteDumpToFile(String tableName, File toFile, String condition, Map<String, String> properties) {
		StringBuilder sql = new StringBuilder("select * from ").append(tableName);
		if (condition != null) {
			sql.append(" where ").append(condition);
		}

		return remoteDumpQueryToFile(sql, toFile, properties);
	}

	/**
	 * Expands properties in the query and writes the rows as UTF-8 through dumpQuery. Only
	 * failures to open the file are wrapped here, since dumpQuery raises its own exception for
	 * query and write errors; the writer is closed whatever happens.
	 */
	private File remoteDumpQueryToFile(StringBuilder sql, File toFile, Map<String, String> properties) {
		PropertiesExpander expander = new PropertiesExpander(properties);

		Writer fileWriter = null;

		try {
			fileWriter = new OutputStreamWriter(new FileOutputStream(toFile), "UTF-8");
			dumpQuery(expander.expand(sql.toString()), fileWriter);
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			throw new SqlShellException(shellDesc + "Failed writing to '" + toFile.getPath() + "'", e);
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					logger.warn(shellDesc + "Failed to close " + toFile, e);
				}
			}
		}

		return toFile;
	}

	/**
	 * Writes each row as tab-separated values ending in a newline, with \N for NULL. The writer is
	 * flushed but not closed, so the caller keeps ownership of it.
	 */
	public void dumpQuery(String sql, Writer fileWriter) {
		boolean success = false;

		int rows = 0;
		try (Statement stmt = connection.createStatement();
			 ResultSet results = stmt.executeQuery(sql)) {
			ResultSetMetaData metaData = results.getMetaData();

			// One extra slot lets escape be indexed by JDBC's 1-based column numbers; slot 0 is
			// unused.
			int columnCount = metaData.getColumnCount() + 1;
			boolean[] escape = new boolean[columnCount];
			for (int col = 1; col < columnCount; col++) {
				int colType = metaData.getColumnType(col);
				// Only CHAR, VARCHAR and LONGVARCHAR values are escaped; other types are written
				// as getString returns them.
				escape[col] = colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR;
			}

			Writer out = new BufferedWriter(fileWriter);
			for (; results.next(); rows++) {
				for (int col = 1; col < columnCount; col++) {
					if (col > 1) {
						out.write("\t");
					}

					String val = results.getString(col);

					if (val != null) {
						if (escape[col]) {
							// Puts a backslash before each newline, tab and backslash, so a value
							// that contains a tab stays one field when loaded.
							val = PATTERN_DUMP_SPECIAL_CHARS.matcher(val).replaceAll("\\\\$1");
						}

						out.write(val);
					} else {
						out.write("\\N");
					}
				}

				out.write("\n");
			}
			out.flush();

			success = true;
		} catch (IOException | SQLException e) {
			if (!success) {
				throw new SqlShellException(shellDesc + "Failed dumping '" + sql + "' to file", e);
			}
		} finally {
			// Failures are always logged as warnings; success is logged with the row count only at
			// debug level.
			if (!success || logger.isDebugEnabled()) {
				StringBuilder result = new StringBuilder(shellDesc);

				if (success) {
					result.append("Dumped ").append(rows).append(" rows ");
				} else {
					result.append("Failed to dump ");
				}

				result.append("to file ").append("' from ").append(sql);
				if (success) {
					logger.debug(result.toString());
				} else {
					logger.warn(result.toString());
				}
			}
		}
	}

	/**
	 * Builds the same SELECT as remoteDumpToFile but has the server write the file.
	 */
	private File localDumpToFile(String tableName, File toFile, String condition, Map<String, String> properties) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(tableName);

		if (condition != null) {
			sql.append(" where ").append(condition);
		}

		return localDumpQueryToFile(sql, toFile, properties);
	}

	private File localDumpQueryToFile(StringBuilder sql, File toFile, Map<String, String> properties) {
		// The absolute path goes into the statement with forward slashes, so the server writes at
		// the path of toFile.
		sql.append(" INTO OUTFILE '").append(getNativeFilePath(toFile)).append("'");

		PropertiesExpander expander = new PropertiesExpander(properties);
		String failureMessage = shellDesc + "Failed to dump to '" + toFile.getPath() + "' from " + sql;

		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();

			// INTO OUTFILE will not overwrite an existing file, so the empty temporary file
			// created by the caller is deleted first.
			if (!toFile.delete()) {
				logger.warn("Failed to delete '" + toFile.getAbsolutePath() + "'");
			}

			rs = stmt.executeQuery(expander.expand(sql.toString()));
			// A negative count is only logged as a warning; the file is still returned.
			int rows = stmt.getUpdateCount();
			if (rows < 0) {
				logger.warn(failureMessage);
			} else if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder(shellDesc).append("Dumped ").append(rows).append(" rows ")
						.append("to '").append(toFile.getPath()).append("' from ").append(sql));
			}

			return toFile;
		} catch (SQLException e) {
			throw new SqlShellException(failureMessage, e);
		} finally {
			silentClose(rs);
			silentClose(stmt);
		}
	}

	/**
	 * Returns the update count, or 0 when the statement produced a result set or no count.
	 * Warnings are read and cleared after each statement, so they do not carry over to the next
	 * use of a shared statement.
	 */
	private int execute(Statement stmt, String stmtSql) {
		int updateCount;
		try {
			stmt.execute(stmtSql);
			updateCount = stmt.getUpdateCount();

			// Ignore "unknown table" and "Unknown database" warnings
			SQLWarning warnings = stmt.getWarnings();
			stmt.clearWarnings();
			SQLWarning keptWarnings = null;

			for (SQLWarning curWarn = warnings; curWarn != null; curWarn = curWarn.getNextWarning()) {
				boolean ignoreWarn = false;
				// Dropped warnings are 1051 unknown table, 1008 database that doesn't exist and
				// 1305 missing procedure, the kind that DROP ... IF EXISTS statements raise.
				if (curWarn.getErrorCode() == 1051 && curWarn.getMessage().startsWith("Unknown table")) {
					ignoreWarn = true;
				}

				if (!ignoreWarn && curWarn.getErrorCode() == 1008 && curWarn.getMessage().endsWith("database doesn't exist")) {
					ignoreWarn = true;
				}

				if (!ignoreWarn && curWarn.getErrorCode() == 1305 && curWarn.getMessage().startsWith("PROCEDURE") &&
						curWarn.getMessage().endsWith("does not exist")) {
					ignoreWarn = true;
				}

				if (!ignoreWarn) {
					// setNextWarning appends at the end of a chain, so the kept warnings go into a new one.
					SQLWarning kept = new SQLWarning(curWarn.getMessage(), curWarn.getSQLState(), curWarn.getErrorCode());
					if (keptWarnings == null) {
						keptWarnings = kept;
					} else {
						keptWarnings.setNextWarning(kept);
					}
				}
			}
			warnings = keptWarnings;

			boolean haveWarnings = warnings != null;
			// Any kept warning raises the log level to warn for this statement; otherwise the line
			// is written only at debug level.
			if (logger.isDebugEnabled() || haveWarnings) {
				StringBuilder result = new StringBuilder();
				result.append(shellDesc).append("Executed: ").append(stmtSql);
				if (updateCount > 0)
					result.append(" (").append(updateCount).append(" row(s) affected)");
				appendSqlWarnings(warnings, result);
				if (haveWarnings)
					logger.warn(result.toString());
				else
					logger.debug(result.toString());
			}
		} catch (SQLException e) {
			throw new SqlShellException("Failed to execute: " + stmtSql, e);
		}

		return updateCount > 0 ? updateCount : 0;
	}

	/**
	 * Backslashes become forward slashes, e.g. C:\tmp\x.txt becomes C:/tmp/x.txt, because a
	 * backslash inside the SQL string literal would be read as an escape.
	 */
	private String getNativeFilePath(File file) {
		return PATTERN_FILE_SEPARATOR.matcher(file.getAbsolutePath()).replaceAll("/");
	}

	/**
	 * Reads the next token with the scanner's current delimiter, joins its lines into one, removes
	 * block comments and trims; the result may be empty.
	 */
	private String getNextToken(Scanner scanner) {
		String stmtSql = scanner.next();
		if (SystemUtils.IS_OS_WINDOWS) {
			stmtSql = PATTERN_SQL_JOIN_LINES_WINDOWS.matcher(stmtSql).replaceAll(" ");
		} else {
			stmtSql = PATTERN_SQL_JOIN_LINES_LINUX.matcher(stmtSql).replaceAll(" ");
		}

		stmtSql = PATTERN_SQL_REMOVE_COMMENTS.matcher(stmtSql).replaceAll("");
		stmtSql = stmtSql.trim();
		return stmtSql;
	}

	/**
	 * Ignores null and only logs a close failure, so callers can use it in finally blocks.
	 */
	public void silentClose(Statement stmt) {
		if (stmt == null)
			return;

		try {
			stmt.close();
		} catch (SQLException e) {
			logger.error("Failed to close statement", e);
		}
	}

	public void silentClose(ResultSet rs) {
		if (rs == null)
			return;

		try {
			rs.close();
		} catch (SQLException e) {
			logger.error("Failed to close result-set", e);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * An UnknownHostException anywhere in the cause chain is logged and replaced by a short
	 * invalid-host message without a cause; other failures are wrapped after
	 * handleSybaseLoginFailure.
	 */
	public static Connection getConnection(DataSource dataSource) {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			if (-1 != ExceptionUtils.indexOfThrowable(e, UnknownHostException.class)) {
				logger.error("Failed to get connection from data-source.", e);
				throw new SqlShellException("Failed to get connection from data-source. Invalid host.");
			}
			throw new SqlShellException("Failed to get connection from data-source",
					handleSybaseLoginFailure(e));
		}

	}

	/**
	 * Appends one tab-indented line per warning in the chain, in the form SQLWarning: reason(...)
	 * SQLstate(...) vendor code(...).
	 */
	private void appendSqlWarnings(SQLWarning warnings, StringBuilder result) {
		for (; warnings != null; warnings = warnings.getNextWarning()) {
			result.append("\n\tSQLWarning: reason(").append(warnings.getMessage()).append(") SQLstate(")
					.append(warnings.getSQLState());
			result.append(") vendor code(").append(warnings.getErrorCode()).append(")");
		}
	}

	/**
	 * Expands properties line by line for the trace log only; the stream is a copy, so it is not
	 * closed here.
	 */
	private void logExpandedSqlStream(InputStream utf8Stream, PropertiesExpander expander) {
		Scanner scanner = new Scanner(utf8Stream, "UTF-8");
		StringBuilder sql = new StringBuilder();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			sql.append(expander != null ? expander.expand(line) : line);
			sql.append('\n');
		}
		logger.trace(sql.toString());
	}

	/**
	 * Turns JDBC metadata into column DDL: LONGVARCHAR becomes TEXT, date, time and floating types
	 * keep their bare name, and any other type gets the display size in parentheses, e.g. INT with
	 * size 11 gives 'INT (11)'.
	 */
	private String getColumnType(String typeName, int type, int precision) {
		String result;
		switch (type) {
			case Types.LONGVARCHAR:
				result = "TEXT";
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIME:
			case Types.FLOAT:
			case Types.DOUBLE:
				result = typeName;
				break;
			default:
				result = typeName + " (" + precision + ")";
				break;
		}
		return result;
	}

	/**
	 * For SQLState JZ00L it returns the next chained exception instead of the original, after
	 * chaining to it a new exception whose cause is that same exception; any other state returns
	 * the original.
	 */
	private static SQLException handleSybaseLoginFailure(SQLException originalException) {
		if (null != originalException && "JZ00L".equals(originalException.getSQLState())) {
			SQLException reason = originalException.getNextException();
			reason.setNextException(new SQLException(reason));
			return reason;
		} else {
			return originalException;
		}
	}

	/**
	 * Describes the table by running SELECT * FROM it, then builds the key column list from that
	 * description.
	 */
	public String createKeyColumnsLimitLength(String tableName, Set<String> indexColumns, boolean isMyIsam){
		List<ColumnDescription> columnDescriptions = describeQuery("SELECT * FROM " + tableName);
		return createKeyColumnsLimitLength(indexColumns, columnDescriptions, isMyIsam);
	}

	/**
	 * The length of a key cannot exceed the maximum. If it does, the columns should be limited to prevent failure
	 * @param indexColumns is the names of the columns to be indexed
	 * @param columnDescriptions is a description of the fields that will be inserted from the query
	 * @param isMyIsam is a boolean that describes if the database is of type MyIsam (true) or InnoDb (false)
	 * @return String indexing the columns.
	 */
	private String createKeyColumnsLimitLength(Set<String> indexColumns, List<ColumnDescription> columnDescriptions, boolean isMyIsam) {
		// keysLength sums the precision of every indexed column that has one, but only VARCHAR
		// columns are kept for shortening. When three bytes per character exceed the limit, each
		// VARCHAR part loses the same fraction. With MyISAM the budget is 1000 / 3 = 333
		// characters, so two VARCHAR(255) columns total 510 and reduceFactor is (510 - 333) / 510,
		// about 0.347. Each column then gets 255 - ceil(88.5) = 166, giving `a`(166),`b`(166).
		int keysLength = 0;
		int varCharKeysLength = 0;
		Map<String, Integer> indexColumnsDescription = new HashMap<>();
		for (ColumnDescription columnDescription : columnDescriptions) {
			if (indexColumns.contains(columnDescription.getField())) {
				Integer precision = columnDescription.getPrecision();
				if (precision != null) {
					keysLength += precision;
					if (columnDescription.getType().startsWith("VARCHAR")) {
						varCharKeysLength += precision;
						indexColumnsDescription.put(columnDescription.getField(), precision);
					}
				}
			}
		}

		int maxKeyLengthInBytes = isMyIsam ? MYISAM_MAX_KEY_LENGTH_IN_BYTES : INNODB_MAX_KEY_LENGTH_IN_BYTES;
		StringBuilder statement = new StringBuilder();
		if (keysLength * 3 > maxKeyLengthInBytes) {
			float reduceFactor = ((float) keysLength - (maxKeyLengthInBytes / 3)) / varCharKeysLength;
			for (Iterator<String> iterator = indexColumns.iterator(); iterator.hasNext();) {
				String indexColumn = iterator.next();
				if(indexColumnsDescription.containsKey(indexColumn)){
					int columnLength = indexColumnsDescription.get(indexColumn);
					statement.append("`").append(indexColumn).append("`").append("(");
					statement.append((int) (columnLength - (Math.ceil(columnLength * reduceFactor))));
					statement.append(")");
				} else {
					statement.append("`").append(indexColumn).append("`");
				}
				if (iterator.hasNext()) {
					statement.append(",");
				}
			}
		}else{
			statement.append(COLLECTION_PRINTER.toString(indexColumns));
		}



		return statement.toString();
	}

	/**
	 * selectCount yields Long.MIN_VALUE when no row comes back, which also gives false;
	 * isTableExists below works the same way.
	 */
	public boolean isSchemaExists(String schemaName){
		return selectCount("SELECT COUNT(*) FROM information_schema.schemata WHERE schema_name = ?", schemaName) > 0;
	}

	public boolean isTableExists(String schemeName, String tableName){
		return selectCount("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", schemeName, tableName) > 0;
	}

	/**
	 * Binds every parameter as a string, in order, from index 1. If binding fails, the statement
	 * is closed before the exception propagates, since the caller never receives it.
	 */
	private PreparedStatement prepareStatement(String sql, String... params) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
		return stmt;
	}

	/**
	 * Reads the first column of the first row of a parameterized query; Long.MIN_VALUE means no
	 * row.
	 */
	private long selectCount(String query, String... params) {
		try (PreparedStatement stmt = prepareStatement(query, params);
			 ResultSet resultSet = stmt.executeQuery()) {
			return resultSet.next() ? resultSet.getLong(1) : Long.MIN_VALUE;
		} catch (SQLException e) {
			throw new SqlShellException("Failed to run query '" + query + "'", e);
		}
	}

	/**
	 * This function extracts the precision of columns with command type varchar
	 * @param typeString is the full string that describes the type and length of the varchar field. example : varchar(255)
	 * @return the extracted precision from the argument string. FYI: if the argument string isn't a varchar the function will return null to prevent exceptions
	 */
	private static Integer getPrecisionFromTypeString(String typeString) {
		// For example, varchar(64) gives 64; int(11) has another prefix and 'int(10) unsigned'
		// does not end with ')', so both give null.
		if(typeString.endsWith(")") && typeString.substring(0,typeString.indexOf('(')).equalsIgnoreCase("varchar")) {
			int indexOfStart = typeString.indexOf('(');
			return Integer.valueOf(typeString.substring(indexOfStart + 1, typeString.length() - 1));
		}
		return null;
	}

	/**
	 * Logs the Status column of the first row at info level; nothing is logged for an empty
	 * result.
	 */
	public void issueShowInnodbStatus(){
		List<Map<String, String>> data = executeQueryAsStrings("SHOW ENGINE INNODB STATUS");
		if(data != null && !data.isEmpty()) {
			Map<String, String> row = data.get(0);
			logger.info("SHOW ENGINE INNODB STATUS output: \n" + row.get("Status"));
		}
	}
}
