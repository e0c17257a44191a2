/*
 * Local facade for function definitions, adding two MVEL operations on a definition: parsing it
 * and compiling it.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.engine.context.functions.FunctionDefinition;

import javax.ejb.Local;

/***
 * Function facade
 */
@Local
public interface FunctionFacade extends ServerBaseEntityFacade<FunctionDefinition> {

    FunctionDefinition parseMVELFunction(FunctionDefinition func);

    void compileMVELFunction(FunctionDefinition func);


}
