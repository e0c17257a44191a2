/*
 * Local EJB view that starts credential validation and returns a Future for its outcome.
 */
package com.soltevo.wfa.utils;

import com.soltevo.wfa.command.model.CommandCredential;

import java.util.concurrent.Future;

import javax.ejb.Local;

@Local
public interface AsyncService {

	public Future validateCommandCredential(CommandCredential commandCredential);
	
}
