/*
 * Tracks which columns of one table must be scrubbed and where those columns sit in the rows being
 * processed. Each column starts with a configured default position. updateColumnPosition is fed
 * header column names and replaces a default with the real position. needScrubbing and the
 * row-condition lookups prefer a found position over the default. An optional row condition per
 * column limits scrubbing to rows whose condition column holds one of the listed values, which
 * checkColumnValue checks. Names and values are compared byte by byte against the UTF-8 encoding
 * of the configured strings.
 */
package com.soltevo.wfa.asup.scrubber;

import com.soltevo.wfa.common.WfaException;

import java.io.UnsupportedEncodingException;

public final class TableInfo {
	private String tableName;
	private ScrubColumn[] columnsToScrub;
	private int columnsUpdated; //stops further position updates once every column has been found
	/**
	 * Number of positions that can be found: one per column, plus one more per column when a
	 * row-condition array was given. For example, three columns with rows gives 6, and three
	 * without gives 3.
	 */
	private int maxColumnsToUpdate;

	/** Constructor for TableInfo
	 */
	protected TableInfo(String tableName, String[] columnsToScrub, int[] defaultPositions, ScrubRow[] specificRowsToScrub) {
		
		this.tableName = tableName;
		// The three constructor arrays are read in parallel by index, so defaultPositions and a
		// non-null specificRowsToScrub need at least as many entries as columnsToScrub, or an
		// ArrayIndexOutOfBoundsException is thrown.
		this.columnsToScrub = new ScrubColumn[columnsToScrub.length];
		maxColumnsToUpdate = 0;
		int i = 0;
		
		for(String column: columnsToScrub) {
			this.columnsToScrub[i] = new ScrubColumn(column, defaultPositions[i], 
					specificRowsToScrub != null ? specificRowsToScrub[i] : null);
			i++;
			maxColumnsToUpdate++;
			if( specificRowsToScrub != null ){
				maxColumnsToUpdate++;
			}
			
		}
		columnsUpdated = 0;
	}
	
	protected String getTableName(){
		return tableName;
	}
			
			/** method for updating the column position while scrubbing
			 */
			protected void updateColumnPosition(byte[] currentColumnName, int currentColumnIndex, int currentColumnPosition){
				
				// columnsUpdated only grows, so once it reaches the limit every later call returns
				// here without encoding any names.
				if(columnsUpdated >= maxColumnsToUpdate){
					return; //nothing to do here now
				}
				byte[] actualColumnName; //byte containing current column to be scrubbed
				// Each header column is given to at most one target: the first ScrubColumn whose
				// own name or condition-column name matches wins, and the loop stops there.
				for(ScrubColumn sc : columnsToScrub){
					// to handle utf-8 characters conversion is needed. and it will be saved here.
					try {
						actualColumnName = sc.getColumnName().getBytes("utf8");
					}
					catch (UnsupportedEncodingException e) {
						throw new WfaException("Unexpected error while updating column position in scrubber. Cannot Scrub", e);
					}
					/* Match the current column name against the column to scrub first,
					 * then against the column of its specific row condition.
					 */
					if(isColumnNameMatched(actualColumnName, currentColumnName, currentColumnIndex)){
						sc.setColumnPosition(currentColumnPosition);
						columnsUpdated++;
						break;
					}
					else{
						ScrubRow specificRow = sc.getSpecificRow();
						if(specificRow != null){
							try {
								actualColumnName = specificRow.getColumnName().getBytes("utf8");
							}
							catch (UnsupportedEncodingException e) {
								throw new WfaException("Unexpected error while updating column position in scrubber." +
										" Cannot Scrub", e);
							}
							if(isColumnNameMatched(actualColumnName, currentColumnName, currentColumnIndex)){
								specificRow.setActualColumnPosition(currentColumnPosition);
								columnsUpdated++;
								break;
							}
						}
					}
				}
			}
			
			/** Method for checking whether the column at the given position has to be scrubbed.
			 *  Uses the position found in the header if known, else the default position.
			 */
			protected boolean needScrubbing(int columnPosition){
				for(ScrubColumn sc : columnsToScrub){
					// A position of -1, as set in ScrubColumn's constructor, means the header has
					// not supplied one yet, so the default position is compared instead.
					if(sc.getColumnPosition() >= 0){
						if(sc.getColumnPosition() == columnPosition){
							return true;
						}
					}
					else{
						if(sc.getDefaultPosition() == columnPosition){
							return true;
						}
					}
				}
				return false;
			}
			
			@Override
			public String toString() {
				return "TABLE INFO: " + tableName + "::" + columnsUpdated + columnsToScrub[0].toString();
			}
			
			/**
			 * Returns true only when the column at columnPosition carries a row condition and the
			 * current value equals one of its listed values, using the same
			 * prefix-and-trailing-delimiter rule as header names; a column without a condition
			 * gives false.
			 */
			public boolean checkColumnValue(byte[] currentColumnValue, int currentColumnValueIndex, int columnPosition) {
				boolean matched = false;
				ScrubRow specificRow = getRowForGivenColumnPosition(columnPosition);
				if(specificRow != null){
					for(String val : specificRow.getMatchedRowValues()){
						byte[] columnValue; //byte containing column value to be matched in the current row being scrubbed
						try {
							columnValue = val.getBytes("utf8");
						}
						catch (UnsupportedEncodingException e) {
							throw new WfaException("Unexpected error while matching column values in scrubber." +
									" Cannot Scrub", e);
						}
						if(isColumnNameMatched(columnValue, currentColumnValue, currentColumnValueIndex)){
							matched = true;
							break;
						}
					}
				}
				
				return matched;
			}
			
			public boolean isSpecificRowConditionOn(int columnPosition){
				ScrubRow specificRow = getRowForGivenColumnPosition(columnPosition);
				if(specificRow == null){
					return false;
				}
				return true;
			}
			
			/**
			 * True when a row-condition array was passed to the constructor and there is at least
			 * one column, because only then does maxColumnsToUpdate differ from the column count.
			 */
			public boolean isSpecificRowConditionOn(){
				if(columnsToScrub.length != maxColumnsToUpdate){
					return true;
				}
				return false;
			}
			
			/*
			 * Method for checking whether the column conditions matched or not
			 */
			private boolean isColumnNameMatched(byte[] columnName, byte[] currentColumnName, int currentColumnIndex){
				// Treats the first currentColumnIndex bytes of currentColumnName as the candidate:
				// every byte of columnName must match in order within that range, and any leftover
				// bytes must be space delimiters. Expected "id" matches "id  " with index 4, fails
				// on 'x' against "idx" with index 3, and fails against "i" with index 1 because
				// the second expected byte lies past the index.
				boolean found = true;
				int i = 0;
				for(byte b : columnName){
					if(i < currentColumnIndex && b == currentColumnName[i]){
						i++;
						continue;
					}
					found = false;
					break;
				}
				
				while(i < currentColumnIndex){
					if(!ScrubStage.isSpaceDelimiter(currentColumnName[i++])){
						found = false;
					}
				}
				return found;
			}
			
			private ScrubRow getRowForGivenColumnPosition(int columnPosition){
				ScrubRow specificRow = null;
				for(ScrubColumn sc : columnsToScrub){
					ScrubRow sr = sc.getSpecificRow();
					if(sr == null){
						continue;
					}
					// Uses the same precedence as needScrubbing, the position found in the header
					// if set and otherwise the configured default; returns the first matching row
					// condition, or null.
					if(sr.getActualColumnPosition() >= 0 && sr.getActualColumnPosition() == columnPosition || 
							sr.getActualColumnPosition() < 0 && sr.getDefaultColumnPosition() == columnPosition){

						specificRow = sr;
						break;
					}
				}
				return specificRow;
			}
			
			
			protected static final class ScrubColumn {
				private String columnName;
				private int columnPosition;
				private int defaultPosition;
				private ScrubRow specificRow;

				public ScrubColumn(String columnName, int defaultPosition, ScrubRow row){
					this.columnName = columnName;
					// -1 marks the position as not yet found in the header.
					this.columnPosition = -1;
					this.defaultPosition = defaultPosition;
					this.specificRow = row;
				}
				
				public ScrubRow getSpecificRow() {
					return specificRow;
				}
				
				public void setColumnPosition(int columnPosition){
					this.columnPosition = columnPosition;
				}

				public String getColumnName() {
					return columnName;
				}

				public int getColumnPosition() {
					return columnPosition;
				}

				public int getDefaultPosition() {
					return defaultPosition;
				}
				
				@Override
				public String toString() {
					return "SCRUB COLUMN :" + columnName + "::" + columnPosition + "::"+ defaultPosition;
				}
			}


		}
