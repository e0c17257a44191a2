package com.soltevo.wfa.common.clone;

import java.util.Stack;

/**
 * During the process of the deep clone, for each item encountered (either a leaf or a branch), the resolver will be
 * invoked to determine how to handle the encountered item.
 * 
 * This interface supports 2 behaviors:
 * <li>Return the exact reference (shouldCopyObjectReference).
 * <li>Return a clone of an object, or a value of a primitive type.
 * 
 */
public interface PropertyResolver {
    /**
     * Invoked for every branch encountered.
     * 
     * @param sourceObject
     *            a branch that we need to determine how to clone.
     * @param path
     *            the current path to the sourceObject (e.g., [device, data-port, vif-list, 0, switch-reference, ...])
     * @return true to copy just the reference to the object
     */
    public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path);

    /**
     * Invoked for every leaf encountered.
     * 
     * @param sourceObject
     *            the leaf reference
     * @param path
     *            the current path to the sourceObject (e.g., [device, contact-information, namespace, 0, virtual-port,
     *            ...])
     * @return for immutable objects, we can return exactly just what's passed in to minimize memory consumption.
     */
    public Object getImmutableValue(Object sourceObject, Stack<String> path);
}
