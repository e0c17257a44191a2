/*
 * Manages MVEL function definitions. Each save first compiles the definition text, then parses its
 * header to set the function's name and argument count, and only then lets the base facade store
 * it. Removal checks each function for references and deletes it only when none remain. References
 * are found in two steps: a text search for the function name across workflows and policies, then,
 * for workflows only, a check that the workflow's resolved functions include this definition.
 * Results are grouped under the simple class name Policy or TabularWorkflow for the references
 * validator.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.validation.ReferencesValidator;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.mvel2.compiler.ExpressionCompiler;
import org.w3c.dom.Element;

/***
 * Function facade implementation
 *
 */
@Stateless
public class FunctionFacadeImpl extends
        BaseEntityFacadeImpl<FunctionDefinition> implements FunctionFacade {

    @EJB
    private FunctionsDao functionsDao;

    /**
     * Used for the name search over workflows and for loading the matched workflows by name.
     */
    @EJB
    private TabularWorkflowDao workflowDao;

    @EJB
    private PolicyDao policyDao;

    /**
     * Used to list the functions a workflow actually uses, which confirms or discards a text
     * match.
     */
    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    // ---- implementation
    @Override
    protected BaseEntityDao<FunctionDefinition> getDao() {
        return functionsDao;
    }

    @Override
    protected XmlPrinter<FunctionDefinition> getXmlPrinter() {
        return new FunctionXmlPrinter();
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.BaseEntityFacadeImpl#getReferencingEntitiesByClass(com.soltevo.wfa.common.entity.BaseEntity)
     */
    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(FunctionDefinition functionDefinition) {

        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();

        // Collect workflows and policies whose content mentions the function name
        Set<BaseEntity> entitiesUsingFunction = new HashSet<BaseEntity>();
        List<SearchResult> workflowSearchResultsByFunctionName = workflowDao.searchEntities(functionDefinition.getName());
        if (!workflowSearchResultsByFunctionName.isEmpty()) {
            Set<String> workflowNames = new HashSet<String>();
            for (SearchResult searchResult : workflowSearchResultsByFunctionName) {
                workflowNames.add(searchResult.getName());
            }
            // Workflow hits are reduced to distinct names and loaded in one call.
            entitiesUsingFunction.addAll(workflowDao.getWorkflowsByNames(workflowNames));
        }

        List<SearchResult> policySearchResultsByFunctionName = policyDao.searchEntities(functionDefinition.getName());
        if (!policySearchResultsByFunctionName.isEmpty()) {
            for (SearchResult searchResult : policySearchResultsByFunctionName) {
                // Each policy hit is loaded by the id in its search result, which must be a
                // numeric string for parseInt.
                entitiesUsingFunction.add(policyDao.getById(Integer.parseInt(searchResult.getId())));
            }
        }

        List<BaseEntity> policiesUsingFunction = new ArrayList<BaseEntity>();
        List<BaseEntity> workflowsUsingFunction = new ArrayList<BaseEntity>();
        for (BaseEntity entityUsingFunction : entitiesUsingFunction) {
            // A policy counts as referencing on the text match alone. A workflow must also list an
            // equal function definition, or it is left out.
            if (entityUsingFunction instanceof Policy) {
                policiesUsingFunction.add(entityUsingFunction);
            }
            if (entityUsingFunction instanceof TabularWorkflow) {
                List<FunctionDefinition> functions = tabularWorkflowDao.getAllWorkflowFunctions((TabularWorkflow) entityUsingFunction);
                for (FunctionDefinition functionUsedInWorkflow : functions) {
                    if (functionDefinition.equals(functionUsedInWorkflow)) {
                        workflowsUsingFunction.add(entityUsingFunction);
                        break;
                    }
                }
            }

        }

        // A key is added only when its list is non-empty, so a function with no references yields
        // an empty map.
        if (!policiesUsingFunction.isEmpty()) {
            referencingEntitiesMap.put(Policy.class.getSimpleName(),
                    policiesUsingFunction);
        }
        if (!workflowsUsingFunction.isEmpty()) {
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(),
                    workflowsUsingFunction);
        }

        return referencingEntitiesMap;
    }

    @Override
    public void removeEntities(int[] entityIds, boolean fromPackDeletion) {

        // Pack deletion skips the base pre-check, but each function's references are still
        // validated.
        if (!fromPackDeletion) {
            super.removeEntitiesPreCheck(entityIds);
        }
        for (int entityId : entityIds) {
            FunctionDefinition functionDefinition = functionsDao.getById(entityId);
            // The first function that is still referenced stops the loop, and later ids are not
            // processed.
            ReferencesValidator.validateReferences(functionDefinition,
                    getReferencingEntitiesByClass(functionDefinition));
            functionsDao.removeById(entityId);
        }
    }

    @Override
    public int saveEntity(FunctionDefinition functionDefinition) {
        // Parse formula to set the function name and arguments
        compileMVELFunction(functionDefinition);
        parseMVELFunction(functionDefinition);

        return super.saveEntity(functionDefinition);
    }

    @Override
    public int saveEntityAs(FunctionDefinition functionDefinition, String newName) {
        // Parse formula to set the function name and arguments
        compileMVELFunction(functionDefinition);
        parseMVELFunction(functionDefinition);

        return super.saveEntityAs(functionDefinition, newName);
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.FunctionFacade#compileMVELFunction(com.soltevo.wfa.engine.context.functions.FunctionDefinition)
     */
    @Override
    public void compileMVELFunction(FunctionDefinition func) {
        // The compiled expression is discarded. The call only lets MVEL raise its error when the
        // syntax is invalid.
        ExpressionCompiler compiler = new ExpressionCompiler(func.getMvelDefinition());
        compiler.compile();
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.FunctionFacade#parseMVELFunction(com.soltevo.wfa.engine.context.functions.FunctionDefinition)
     */
    @Override
    public FunctionDefinition parseMVELFunction(FunctionDefinition func) {
        String mvelFunc = func.getMvelDefinition();
        // Null or empty text fails before the pattern runs.
        if ((mvelFunc == null) || (mvelFunc.isEmpty())) {
            throw new WfaException("Syntax of function is invalid");
        } else
        {
            try {
                // Matches a def or function keyword in any case, then a name starting with a
                // letter, underscore or dollar sign, a parenthesised argument list, and a braced
                // body that may span lines. For "def add(a, b) { a + b }", group 2 is "add" and
                // group 3 is "a, b".
                Pattern p = Pattern.compile("(def|function)\\s+([a-zA-Z_$][a-zA-Z_$0-9]*)\\s*\\(([^)]*)\\)\\s*\\{.*\\}", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher m = p.matcher(mvelFunc);
                boolean result = m.find();
                String arguments = null;
                // Only the first match in the text is used.
                if (result) {
                    func.setName(m.group(2));
                    arguments = m.group(3);
                }
                // If nothing matched, arguments is still null and building the tokenizer throws,
                // which the catch turns into the syntax error. Arguments are counted by commas, so
                // "a, b" gives 2 and an empty list gives 0.
                StringTokenizer st = new StringTokenizer(arguments, ",", false);
                func.setArgumentNumber(st.countTokens());
            } catch (Exception e) {
                throw new WfaException("Syntax of function is invalid");
            }

        }
        return func;
    }

    // --- Nested classes
    private static class FunctionXmlPrinter extends
            BaseEntityXmlPrinter<FunctionDefinition> {
        @Override
        protected void addAttributes(Element row, FunctionDefinition function) {
            // Adds the description after the base attributes.
            super.addAttributes(row, function);
            row.setAttribute("description",
                    function.getDescription());
        }
    }
}
