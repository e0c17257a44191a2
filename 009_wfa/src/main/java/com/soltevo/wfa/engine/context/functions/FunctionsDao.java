/*
 * Local EJB view of the base entity DAO for FunctionDefinition, adding no operations.
 */
package com.soltevo.wfa.engine.context.functions;

import com.soltevo.wfa.common.entity.BaseEntityDao;

import javax.ejb.Local;

@Local
public interface FunctionsDao extends BaseEntityDao<FunctionDefinition> {

}
