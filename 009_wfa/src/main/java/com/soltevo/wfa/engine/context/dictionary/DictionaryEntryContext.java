/*
 * Evaluates MVEL expressions for a dictionary entry so that the entry's type name resolves to the
 * variable stored under a given prefix. The constructor walks the context's resolver chain to find
 * the MVEL variable factory and the factory linked just before it. It then builds a replacement
 * factory that maps the type name onto the prefix. Each resolve call splices that replacement into
 * the chain, hides any MVEL literal spelled like the type and evaluates. It then restores the
 * chain, the literal and the context's no-null mode.
 */
package com.soltevo.wfa.engine.context.dictionary;

import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.MvelVariableResolverFactory;
import com.soltevo.wfa.engine.context.SyntaxException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import org.mvel2.MVEL;
import org.mvel2.compiler.AbstractParser;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;

public class DictionaryEntryContext {

    private VariableResolverFactory variableResolverFactory;   
    /**
     * The factory whose next link is the MVEL factory; resolve temporarily points that link at the
     * prefix factory instead.
     */
    private VariableResolverFactory factoryPointingToMvelVariableFactory;
    private MvelVariableResolverFactory mvelVariableResolverFactory;
    /**
     * Stands in for the MVEL factory during resolve, built from its variables and chained to its
     * next factory.
     */
    private MapVariableResolverFactory prefixMapVariableResolverFactory;
    private Context context;
    private DictionaryEntry dictionaryEntry;  

    
    public DictionaryEntryContext(Context context, DictionaryEntry dictionaryEntry, String prefix){
        this.context = context;    
        this.dictionaryEntry = dictionaryEntry;
        variableResolverFactory = context.getVariableResolverFactory();
        VariableResolverFactory current = variableResolverFactory;
        mvelVariableResolverFactory = null;
        
        // Only successors of the head are tested, so the head itself is never taken as the MVEL
        // factory. On a match current stays on the predecessor; if nothing matches, both splice
        // fields stay null.
        while(current != null){  
            if(current.getNextFactory() instanceof MvelVariableResolverFactory)
            {
                mvelVariableResolverFactory = (MvelVariableResolverFactory)current.getNextFactory();
                break;
            }
            current = current.getNextFactory();
        }
        
        if(mvelVariableResolverFactory!=null)
        {
            // Resolves the dictionary entry type name to the variable stored under the prefix
            prefixMapVariableResolverFactory = new MapVariableResolverFactory(mvelVariableResolverFactory.getAllVariables(), mvelVariableResolverFactory.getNextFactory())
            {
                @Override
                public boolean isResolveable(java.lang.String varName)
                {
                    // For example, with type "volume" and prefix "v1", the expression volume.name
                    // looks up the variable "v1"; all other names resolve as usual.
                    if(varName.equals(dictionaryEntry.getType()))
                    {
                        return super.isResolveable(prefix);
                    }
                    else
                    {
                        return super.isResolveable(varName);
                    }
                };
                @Override
                public VariableResolver getVariableResolver(String varName) {
                    if(varName.equals(dictionaryEntry.getType()))
                    {
                        return super.getVariableResolver(prefix);
                    }
                    else
                    {
                        return super.getVariableResolver(varName);
                    }
                };
            };
            factoryPointingToMvelVariableFactory = current;
        }
    }

    /**
     * Evaluates the expression with the dictionary entry type resolved through the prefix.
     * @param expression the expression to evaluate
     * @return the evaluated value as a string
     * @throws ContextException if the expression cannot be evaluated or does not yield a simple value
     */
    public String resolve(String expression) throws ContextException
    {
        Object result = null;  
        Object dicEntryLiteral = null;
        try
        {
            context.setNoNullModeEnabled(true);
            // The splice and the literal removal sit inside try so the finally block undoes them
            // even when evaluation throws.
            factoryPointingToMvelVariableFactory.setNextFactory(prefixMapVariableResolverFactory);
            // A literal named like the entry type would shadow the variable, so hide it during evaluation
            if ( AbstractParser.LITERALS.containsKey(dictionaryEntry.getType()))
            {
                // LITERALS is a static map, so the removed value is kept and put back afterwards
                // for other evaluations.
                dicEntryLiteral = AbstractParser.LITERALS.remove(dictionaryEntry.getType());
            }
           
            result = MVEL.eval(expression, variableResolverFactory);
            
        }
        catch(RuntimeException ex)
        {
            // Parse and evaluation failures alike surface as a SyntaxException carrying the
            // expression.
            throw new SyntaxException(expression, ex);
        }
        finally
        {
            context.setNoNullModeEnabled(false);
            factoryPointingToMvelVariableFactory.setNextFactory(mvelVariableResolverFactory);  
            if(dicEntryLiteral!=null){
                AbstractParser.LITERALS.put(dictionaryEntry.getType(), dicEntryLiteral);
            }
        }
       {
        // Only simple results pass: a String, Number or Boolean is returned via toString, so the
        // Integer 5 gives "5", while null or any other object is rejected.
        if(result==null)
        {
            throw new SyntaxException("Expression '" + expression + "' resolved to null");
        }
        if (result instanceof String ||
            result instanceof Number ||
            result instanceof Boolean)
        {
            return result.toString();
        }
        throw new SyntaxException(expression);
    }
}
}
