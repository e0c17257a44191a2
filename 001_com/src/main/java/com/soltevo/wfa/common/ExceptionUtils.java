package com.soltevo.wfa.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExceptionUtils {
    
    /**
     * Gets the root cause of the exception chain. If the exception has no cause, the exception itself is returned.
     * 
     * @param throwable the top level exception
     */
    public static Throwable getRootCause(Throwable throwable) {
        // commons-lang returns null when there is no cause. The throwable itself is returned then,
        // so a non-null input never yields null.
        Throwable rootCause = org.apache.commons.lang.exception.ExceptionUtils.getRootCause(throwable);
        
        return (rootCause == null ? throwable : rootCause);
    }
    
    /**
     * Gets the first line of the root cause message, where the root cause is calculated as in {@link #getRootCause(Throwable)}
     */
    public static String getRootCauseMessage(Throwable throwable) {
        String rootCauseMessage = getRootCause(throwable).getMessage();
        
        if (rootCauseMessage != null) {
            // Only the text before the first "\n" is kept: "Disk full\nretry" gives "Disk full".
            // After a "\r\n" break, a trailing "\r" remains.
            rootCauseMessage = rootCauseMessage.split("\\n")[0];
        }
        
        return rootCauseMessage;
    }
    
    /**
     * Checks if one of the given exceptions list is class of, or subclass of, one of the nested exceptions, starting from currentException.
     * 
     * @param currentException The exception to test, by going through it's nested exceptions
     * @param exceptionClasses The list of exception classes to look for
     * @return the throwable which is an instance of the desired type
     */
    @SafeVarargs
    public static <T extends Throwable> T getEncapsulatedException(Throwable currentException, Class<? extends Throwable>... exceptionClasses) {
        // Duplicate classes collapse in the set. With no classes given, nothing can match and the
        // result is null.
        final Set<Class<? extends Throwable>> exceptionClassesSet = new HashSet<>();
        Collections.addAll(exceptionClassesSet, exceptionClasses);
        return getEncapsulatedException(currentException, exceptionClassesSet);
    }
    
    /**
     * Checks if one of the given exceptions list is class of, or subclass of, one of the nested exceptions, starting from currentException.
     * 
     * @param currentException The exception to test, by going through it's nested exceptions
     * @param exceptionClasses The set of exception classes to look for
     * @return the throwable which is an instance of the desired type
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T getEncapsulatedException(Throwable currentException, Set<Class<? extends Throwable>> exceptionClasses) {
        // Keep all the exceptions we saw so far, to avoid loops
        List<Throwable> visitedExceptions = new ArrayList<>();
        
        // contains uses equals, which for Throwable is identity unless a subclass overrides it. A
        // cause chain that loops back therefore ends instead of spinning.
        while (currentException != null && !visitedExceptions.contains(currentException)) {
            visitedExceptions.add(currentException);
            // Look if one of the given exceptions in the list is an instance of this exception
            for (Class<? extends Throwable> exceptionClass : exceptionClasses) {
                // isInstance also matches subclasses. The outermost matching exception in the
                // chain is returned, whatever the order of the set.
                if (exceptionClass.isInstance(currentException)) {
                    // T is inferred at the call site. If it differs from the matched type, the
                    // ClassCastException appears in the caller.
                    return (T) currentException;
                }
            }
            currentException = currentException.getCause();
        }
        
        return null;
    }
    
    /**
     * Checks if the given exception type is nested in a wrapping exception of the desired type
     * 
     * @param currentException The exception to test, by going through it's nested exceptions
     * @param exceptionClass The class of exception to look for, nested in a wrapping exception
     * @param wrappingException The wrapping exception, which should contain the desired exception
     * @return the wrapping exception if desired exception is actually nested in it, otherwise null
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T getWrappingEncapsulatedException(Throwable currentException, Class<? extends Throwable> exceptionClass, Class<? extends Throwable> wrappingException) {
        // Keep all the exceptions we saw so far, to avoid loops
        List<Throwable> visitedExceptions = new ArrayList<>();
        
        while (currentException != null && !visitedExceptions.contains(currentException)) {
            visitedExceptions.add(currentException);
            // Check if we are on the wrapping exception, and the next one is of the desired class
            if (wrappingException.isInstance(currentException) && exceptionClass.isInstance(currentException.getCause())) {
                return (T) currentException;
            }
            currentException = currentException.getCause();
        }
        
        return null;
    }
}
