/*
 * Holds SNMP object identifier strings in dotted form, built by appending numeric suffixes to a
 * shared root so that each job field sits one level below WFA_JOB. The private constructor blocks
 * instantiation.
 */
package com.soltevo.wfa.common.persistence;

public final class WfaMibConstants 
{	
	private WfaMibConstants()
	{
		
	}

    public static final String WFA_ROOT = ".1.3.6.1.4.1.789.3";

    /**
     * Each job OID is WFA_JOB plus a suffix. For example, WFA_JOB_JOB_ID is WFA_ROOT + ".1" +
     * ".1", and the suffixes run from .1 to .12 without gaps.
     */
    public static final String WFA_JOB = WFA_ROOT + ".1";

	public static final String WFA_JOB_JOB_ID = WFA_JOB + ".1";

	public static final String WFA_JOB_WORKFLOW_NAME = WFA_JOB + ".2";

	public static final String WFA_JOB_SUBMITTED_BY = WFA_JOB + ".3";
	
	public static final String WFA_JOB_SUBMITTED_AT = WFA_JOB + ".4";

	public static final String WFA_JOB_START_TIME = WFA_JOB + ".5";

	public static final String WFA_JOB_END_TIME = WFA_JOB + ".6";
	
	public static final String WFA_JOB_ERROR_MESSAGE = WFA_JOB + ".7";

    public static final String WFA_JOB_WORKFLOW_EXEC_STARTED = WFA_JOB + ".8";

    public static final String WFA_JOB_WORKFLOW_EXEC_COMPLETED = WFA_JOB + ".9";

    public static final String WFA_JOB_WORKFLOW_EXEC_FAILED = WFA_JOB + ".10";

    public static final String WFA_JOB_WORKFLOW_EXEC_PAUSED = WFA_JOB + ".11";

    public static final String WFA_JOB_PAUSE_TIME = WFA_JOB + ".12";

    /**
     * Built from a separate root with ".0" appended, then extended by ".2" in the next constant.
     */
    public static final String NETAPP_GENERIC_NOTIFICATION = ".1.3.6.1.4.1.789.1.1.12" + ".0";
    
	public static final String NETAPP_GENERIC_NOTIFICATION_ERROR_STRING = NETAPP_GENERIC_NOTIFICATION + ".2";
}
