package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;

import javax.ejb.Local;

/**
 * Service to handle defining an object with the incremental naming feature.
 */
@Local
public interface IncrementalNamingResolver {

  /**
   * Execute the dependent Find Chart with the given resource selector and find the last name
   * corresponding
   * to the resource selector, and return the next incremental name to be used for defining a new
   * object.
   *
   * @param definePropertyValue the value of a define object property
   * @param planningContext   a planning context with all available variable names for resolving any
   *                          properties used in this planning phase
   * @return the resolved property value. The calculated Incremented name
   */
  public String resolve(DefineObjectPropertyValue definePropertyValue,
                        PlanningContext planningContext);

}
