/*
 * An SQL shell that can only be built when its database user is denied access to
 * wfa.global_config.
 */
package com.soltevo.wfa.util;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;

import javax.sql.DataSource;

public class RestrictedSqlShell extends SqlShell
{
    public RestrictedSqlShell(DataSource dataSource)
    {
        super(dataSource, true);

        assertRestricted();
    }


    private void assertRestricted()
    {
        String selectFromGlobalConfig = "select * from wfa.global_config limit 0";
        try
        {
            // A zero-row select probes access. Only a failure whose root-cause message contains
            // "denied" counts as restricted; success or any other error throws WfaException.
            execute(selectFromGlobalConfig);
        }
        catch (SqlShellException e)
        {
            String message = ExceptionUtils.getRootCauseMessage(e);

            if (message.contains("denied"))
            {
                return;
            }
            throw new WfaException("Current DB user isn't restricted", e);
        }
        throw new WfaException("Current DB user isn't restricted");
    }
}
