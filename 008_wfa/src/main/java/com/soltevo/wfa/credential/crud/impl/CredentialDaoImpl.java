/*
 * Stateless bean that loads all command credentials through one named query against the
 * wfa-command persistence unit.
 */
package com.soltevo.wfa.credential.crud.impl;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.credential.crud.CredentialDao;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class CredentialDaoImpl implements CredentialDao {
  
  /**
   * The container injects this entity manager, bound to the wfa-command unit rather than the
   * wfa-cache unit used by the data provider DAO.
   */
  @PersistenceContext(unitName = "wfa-command")
  private EntityManager entityManager;

  @Override
  public List<CommandCredential> getAllCommandCredentials() {
    Query query = entityManager.createNamedQuery("COMMAND_CREDENTIAL_ALL", CommandCredential.class);
    // HibernateUtils turns the raw query result into the declared List of CommandCredential.
    return HibernateUtils.getResultListAndCast(query);
  }

}
