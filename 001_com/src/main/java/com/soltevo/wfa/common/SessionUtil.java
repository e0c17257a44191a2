/*
 * Finds session beans deployed in the container through JNDI and injects them, plus an entity
 * manager, data sources, session context and transaction, into plain objects by reflection. One
 * static instance caches every bean found under the application's global JNDI name and a map from
 * each bean's @Local or @Remote interface to that bean; both fill lazily on first use and reset
 * clears them. An interface lookup that misses resets the caches and retries once, so beans bound
 * after the first scan can still be found. The public static methods delegate to that instance.
 */
package com.soltevo.wfa.common;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/** utility methods to find and use Java Session beans in the container */
public class SessionUtil 
{
    /**
     * Root of the portable global JNDI namespace, built from the ear name EarUtils returns; beans
     * are listed two levels below it, module then bean.
     */
    public static final String CONTEXT_NAME = "java:global/" + EarUtils.getEarName();

    private static final Logger  LOGGER = Logger.getLogger(SessionUtil.class);

    private List<Object> deployedEjbList;
    /**
     * One bean appears under each of its annotated interfaces.
     */
    private Map<Class, Object> deployedEjbByInterface;

    /**
     * Created at class load; the protected constructor also stores itself here, so constructing a
     * subclass replaces the shared instance.
     */
    private static SessionUtil instance = new SessionUtil();

    /**
     * Rebuilds when the map is null or empty, so while no annotated bean is found, every call
     * scans JNDI again.
     */
    public static synchronized Map<Class, Object> getDeployedEjbByInterface()
    {
        if (instance.deployedEjbByInterface == null || instance.deployedEjbByInterface.isEmpty())
        {
            instance.initDeployedEjbByInterface();
        }

        return instance.deployedEjbByInterface;
    }

    public static synchronized List<Object> getEjbListImplementingInterface(Class anInterface)
    {
        List<Object> matchingEjbList = new LinkedList<Object>();
        for (Object ejbCandidate : instance.getDeployedEjbList())
        {
            if (ejbCandidate != null
                    && anInterface.isAssignableFrom(ejbCandidate.getClass())
                    && anInterface.isInstance(ejbCandidate))
            {
                matchingEjbList.add(ejbCandidate);
            }
        }
        return matchingEjbList;
    }

    /** Injects relevant session beans based on the @EJB annotations */
    public static <P> P injectDependencies(P pojo)
    {
        // Passes a null entity manager, so any @PersistenceContext field is set to null.
        return injectDependencies(pojo, null);
    }

    /**
     * Injects relevant session beans based on the @EJB annotations and injects the parameter
     * entityManager to member marked with @PersistenceContext
     */
    public static <P> P injectDependencies(P pojo, EntityManager entityManager)
    {
        // Session context and user transaction are passed as null, so matching @Resource fields
        // are set to null.
        return instance.injectDependencies(pojo, entityManager, null, null);
    }

    /** return session bean by interface name */
    public static <S> S getEjbByInterface(Class<S> interfaceClass)
    {
        // The cast is unchecked; the result is null when the retry in getEjbForField also misses.
        return (S) instance.getEjbForField(interfaceClass);
    }

    /** return session bean by JNDI name */
    public static <S> S getEjbByName(String jndiName)
    {
        // The context is closed on every path; a naming failure becomes IllegalArgumentException
        // carrying the name but not the cause.
        Context context = null;
        try
        {
            context = new InitialContext();
            return (S) context.lookup(jndiName);
        }
        catch (NamingException e)
        {
            throw new IllegalArgumentException("Failed to get ejb by name: " + jndiName);
        }
        finally
        {
            silentClose(context);
        }
    }

    protected SessionUtil()
    {
        instance = this;
    }

    /**
     * Scans JNDI once and keeps the list until reset clears it.
     */
    protected synchronized List<Object> getDeployedEjbList()
    {
        if (deployedEjbList == null)
        {
            deployedEjbList = initDeployedEjbList();
        }
        return deployedEjbList;
    }

    /**
     * Injects relevant session beans based on the @EJB annotations and injects the parameter
     * entityManager/sessionContext/userTransaction to member marked with @PersistenceContext/Resource.
     */
    protected <P> P injectDependencies(P pojo, EntityManager entityManager, SessionContext sessionContext,
            UserTransaction userTransaction)
    {
        // A null object is returned as null without scanning.
        if (pojo == null)
        {
            return null;
        } 

        Class clazz = pojo.getClass();
        // Walks from the runtime class up through each superclass, stopping before Object, so
        // fields declared in superclasses, private ones included, are injected too.
        while (!clazz.equals(Object.class))
        {
            for (Field field : clazz.getDeclaredFields())
            {
                if (field.isAnnotationPresent(EJB.class))
                {
                    // Each @EJB field must be declared as an interface, and the bean is found by
                    // that exact interface.
                    Class<?> fieldClass = getFieldInterface(clazz, field);
                    Object ejb = getEjbForField(fieldClass);
                    if (ejb == null)
                    {
                        throw new WfaException("No EJB was found matching field '" + field.getName()
                                + "' of class " + clazz);
                    }

                    assignEjbToField(pojo, clazz, field, ejb);
                }
                else if (field.isAnnotationPresent(PersistenceContext.class))
                {
                    Class<?> fieldClass = getFieldInterface(clazz, field);
                    // Only a field typed exactly EntityManager is accepted; it receives the passed
                    // entity manager, even when that is null.
                    if (!EntityManager.class.equals(fieldClass))
                    {
                        throw new WfaException("Field '" + field.getName() + "' of class "
                                + clazz + " is annotated with PersistenceContext but isn't EntityManager");
                    }
                    assignEjbToField(pojo, clazz, field, entityManager);
                }
                else if (field.isAnnotationPresent(Resource.class))
                {
                    Class<?> fieldClass = getFieldInterface(clazz, field);
                    // @Resource fields of other types are left untouched; a DataSource is looked
                    // up using the annotation's mappedName as the JNDI name.
                    if (DataSource.class.equals(fieldClass))
                    {
                        String dataSourceName = field.getAnnotation(Resource.class).mappedName();
                        assignEjbToField(pojo, clazz, field, getDataSource(dataSourceName));
                    }
                    else if (SessionContext.class.equals(fieldClass))
                    {
                        assignEjbToField(pojo, clazz, field, sessionContext);
                    }
                    else if (UserTransaction.class.equals(fieldClass))
                    {
                        assignEjbToField(pojo, clazz, field, userTransaction);
                    }
                }
            }

            clazz = clazz.getSuperclass();
        }

        return pojo;
    }

    private DataSource getDataSource(String dataSourceName)
    {
        InitialContext context = null;

        try
        {
            context = new InitialContext();
            return (DataSource) context.lookup(dataSourceName);
        }
        catch (ClassCastException | NamingException e)
        {
            // A missing name and a bound object that is not a DataSource are reported the same
            // way.
            throw new WfaException("Failed to get data-source :" + dataSourceName, e);
        }
        finally
        {
            silentClose(context);
        }
    }

    protected Object getEjbForField(Class<?> fieldClass)
    {
        Object obj =  getDeployedEjbByInterface().get(fieldClass);
        // not found: reload the deployed beans and retry once
        if(obj == null)
        {
            reset();
            obj =  getDeployedEjbByInterface().get(fieldClass);
        }
        // Null here, after the retry, is what injectDependencies turns into an exception.
        return obj;
    }

    /**
     * Locks the class like the other static accessors, so it cannot interleave with a rebuild in
     * getDeployedEjbByInterface.
     */
    public static synchronized void reset()
    {
        instance.deployedEjbList = null;
        instance.deployedEjbByInterface = null;
    }

    private List<Object> initDeployedEjbList()
    {
        InitialContext context = null;
        NamingEnumeration<NameClassPair> allWfaEjbNameAndClass = null;
        NamingEnumeration<NameClassPair> internalNamingEnumeration = null;
        try
        {
            context = new InitialContext();

            // The first level lists module names, and each module is then listed for its beans.
            allWfaEjbNameAndClass = context.list(CONTEXT_NAME);

            deployedEjbList = new LinkedList<Object>();
            Object ejb;

            while (allWfaEjbNameAndClass.hasMore())
            {
                NameClassPair jarNameAndClass = allWfaEjbNameAndClass.next();

                // Closes the previous module's enumeration before opening the next; the last one
                // is closed in finally.
                silentClose(internalNamingEnumeration);
                internalNamingEnumeration = context.list(CONTEXT_NAME + "/" + jarNameAndClass.getName());

                while (internalNamingEnumeration.hasMore())
                {
                    NameClassPair ejbNameAndClass = internalNamingEnumeration.next();
                    // In the portable JNDI syntax a bean is bound both plainly and as
                    // name!interface for each view, so skipping names with '!' keeps one entry per
                    // bean.
                    if (ejbNameAndClass.getName().indexOf('!') >= 0)
                    {
                        // we don't care about '!' entries
                        continue;
                    }

                    // Names that fail to resolve come back null from silentLookup and are skipped.
                    ejb = silentLookup(context, CONTEXT_NAME + "/" + jarNameAndClass.getName() + "/"
                            + ejbNameAndClass.getName());
                    if (ejb != null)
                    {
                        deployedEjbList.add(ejb);
                    }
                }
            }

            return deployedEjbList;
        }
        catch (NamingException e)
        {
            throw new WfaException("Failed to list EJBs in :" + CONTEXT_NAME, e);
        }
        finally
        {
            silentClose(allWfaEjbNameAndClass);
            silentClose(internalNamingEnumeration);
            silentClose(context);
        }
    }

    private void initDeployedEjbByInterface()
    {
        deployedEjbByInterface = new HashMap<Class, Object>();

        // prepare map with deployed ejbs by interface
        for (Object ejb : getDeployedEjbList())
        {
            // Only interfaces the bean's own class declares directly are checked; when two beans
            // share an interface, the later one in the list wins.
            for (Class anInterface : ejb.getClass().getInterfaces())
            {
                if (anInterface.getAnnotation(Remote.class) != null
                        || anInterface.getAnnotation(Local.class) != null)
                {
                    deployedEjbByInterface.put(anInterface, ejb);
                }
            }
        }
    }

    private Object silentLookup(Context context, String name)
    {
        try
        {
            return context.lookup(name);
        }
        catch (NamingException e)
        {
            // got id that isn't deployed in container
            return null;
        }
    }

    /**
     * Returns the declared field type, rejecting any field whose type is not an interface.
     */
    private Class<?> getFieldInterface(Class clazz, Field field)
    {
        Class<?> fieldClass = field.getType();

        if (!fieldClass.isInterface())
        {
            throw new WfaException("Field '" + field.getName() + "' of class " + clazz
                    + " isn't an interface");
        }
        return fieldClass;
    }

    /**
     * Opens access for the assignment and restores the previous flag afterwards, even when the set
     * fails.
     */
    private <P> void assignEjbToField(P pojo, Class clazz, Field field, Object ejb)
    {
        boolean fieldAccessible = field.isAccessible();
        field.setAccessible(true);
        try
        {
            field.set(pojo, ejb);
        }
        catch (Exception e)
        {
            throw new WfaException("Failed to inject EJB to member '" + field.getName() + "' of class: "
                    + clazz, e);
        }
        finally
        {
            field.setAccessible(fieldAccessible);
        }
    }

    /**
     * Close failures are logged rather than thrown, so calls from finally blocks cannot replace an
     * exception already in flight.
     */
    private static void silentClose(NamingEnumeration<NameClassPair> namingEnumeration)
    {
        if (namingEnumeration != null)
        {
            try
            {
                namingEnumeration.close();
            }
            catch (NamingException e)
            {
                LOGGER.error("Failed to close NamingEnumeration", e);
            }
        }
    }

    private static void silentClose(Context context)
    {
        if (context != null)
        {
            try
            {
                context.close();
            }
            catch (NamingException e)
            {
                LOGGER.error("Failed to close the context", e);
            }
        }
    }

}
