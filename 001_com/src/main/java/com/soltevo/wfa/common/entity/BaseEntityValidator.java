/*
 * Single-method contract for checking an entity of type T.
 */
package com.soltevo.wfa.common.entity;

public interface BaseEntityValidator<T extends BaseEntity> {

    public void validate(T t);

}
