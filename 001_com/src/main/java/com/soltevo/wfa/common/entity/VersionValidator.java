package com.soltevo.wfa.common.entity;

import com.soltevo.wfa.common.validation.ValidationException;

/**
 * Makes sure that the version of entity being saved is greater than or equal to the version of existing entity from database.
 */
public class VersionValidator<T extends BaseEntity> implements BaseEntityValidator {

    private T entityInDb;

    /**
     * Receives the entity from database
     * @param TFromDb
     */
    public VersionValidator(T TFromDb) {
        entityInDb = TFromDb;
    }

    @Override
    public void validate(final BaseEntity baseEntity) {
        Version version = baseEntity.getVersionObject();
        // A missing stored entity means any version passes. Equal versions also pass; only a
        // version lower than the stored one is rejected.
        if(entityInDb != null) {
            Version oldVersion = new Version(entityInDb.getVersion());
            if(version.compareTo(oldVersion) < 0) {
                throw new ValidationException("Specified version '" + version.getVersionString() + "' cannot be lesser than the current version '" +
                        oldVersion.getVersionString() + "'.");
            }
        }
    }
}
