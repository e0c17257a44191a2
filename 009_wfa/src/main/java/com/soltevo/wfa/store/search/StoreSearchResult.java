package com.soltevo.wfa.store.search;

import com.soltevo.wfa.common.entity.SearchResult;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pack or a pack's entity found by the store search. An entity result also names its pack; a
 * pack result leaves packId and packName null. GraniteDS' AMF carries the properties that have a
 * getter and a setter.
 */
@Setter
@NoArgsConstructor
public class StoreSearchResult extends SearchResult {

    private static final long serialVersionUID = 1L;

    private String packId;
    private String packName;

    public StoreSearchResult(String id, String name, String type, String version, String packId, String packName) {
        super(id, name, type, null, version);
        this.packId = packId;
        this.packName = packName;
    }

    public String getPackId() {
        return packId;
    }

    public String getPackName() {
        return packName;
    }
}
