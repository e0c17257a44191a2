/*
 * Holds one preview column's visibility, width and position as a plain serializable value with no
 * persistence or XML mapping of its own; equality and hashing cover all three fields.
 */
package com.soltevo.wfa.engine.workflow.settings;

import java.io.Serializable;

/**
 * How one column of the execution preview is shown to a user; stored serialized within
 * WorkflowDisplaySettings.
 */
public class ColumnDisplaySettings implements Serializable {

    /**
     * Kept fixed so serialized settings still load after compatible field changes, such as an
     * added field, which then reads as its default value.
     */
    private static final long serialVersionUID = 1L;

    private boolean visible;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnDisplaySettings that = (ColumnDisplaySettings) o;
        return visible == that.visible && width == that.width && columnIndex == that.columnIndex;
    }

    @Override
    public int hashCode() {
        // Example: visible, width 100 and index 2 give 31*(31*1 + 100) + 2 = 4063.
        return 31 * (31 * (visible ? 1 : 0) + width) + columnIndex;
    }
}
