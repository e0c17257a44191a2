package com.soltevo.wfa.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SetUtils {

    /**
     * A new, changeable set of the items.
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    /**
     * A new set of the items in the comparator's order; a null comparator means natural order, and a
     * null collection gives null.
     */
    public static <T> SortedSet<T> asSortedSet(Collection<T> items, Comparator<? super T> comparator) {
        if (items == null) {
            return null;
        }
        SortedSet<T> sortedSet = new TreeSet<T>(comparator);
        sortedSet.addAll(items);
        return sortedSet;
    }

    @SafeVarargs
    public static <T> SortedSet<T> asSortedSet(Comparator<? super T> comparator, T... items) {
        return asSortedSet(Arrays.asList(items), comparator);
    }

    /**
     * True when both hold the same elements, in any order.
     */
    public static boolean isEqualSet(Collection<?> a, Collection<?> b) {
        return org.apache.commons.collections.SetUtils.isEqualSet(a, b);
    }

}
