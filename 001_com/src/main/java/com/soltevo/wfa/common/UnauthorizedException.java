/*
 * Unchecked WfaException signalling refused access, built from a message only.
 */
package com.soltevo.wfa.common;

public class UnauthorizedException extends WfaException
{
    public UnauthorizedException(String message)
    {
        super(message);
    }
}
