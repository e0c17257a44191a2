package com.soltevo.wfa.engine.context.functions;

import com.soltevo.wfa.engine.context.SyntaxException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ast.Function;
import org.mvel2.ast.FunctionInstance;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;
import org.mvel2.integration.impl.TypeInjectionResolverFactoryImpl;

public class MVELUtils {

    public static TypeInjectionResolverFactoryImpl registerFunctions(FunctionsDao functionsDao, String newFunction) {
        // Imports and compiled definitions share this context, and it ends up in the returned
        // factory.
        ParserContext ctx = new ParserContext();

        //register predefined functions
        Method[] predefinedMethods = PredefinedFunctions.class.getDeclaredMethods();

        for (Method predefinedMethod : predefinedMethods) {
            int modifiers = predefinedMethod.getModifiers();
            // Only public static methods are imported, each under its own name, so definitions can
            // call aton(...) directly.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                try {
                    ctx.addImport(predefinedMethod.getName(), predefinedMethod);
                } catch (Exception e) {
                    throw new SyntaxException("Failed to add predefined method as import to MVEL: " + predefinedMethod.getName(),  e);
                }
            }
        }
        //get all defined functions from DAO. if there are some errors in function then MVEL will show an Exception.
        List<FunctionDefinition> functions = functionsDao.getAll();
        // Stored functions compile in the order the DAO returns them. The first failure aborts the
        // whole registration.
        for (FunctionDefinition function: functions) {
            try {
                MVEL.compileExpression(function.getMvelDefinition(), ctx);
            } catch (Exception e) {
                throw new SyntaxException("Failed to compile function definition by MVEL: " + function.getMvelDefinition(),  e);
            }
        }

        //check syntax of the new function, if present
        if (newFunction != null) {
            try {
                MVEL.compileExpression(newFunction, ctx);
            } catch (Exception e) {
                throw new SyntaxException("Failed to compile function definition by MVEL:" + newFunction,  e);
            }
        }

        // The evaluation factory carries the imports and functions over an empty variable map.
        return resolverFactory(ctx, new MapVariableResolverFactory(new HashMap<String, Object>()));
    }

    /**
     * The imports of ctx, then the functions compiled into ctx, then next. An expression calls a
     * function only through a FunctionInstance: the declaration compiled into ctx is not callable.
     */
    public static TypeInjectionResolverFactoryImpl resolverFactory(ParserContext ctx, VariableResolverFactory next) {
        Map<String, Object> functions = new HashMap<String, Object>();
        for (Object function : ctx.getFunctions().values()) {
            functions.put(((Function) function).getName(), new FunctionInstance((Function) function));
        }
        return new TypeInjectionResolverFactoryImpl(ctx.getImports(), new TypeInjectionResolverFactoryImpl(functions, next));
    }

}
