/*
 * Returns the DisplayName annotation value, or the simple class name when the annotation is
 * absent.
 */
package com.soltevo.wfa.common.entity;

public class DisplayNameHelper {

    public static String getDisplayName(Class<? extends BaseEntity> baseEntity) {
        DisplayName displayName = baseEntity.getAnnotation(DisplayName.class);
        return displayName == null ? baseEntity.getSimpleName() : displayName.value();
    }

}
