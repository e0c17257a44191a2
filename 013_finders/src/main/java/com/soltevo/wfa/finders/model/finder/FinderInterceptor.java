package com.soltevo.wfa.finders.model.finder;

import org.hibernate.search.indexes.interceptor.EntityIndexingInterceptor;
import org.hibernate.search.indexes.interceptor.IndexingOverride;

public class FinderInterceptor implements EntityIndexingInterceptor<Finder> {
    @Override
    public IndexingOverride onAdd(Finder entity) {
        if (entity.isPrivateFinder()) {
            return IndexingOverride.SKIP;
        }
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onUpdate(Finder entity) {
        if (entity.isPrivateFinder()) {
            // a private Finder must not stay in the index
            return IndexingOverride.REMOVE;
        }
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onDelete(Finder entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onCollectionUpdate(Finder entity) {
        if (entity.isPrivateFinder()) {
            // a private Finder must not stay in the index
            return IndexingOverride.REMOVE;
        }
        // This IndexingOverride should only be returned if a Finder is public
        return IndexingOverride.APPLY_DEFAULT;

    }
}
