/*
 * Bean holding a column's visibility, width and position, with a no-argument constructor, a full
 * constructor, and a getter and setter for each field.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * How one column of the workflow preview is shown.
 */
public class ColumnDisplaySettings {
	private boolean visible;
	/**
	 * No range checks: any int, including zero or a negative value, is stored as given.
	 */
	private int width;
	private int columnIndex;

	public ColumnDisplaySettings() {
	}

	public ColumnDisplaySettings(boolean visible, int width, int columnIndex) {
		this.visible = visible;
		this.width = width;
		this.columnIndex = columnIndex;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

}
