package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.entity.BaseEntity;

import java.util.Set;

import javax.ejb.Local;

/**
 * Checks the import set as a whole, so a conflict between any of its entities rejects the entire
 * import with an exception.
 */
@Local
public interface ModularWorkflowImportChecker {

    /**
     * Throw an exception and stop the import if both of the following are being imported:
     * - A workflow containing custom blocks or more than one workflow block
     * - A corresponding modular workflow and modular workflow scheme containing static connections of the above custom
     * block or more than one workflow block
     *
     * @param toImport
     *            - set of entities being imported
     * @throws IllegalArgumentException
     *             - if both above conditions are met
     */
    public void checkModularWorkflowIncompatibilities(Set<BaseEntity> toImport);

}
