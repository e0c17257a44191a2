package com.soltevo.wfa.common.stats;

import com.soltevo.wfa.common.IgnoreLogging;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;

/**
 * An interceptor that logs method timings, etc.
 */
public class MethodInvocationStatsInterceptor {

    private static final Logger logger = Logger.getLogger(MethodInvocationStatsInterceptor.class);

    private static final int MAX_PARAMETERS_LOGGED = 10;
    private static final String DEFAULT_MASKED_PARAM = "******";

    public static final ThreadLocal<Depth> DEPTH = new ThreadLocal<Depth>();

    
    /**
     * Records the method invocation.
     * @param ctx the method invocation context
     * @return the return value of the invocation
     * @throws Throwable if the invocation throws
     */
    @AroundInvoke
    public Object recordMethodInvocation(InvocationContext ctx) throws Throwable {


        // Incremented before proceed() so the logged depth counts this call too; a top-level call
        // logs depth=1.
        updateDepth(1);
        long startTime = currentTimeMillis();
        try {
            // The log line is written after the call returns or throws, so its time covers the
            // whole invocation.
            Object returnValue = ctx.proceed();
            log(true, startTime, ctx);
            return returnValue;
        } catch (Throwable e) {
            log(false, startTime, ctx);
            // The original throwable is rethrown unchanged; logging only observes the failure.
            throw e;
        } finally {
            // Runs on success and failure alike, so the per-thread depth returns to its value
            // before the call.
            updateDepth(-1);
        }
    }

    /**
     * Record the method invocation.
     *
     * @param succeeded if the method that was invoked succeeded
     * @param startTime the time that the method being invoked started
     * @param ctx the method invocation context
     */
    private void log(boolean succeeded, long startTime, InvocationContext ctx) {
        // Checked first so that masking and message building cost nothing when debug is off.
        if (logger.isDebugEnabled()) {
            // Holds one annotation array per declared parameter, indexed by parameter position.
            Annotation[][] methodAnnotations = ctx.getMethod().getParameterAnnotations();
            Object[] parameters = ctx.getParameters();
            if (methodAnnotations != null) {
                for (int idx = 0; idx < parameters.length; idx++) {
                    boolean skip = false;
                    Annotation[] parameterAnnotations = methodAnnotations[idx];
                    for (Annotation annotation : parameterAnnotations) {
                        if (annotation instanceof IgnoreLogging) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) {
                        // Parameters marked @IgnoreLogging are written to the log as "******"
                        // instead of their value.
                        parameters[idx] = DEFAULT_MASKED_PARAM;
                    }
                }
            }
            log(succeeded, startTime, ctx.getMethod().getDeclaringClass().getSimpleName(),
                ctx.getMethod().getName(), parameters);
        }
    }

    /**
     * Log the information.
     *
     * @param succeeded if the method that was invoked succeeded
     * @param startTime the time that the method being invoked started
     * @param className the name of the class that had the method being invoked
     * @param methodName the name of the method being invoked
     * @param parameters the parameters that the method was called with
     */
    protected void log(boolean succeeded, long startTime, String className,
                       String methodName, Object[] parameters) {
        if (logger.isDebugEnabled()) {
            // Elapsed time is measured from the supplied start, so a timer can pass a lap start
            // instead of the call start.
            long runTime = currentTimeMillis() - startTime;
            StringBuilder sb = new StringBuilder();
            sb.append(succeeded ? "COMPLETED" : "FAILED").append('\t');
            sb.append("milliseconds=").append(runTime).append('\t');
            // Assumes updateDepth has already run on this thread; the depth holder is created
            // there on first use.
            sb.append("depth=").append(DEPTH.get().value).append('\t');
            sb.append("class=").append(className).append('\t');
            sb.append("method=").append(methodName).append('\t');
            sb.append("parameters=[");
            boolean first = true;
            for (Object parameter : parameters) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // A null parameter leaves an empty slot, e.g. [a,,b].
                if (parameter != null) {
                    sb.append(parameterValueToString(parameter));
                }
            }
            sb.append(']');
            logger.debug(sb.toString());
        }
    }

    /**
     * Get the current time.
     *
     * @return the current time in milliseconds
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    

    /**
     * Update the depth to indicate that another method is in progress.
     *
     * @param step How much to increment the current thread's depth, may be positive or negative.
     */
    protected void updateDepth(int step) {
        // Each thread keeps its own counter, created lazily the first time that thread enters.
        Depth depth = DEPTH.get();
        if (depth == null) {
            DEPTH.set(depth = new Depth());
        }
        depth.value += step;
    }

    

    /**
     * Thread specific depth counter
     */
    private static class Depth {


        
        int value;
    }
    
    private String parameterValueToString(Object parameter) {
    	Class clazz = parameter.getClass();
    	// Object arrays and maps get the length-limited form; primitive arrays fall through to
    	// toString().
    	if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
    		return arrayToLimitedString((Object[])parameter);
    	} else if (Collection.class.isAssignableFrom(clazz)) {
    		return collectionToLimitedString((Collection)parameter);
    	}
    	else if (Collection.class.isAssignableFrom(clazz)) {
    		return collectionToLimitedString((Collection)parameter);
    	} else if (Map.class.isAssignableFrom(clazz)) {
    		return mapToLimitedString((Map)parameter);
    	}
    	else 
    	{
    		return parameter.toString();
    	}
    } 

    private String collectionToLimitedString(Collection collection) {
    	if (collection == null) {
    		return "null";
    	}
    	// An empty collection returns "[]" before any builder work.
    	Iterator i = collection.iterator(); 
    	if (!i.hasNext()) {
            return "[]";
    	}
    	StringBuilder sb = new StringBuilder();
        sb.append('[');
        int counter = 0;  
    	
        for (;;) {
            Object e = i.next();
            sb.append(e != null && e.equals(this) ? "(this Collection)" : e);

            if (!i.hasNext()) {
            	return sb.append(']').toString();
            }
            // counter starts at 0, so up to 11 elements are printed before cutting off: 20
            // elements print 11, then ", ... (20)]".
            if (counter == MAX_PARAMETERS_LOGGED) {
            	return sb.append(", ... (").append(collection.size()).append(")]").toString(); 
            }                
            sb.append(", ");
            counter++;
        }
    }
    
	 private static String arrayToLimitedString(Object[] array) {
        if (array == null)
            return "null";

        // An empty array gives iMax -1 and returns "[]".
        int iMax = array.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; ; i++) {
            sb.append(String.valueOf(array[i]));
            if (i == iMax) {
            	return sb.append(']').toString();
            }
            // Cuts off after index 10, so 11 elements are shown: a 20-element array ends with ",
            // ... (20)]".
            if (i == MAX_PARAMETERS_LOGGED) {
            	return sb.append(", ... (").append(array.length).append(")]").toString();            	
            }
            sb.append(", ");
        }
    	
     }
	
    public String mapToLimitedString(Map map) {
        Iterator i = map.entrySet().iterator();
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        int counter = 0;
        for (;;) {
            Map.Entry e = (Map.Entry)i.next();
            Object key = e.getKey();
            Object value = e.getValue();
            sb.append(key != null && key.equals(this) ? "(this Map)" : key);
            sb.append('=');
            sb.append(value != null && value.equals(this) ? "(this Map)" : value);
            if (!i.hasNext()) {
                return sb.append('}').toString();
            }
            // Same limit as collections: 11 entries are printed, then the total size, e.g. ", ...
            // (15)}".
            if (counter == MAX_PARAMETERS_LOGGED) {
            	return sb.append(", ... (").append(map.size()).append(")}").toString(); 
            }
            sb.append(", ");
            counter++;
        }
    }
}
