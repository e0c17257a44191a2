/*
 * Stateless bean that persists function definitions through the "wfa-workflow" unit. On clone and
 * save-as it renames the function inside the copy's own MVEL text so that the copy declares its
 * new name. The name-pattern methods supply copy names such as "sum_copy" and "sum_copy_2".
 */
package com.soltevo.wfa.engine.context.functions;

import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Stateless
public class FunctionsDaoImpl extends BaseEntityDaoImpl<FunctionDefinition> implements FunctionsDao {

    @PersistenceContext(unitName = "wfa-workflow")
    private EntityManager entityManager;

    @Resource
    private SessionContext ctx;

    public EntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public FunctionDefinition clone(int id) {
        // The original is read first so that the old name is known after the base clone assigns
        // the new one. Example: "def sum(a)" in a clone named "sum_copy" becomes "def
        // sum_copy(a)", while "sumAll" is left alone by the lookarounds.
        FunctionDefinition origFunction = getById(id);
        FunctionDefinition clone = super.clone(id);
        // Only the first occurrence of the old name that stands as a whole word is replaced.
        clone.setMvelDefinition(origFunction.getMvelDefinition().replaceFirst("(?<![\\w$])" + Pattern.quote(origFunction.getName()) + "(?![\\w$])", Matcher.quoteReplacement(clone.getName())));
        return clone;
    }

    @Override
    public int saveAs(FunctionDefinition sourceObject, String newName) {
        // The base saveAs returns only an id, so the copy is reloaded to edit its text. Unlike
        // clone, replaceAll also renames recursive calls to the old name in the body.
        FunctionDefinition clone = getById(super.saveAs(sourceObject, newName));
        // Here every literal occurrence of the old name in the text that stands as a whole word is replaced.
        clone.setMvelDefinition(clone.getMvelDefinition().replaceAll("(?<![\\w$])" + Pattern.quote(sourceObject.getName()) + "(?![\\w$])", Matcher.quoteReplacement(clone.getName())));
        return clone.getId();
    }

    protected String getNextNamePattern(String name, int i){
        return name  + "_copy_" + i;
    }

    protected String getNextNamePattern(String name){
        return name  + "_" + "copy";
    }

    public SessionContext getSessionContext() {
        return ctx;
    }
}
