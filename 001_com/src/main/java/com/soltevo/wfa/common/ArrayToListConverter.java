package com.soltevo.wfa.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is responsible to create lists of the required type and to populate them with instances of the type
 * specified by the {@code newClazz} parameter.
 * 
 */
public class ArrayToListConverter {
    
    /**
     * This function creates a list of type {@code newClazz} and populate it with instances of {@code newClass}. Each
     * element in the list is populated from the coresponding element in the array {@code old}.
     * 
     * 
     * @param <O> the old element's type
     * @param <N> the new element's type
     * @param old array with objects of type {@code O}
     * @param newClazz class that will be used to construct the output list
     * @return list of elements of type {@code N} constructed from the array elements, or {@code null} if the array is
     *         {@code null} or empty
     */
    public <O, N extends WfaModelTransformer<O>> List<N> convert(O[] old, Class<N> newClazz) {
        // Null or empty input gives null, not an empty list, so callers must check for null before
        // iterating.
        if (old == null || old.length <= 0) {
            return null;
        }
        
        List<N> newList = new ArrayList<>();
        for (O o : old) {
            try {
                // newClazz needs an accessible no-argument constructor. Each array element gets
                // its own fresh instance, filled by transform.
                N n = newClazz.newInstance();
                n.transform(o);
                newList.add(n);
            } catch (InstantiationException | IllegalAccessException e) {
                // A reflection failure surfaces as an unchecked WfaException carrying only this
                // message.
                throw new WfaException("Internal Error while converting");
            }
        }
        
        return newList;
    }
}
