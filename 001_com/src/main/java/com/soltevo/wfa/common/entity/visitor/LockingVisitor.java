/*
 * Stamps a certification and lock owner onto visited entities whose certification is NONE;
 * entities that already carry a certification keep both their certification and their lockedBy
 * value.
 */
package com.soltevo.wfa.common.entity.visitor;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;

public class LockingVisitor implements BaseEntityVisitor {

    private Certification certification;
    private String lockedBy;

    public LockingVisitor(final Certification certification, final String lockedBy) {
        this.certification = certification;
        this.lockedBy = lockedBy;
    }

    @Override
    public void visit(final BaseEntity baseEntity) {
        if(baseEntity.getCertification() == Certification.NONE) {
            baseEntity.setCertification(certification);
            baseEntity.setLockedBy(lockedBy);
        }
    }
}
