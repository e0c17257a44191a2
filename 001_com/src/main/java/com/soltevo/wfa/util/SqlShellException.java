/*
 * Unchecked exception for SQL shell failures, holding a message and, optionally, the underlying
 * cause.
 */
package com.soltevo.wfa.util;

public class SqlShellException extends RuntimeException
{
    public SqlShellException(String message)
    {
        super(message);
    }

    public SqlShellException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
