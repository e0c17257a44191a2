/*
 * Runs CommandExecutionService.validateCommandCredential asynchronously through the JBoss EJB3
 * async proxy helpers. It returns the Future for that call rather than its direct result.
 */
package com.soltevo.wfa.utils;

import com.soltevo.wfa.command.execution.CommandExecutionService;
import com.soltevo.wfa.command.model.CommandCredential;

import java.util.concurrent.Future;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.jboss.ejb3.common.proxy.plugins.async.AsyncUtils;

@Stateless
public class AsyncServiceImpl implements AsyncService {

	@EJB
    private CommandExecutionService commandExecutionService;
	
	@Override
	public Future validateCommandCredential(CommandCredential commandCredential) {
		// Mixins the AsyncBean
		CommandExecutionService asyncBean = (CommandExecutionService) AsyncUtils.mixinAsync(commandExecutionService);
        // Invoke an async method from the mixed in bean
        asyncBean.validateCommandCredential(commandCredential);
        // Must come after the call on asyncBean. That call's own return value is not used; its
        // outcome arrives through this Future.
        Future future = AsyncUtils.getFutureResult(asyncBean);
        return future;
	}

}
