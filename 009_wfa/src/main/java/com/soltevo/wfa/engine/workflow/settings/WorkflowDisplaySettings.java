/*
 * Stores one user's display settings for one workflow as a JPA entity; the unique constraint on
 * workflowId and userId allows at most one row per pair, which the named query looks up. The
 * settings exist twice: as a transient map of column settings keyed by string, and as a byte array
 * persisted as a LOB. Nothing in this class converts between the two. The map is kept in the
 * database only through whatever a caller writes into the byte array, and after a load it stays
 * empty until a caller rebuilds it. Equality and hash use the workflow, the user and the map, but
 * not id or the bytes.
 */
package com.soltevo.wfa.engine.workflow.settings;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Entity class maps workflow preview settings.
 */
@NamedQueries({
        // Takes the parameters userId and workflowId; because of the unique constraint it yields
        // at most one result.
        @NamedQuery(name = WorkflowDisplaySettings.GET_DISPLAY_SETTINGS_BY_USER_AND_WF_ID,
                query = "SELECT wds FROM WorkflowDisplaySettings AS wds" +
                        " WHERE wds.userId = :userId AND wds.workflowId = :workflowId")
})
@Entity
@Table(catalog = "wfa", name = "workflow_display_setting", uniqueConstraints = {@UniqueConstraint(columnNames = {"workflowId", "userId"})})
public class WorkflowDisplaySettings {
    public static final String GET_DISPLAY_SETTINGS_BY_USER_AND_WF_ID = "GET_DISPLAY_SETTINGS_BY_USER_AND_WF_ID";

    @Id
    @GeneratedValue
    private int id;
    private Integer workflowId;
    private int userId;

    // Not stored, so after loading it holds the empty map from the initializer, not saved data.
    @Transient
    private Map<String, ColumnDisplaySettings> previewDisplaySettings = new HashMap<String, ColumnDisplaySettings>();
    // Starts as an empty array rather than null, so a new entity persists empty bytes when no
    // settings were serialized.
    @Lob
    private byte[] serializablePreviewDisplaySettings = new byte[]{};

    public WorkflowDisplaySettings() {
    }

    public WorkflowDisplaySettings(Integer workflowId, int userId) {
        this.workflowId = workflowId;
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // Unboxes the Integer field, so it throws NullPointerException while workflowId is still null,
    // as after the no-arg constructor.
    public int getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(int workflowId) {
        this.workflowId = workflowId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Map<String, ColumnDisplaySettings> getPreviewDisplaySettings() {
        return previewDisplaySettings;
    }

    public void setPreviewDisplaySettings(Map<String, ColumnDisplaySettings> previewDisplaySettings) {
        this.previewDisplaySettings = previewDisplaySettings;
    }

    public byte[] getSerializablePreviewDisplaySettings() {
        return serializablePreviewDisplaySettings;
    }

    public void setSerializablePreviewDisplaySettings(byte[] serializablePreviewDisplaySettings) {
        this.serializablePreviewDisplaySettings = serializablePreviewDisplaySettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkflowDisplaySettings that = (WorkflowDisplaySettings) o;

        // id is not compared, so a saved and an unsaved instance with the same content are equal.
        if (userId != that.userId) return false;
        // Throws NullPointerException when this instance's workflowId is null.
        if (!workflowId.equals(that.workflowId)) return false;
        if (previewDisplaySettings != null ? !previewDisplaySettings.equals(that.previewDisplaySettings) : that.previewDisplaySettings != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Unboxing workflowId here throws NullPointerException when it is null; the fields used
        // match those in equals.
        int result = workflowId;
        result = 31 * result + userId;
        result = 31 * result + (previewDisplaySettings != null ? previewDisplaySettings.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WorkflowDisplaySettings{" +
                "id=" + id +
                ", workflowId=" + workflowId +
                ", userId=" + userId +
                ", previewDisplaySettings=" + previewDisplaySettings +
                '}';
    }
}
