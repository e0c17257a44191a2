/*
 * Unchecked base exception for the application, so callers need not declare it; toString shows the
 * simple class name, message and cause.
 */
package com.soltevo.wfa.common;

public class WfaException extends RuntimeException
{
    public WfaException(String message)
    {
        super(message);
    }

    public WfaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Example: new WfaException("x") prints as WfaException{Message: x, Cause: null}.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("{");
        builder.append("Message: ").append(getMessage()).append(", ");
        builder.append("Cause: ").append(getCause()).append("}");
        return builder.toString();
    }
}
