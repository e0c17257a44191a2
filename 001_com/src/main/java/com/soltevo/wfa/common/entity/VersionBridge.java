/*
 * Hibernate Search bridge that stores a Version as "x.y.z" and parses it back through the Version
 * constructor.
 */
package com.soltevo.wfa.common.entity;

import org.hibernate.search.bridge.TwoWayStringBridge;

public class VersionBridge implements TwoWayStringBridge {

    @Override
    public String objectToString(Object object) {

        if (object instanceof Version) {
            Version version = (Version) object;
            return version.getVersionString();
        }
        // Non-Version objects fall back to their own toString.
        return object.toString();
    }

    @Override
    public Object stringToObject(String stringValue) {
        // Rejects any string outside the x.y.z format with ValidationException.
        return new Version(stringValue);
    }
}
