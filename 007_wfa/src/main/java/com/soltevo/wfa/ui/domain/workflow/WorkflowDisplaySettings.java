package com.soltevo.wfa.ui.domain.workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * The preview column settings of a workflow, keyed by column name. The map starts empty, never null.
 */
public class WorkflowDisplaySettings {
	private int id;
	private Map<String, ColumnDisplaySettings> previewColumnsToDisplaySettings = new HashMap<String, ColumnDisplaySettings>();

	public WorkflowDisplaySettings() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Map<String, ColumnDisplaySettings> getPreviewColumnsToDisplaySettings() {
		return previewColumnsToDisplaySettings;
	}

	public void setPreviewColumnsToDisplaySettings(Map<String, ColumnDisplaySettings> previewColumnsToDisplaySettings) {
		this.previewColumnsToDisplaySettings = previewColumnsToDisplaySettings;
	}

}
