/*
 * Records, by UUID alone, which dictionary entries are disabled; the named query finds the record
 * for a DictionaryEntry by joining on equal uuid values and binding that entry's numeric id.
 */
package com.soltevo.wfa.finders.model.dictionary;

import com.soltevo.wfa.common.entity.DisplayName;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(catalog = "wfa")
@DisplayName(value = "Disabled Dictionary Entry")
@NamedQueries(
        @NamedQuery(name = DisabledDictionaryEntry.QUERY_GET_DISABLED_DICTIONARY_ENTRY, query = "SELECT dde FROM  "
                + " DisabledDictionaryEntry dde, DictionaryEntry de WHERE  dde.uuid=de.uuid AND de.id=:id")
)
public class DisabledDictionaryEntry {
    public static final String QUERY_GET_DISABLED_DICTIONARY_ENTRY = "QUERY_GET_DISABLED_DICTIONARY_ENTRY";

    /**
     * Primary key with no generated value, so the caller sets it before saving.
     */
    @Id
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
