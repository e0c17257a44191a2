/*
 * Local EJB contract that returns every stored command credential as a list.
 */
package com.soltevo.wfa.credential.crud;

import com.soltevo.wfa.command.model.CommandCredential;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CredentialDao {
  List<CommandCredential> getAllCommandCredentials();
}
