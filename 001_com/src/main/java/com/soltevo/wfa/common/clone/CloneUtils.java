/*
 * Deep-copies an object graph. Strings, numbers, booleans, characters, enums and null are leaves,
 * which go to a PropertyResolver; everything else is a branch that is copied. recursiveDeepClone
 * routes each value by kind: collections are rebuilt element by element, and plain objects are
 * rebuilt bean property by bean property through commons-beanutils. A shared identity map from
 * source object to clone and a path stack travel through every recursive call. The identity map
 * lets a plain object that appears twice, or that refers back to itself, map to a single clone.
 * The path stack gives the resolver the property and index route to the current item, for example
 * [addresses, 1, city].
 */
package com.soltevo.wfa.common.clone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.map.IdentityMap;

/**
 * A utility class for cloning objects.
 */
public class CloneUtils {

    /**
     * Clones an object.
     * 
     * Immutable objects (e.g., Strings, Numbers, and Enums) are not cloned. Mutable objects (e.g., Sets, Lists,
     * Maps and Objects) are deep cloned. Arrays are not supported.
     * 
     * The decision of which objects to clone and which objects to leave as is (e.g., leave the same reference), should
     * be decided by the resolver.
     * 
     * @param sourceObject
     *            the object to clone. You can pass null if you wish.
     * @return a clone of the original object.
     */
    public static <T> T deepClone(T sourceObject) {
        // With the default resolver, leaves come back as the same reference and no branch is ever
        // shared, so every reachable plain object and collection gets a new instance.
        return recursiveDeepClone(sourceObject, new IdentityMap(), new Stack<String>(), new PropertyResolver() {
            @Override
            public Object getImmutableValue(Object sourceObject, Stack<String> path) {
                return sourceObject;
            }

            @Override
            public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path) {
                return false;
            }
        });
    }

    /**
     * The caller's resolver decides, per path, which leaves to replace and which branches to keep
     * by reference.
     */
    public static <T> T deepClone(T sourceObject, PropertyResolver propertyResolver) {
        return recursiveDeepClone(sourceObject, new IdentityMap(), new Stack<String>(), propertyResolver);
    }

    private static <T> T recursiveDeepClone(T sourceObject,
                                            IdentityMap clonedObjectsBySourceObject,
                                            Stack<String> path,
                                            PropertyResolver propertyResolver
    ) {
        if (sourceObject == null) {
            // Null is handed to the resolver rather than returned directly, so a resolver can
            // substitute a value for an absent property.
            return (T) propertyResolver.getImmutableValue(sourceObject, path);
        }
        Class sourceObjectClass = sourceObject.getClass();

        // A source already seen returns its earlier clone (or its own reference), which keeps
        // shared references shared and ends cycles through plain objects.
        if (clonedObjectsBySourceObject.containsKey(sourceObject)) {
            return (T) clonedObjectsBySourceObject.get(sourceObject);
        }

        if (isSimpleType(sourceObject)) {
            return (T) propertyResolver.getImmutableValue(sourceObject, path);
        }

        // Cloning Sets, Lists and Maps.
        if (Set.class.isAssignableFrom(sourceObjectClass)) {
            // Collection checks come before the resolver's reference check, so sets, lists and
            // maps are always rebuilt and never kept by reference.
            return (T) cloneSet((Set) sourceObject, clonedObjectsBySourceObject, path, propertyResolver);
        }
        if (List.class.isAssignableFrom(sourceObjectClass)) {
            // Every List becomes an ArrayList, whatever its source implementation.
            return (T) cloneList((List) sourceObject, clonedObjectsBySourceObject, path, propertyResolver);
        }
        if (Map.class.isAssignableFrom(sourceObjectClass)) {
            return (T) cloneMap((Map) sourceObject, clonedObjectsBySourceObject, path, propertyResolver);
        }

        // Arrays are not supported
        if (sourceObjectClass.isArray()) {
            // Arrays stop the whole clone with a CloneException, including an array nested deep
            // inside a property.
            throw new CloneException("Arrays are not supported (yet)");
        }

        // Determine if we should copy a reference or clone this object and iterate on it properties.
        if (propertyResolver.shouldCopyObjectReference(sourceObject, path)) {
            // The pair is recorded so that later encounters of the same object also reuse the
            // reference without asking the resolver again.
            clonedObjectsBySourceObject.put(sourceObject, sourceObject);
            return sourceObject;
        }

        // At this point we're cloning a custom Object. Iterating on every property and cloning recursively.
        T clonedObject = newInstance(sourceObject);

        // The clone is registered before its properties are visited. A property that points back
        // to this object then resolves to this clone rather than recursing forever.
        clonedObjectsBySourceObject.put(sourceObject, clonedObject);

        Map<String, Object> sourceProperties = describe(sourceObject);
        for (Map.Entry<String, Object> entry : sourceProperties.entrySet()) {
            // The property name is pushed for the nested call and popped afterwards, so the stack
            // always holds the route from the root to the value being cloned.
            path.push(entry.getKey());

            Object clonedPropertyValue = recursiveDeepClone(entry.getValue(),
                                                            clonedObjectsBySourceObject,
                                                            path,
                                                            propertyResolver);
            setProperty(clonedObject, entry.getKey(), clonedPropertyValue);

            path.pop();
        }

        return clonedObject;
    }

    private static List cloneList(List sourceObject,
                                  IdentityMap clonedObjectsBySourceObject,
                                  Stack<String> path,
                                  PropertyResolver propertyResolver) {
        List clonedList = new ArrayList(sourceObject.size());

        int i = 0;
        for (Object item : sourceObject) {
            // The element's position becomes the path segment, for example "0", "1", ...
            path.push(String.valueOf(i));
            clonedList.add(recursiveDeepClone(item, clonedObjectsBySourceObject, path, propertyResolver));
            path.pop();
            i++;
        }

        return clonedList;
    }

    private static Set cloneSet(Set sourceObject,
                                IdentityMap clonedObjectsBySourceObject,
                                Stack<String> path,
                                PropertyResolver propertyResolver) {
        Set clonedSet;
        if (sourceObject instanceof SortedSet) {
            SortedSet sortedSet = (SortedSet) sourceObject;
            // A sorted set keeps its comparator, so the clone orders its elements the same way.
            // Any other set becomes a HashSet and loses its iteration order.
            clonedSet = new TreeSet(sortedSet.comparator());
        } else {
            clonedSet = new HashSet(sourceObject.size());
        }

        int i = 0;
        for (Object item : sourceObject) {
            // A set has no index, so the segment is the element's position in this iteration.
            path.push(String.valueOf(i));
            clonedSet.add(recursiveDeepClone(item, clonedObjectsBySourceObject, path, propertyResolver));
            path.pop();
            i++;
        }

        return clonedSet;
    }

    private static Map cloneMap(Map sourceObject,
                                IdentityMap clonedObjectsBySourceObject,
                                Stack<String> path,
                                PropertyResolver propertyResolver) {
        // Every map becomes a HashMap, so sorted or insertion ordering is not carried over.
        Map clonedMap = new HashMap(sourceObject.size());

        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) sourceObject).entrySet()) {
            Object key = entry.getKey();
            // The key and its value are both cloned under the key's text, and a null key appears
            // as "null".
            path.push(key != null ? key.toString() : "null");
            // Here simple keys and values are copied directly and skip the resolver's
            // getImmutableValue, unlike leaves reached through lists, sets or properties.
            clonedMap.put(
                isSimpleType(entry.getKey()) ? entry.getKey() : recursiveDeepClone(entry.getKey(),
                                                                                   clonedObjectsBySourceObject,
                                                                                   path,
                                                                                   propertyResolver),
                isSimpleType(entry.getValue()) ? entry.getValue() : recursiveDeepClone(entry.getValue(),
                                                                                       clonedObjectsBySourceObject,
                                                                                       path,
                                                                                       propertyResolver));
            path.pop();
        }

        return clonedMap;
    }

    private static <T> void setProperty(T object, String property, Object value) {
        // A property with no setter is skipped, so the clone keeps whatever value its no-argument
        // constructor gave it.
        if (PropertyUtils.isWriteable(object, property)) {
            try {
                // Sets the value through the property's setter.
                PropertyUtils.setSimpleProperty(object, property, value);
            } catch (Exception e) {
                throw new CloneException("Failed to copy reference for property '" + property + "' of class: "
                        + value.getClass(), e);
            }
        }
    }

    private static <T> Map<String, Object> describe(T sourceObject) {
        try {
            Map properties = PropertyUtils.describe(sourceObject);
            // describe includes the read-only "class" entry from getClass(), which has to be
            // removed because it cannot be copied to the clone.
            properties.remove("class");

            return properties;
        } catch (Exception e) {
            throw new CloneException("Failed to describe the properties of the source object of class: "
                    + sourceObject.getClass(), e);
        }
    }

    private static <T> T newInstance(T sourceEntity) {
        try {
            // Needs an accessible no-argument constructor. Without one, the failure is wrapped in
            // a CloneException.
            return (T) sourceEntity.getClass().newInstance();
        } catch (Exception e) {
            throw new CloneException("Failed to instantiate object of class: " + sourceEntity.getClass(), e);
        }
    }

    /**
     * Leaves handed to the resolver unchanged: null, enum constants (those with a body too), String,
     * Boolean, Character and Number subclasses. Anything else is treated as a branch.
     */
    private static boolean isSimpleType(Object object) {
        if (object == null) return true;

        Class<?> type = object.getClass();
        return type.isPrimitive() || object instanceof Enum || type.equals(String.class) || type.equals(Boolean.class)
                || type.equals(Character.class) || Number.class.isAssignableFrom(type);
    }
}
