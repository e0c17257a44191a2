/*
 * Contract for operations applied to a single entity.
 */
package com.soltevo.wfa.common.entity.visitor;

import com.soltevo.wfa.common.entity.BaseEntity;

public interface BaseEntityVisitor {
    public void visit(BaseEntity baseEntity);
}
