package com.soltevo.wfa.common.stats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This interceptor may be invoked manually. It is useful for doing timings
 * within a method.  Usage is to create a timer, start it, lap it (as many times as you like, and then stop it).
 */
public class MethodInvocationTimer extends MethodInvocationStatsInterceptor {


    private long startTime;
    private long lapTime;
    private String callerClassName;
    private String callerMethodName;

    private static Pattern CLASS_NAME_MATCHER = Pattern.compile("^.*\\.([^\\.]+)$");


    /**
     * Create a Method Invocation Timer.
     *
     * Besides storing the actual timing information, the constructor also stores useful names.
     * Namely the simple class name of the actual caller and the name of the calling method. These values are stored
     * in fields until log() is called, so that log entries name the caller.
     * For example:
     *    COMPLETED   milliseconds=22  depth=2  class=ProtocolRequestWorker  method=blockDeviceOnVolume:createLun  parameters=[]
     */
    public MethodInvocationTimer() {
        // Loop thru the stack trace looking for the first caller outside of this class, Thread and constructors.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
       
        // Walks from the top of the stack down, so the first frame that survives the filters is
        // the nearest caller.
        for (StackTraceElement stackTraceElement : stackTrace) {
        	
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();

            // Skip the frames of this class itself.
            if (className.equals(MethodInvocationTimer.class.getCanonicalName())) {
            	continue;
            }
            // Skip the frames in Thread, such as the call to getStackTrace
            if (className.equals(Thread.class.getCanonicalName())) {
                continue;
            }

            // Ignore constructors, e.g. of objects with MethodInvocationTimer as their superclass
            if ("<init>".equals(methodName)) {
                continue;
            }

            // Capture the first non internal call in the call stack. This will be the class/method
            // that we are interested in.
            Matcher matcher = CLASS_NAME_MATCHER.matcher(stackTraceElement.getClassName());
            // Keeps only the part after the last dot, e.g. "com.example.Worker" becomes "Worker";
            // a name with no dot leaves both caller fields null.
            if (matcher.matches()) {
                callerClassName = matcher.group(1);
                callerMethodName = stackTraceElement.getMethodName();
            }

            break;
        }

    }

    /**
     * Start the timing.
     *
     * @return this, to enable chained invocations
     */
    public MethodInvocationTimer start() {
        // Raises depth once; stop() lowers it, so each start must be paired with exactly one stop
        // on the same thread.
        updateDepth(1);
        // The first lap is measured from start.
        lapTime = startTime = currentTimeMillis();
        return this;
    }

    /**
     * Record the amount of time since the last call (to start or lap).
     *
     * @param details a message string to put into the log, providing details that can help identify the lap in the
     * log (can be null)
     * @param parameters informational parameters, to be logged
     */
    public void lap(String details, Object... parameters) {
        // Logs the time since the previous start or lap, then resets the lap mark for the next
        // one.
        log(true, lapTime, callerClassName, getMethodNameAndDetails(details), parameters);
        lapTime = currentTimeMillis();
    }

    /**
     * Log stop.
     *
     * @param succeeded if the operation succeeded
     * @param parameters informational parameters, to be logged
     */
    public void stop(boolean succeeded, Object... parameters) {
        stop(succeeded, null, parameters);
    }

    /**
     * Log stop.
     *
     * @param succeeded if the operation succeeded
     * @param details a message string to put into the log, providing details that can help identify the stop in the
     * log (can be null)
     * @param parameters informational parameters, to be logged
     */
    public void stop(boolean succeeded, String details, Object... parameters) {
        // Measures from start(), not from the last lap, so the stop line shows the total time.
        log(succeeded, startTime, callerClassName, getMethodNameAndDetails(details), parameters);
        updateDepth(-1);
    }

    /**
     * Merge a method name and optional details string into "methodName:details"
     *
     * @param details the optional details, if any.
     * @return the method name, followed by the details if given.
     */
    private String getMethodNameAndDetails(String details) {
        // For example, method "createLun" with details "step1" gives "createLun:step1".
        return details != null ? callerMethodName + ":" + details :
                                 callerMethodName;
    }
}
