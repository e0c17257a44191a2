/*
 * Resolves JAXB ID references while a set of DAR entries is unmarshalled, so entities stored in
 * separate entries can point at one another. The constructor groups entry names by root entity
 * class; callers then loop on hasMoreEntries and unmarshalNextFile, which passes this resolver to
 * each unmarshal call. JAXB reports each object with an ID through bind and asks for referenced
 * objects through resolve. The returned Callable searches the bound objects, unmarshals further
 * entries of the target class on demand, and finally falls back to the supplied map of existing
 * objects, while root results collect in a set read by getResults.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.DarExtractor;
import com.soltevo.wfa.dar.JAXBWrapper;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.seldania.util.MapOfMaps;
import com.sun.xml.bind.IDResolver;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.ejb.EJB;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class UnmarshallerIDResolver extends IDResolver {

    private static Logger logger = Logger.getLogger(UnmarshallerIDResolver.class);
    /**
     * Objects bound so far, keyed first by their runtime class and then by ID.
     */
    private MapOfMaps<Class<?>, String, Object> ids = new MapOfMaps<>();
    /**
     * Entry names not yet unmarshalled, grouped by root class. The comparator makes the first key
     * the class with the lowest ROOT_CLASSES order, and a key is removed as soon as its list is
     * empty.
     */
    private Map<Class<? extends BaseEntity>, LinkedList<String>> darEntriesByClass = new TreeMap<>(new RootClassComparator());
    private Set<BaseEntity> results = new HashSet<>();
    private JAXBWrapper jaxbWrapper;
    private DarExtractor darExtractor;
    private List<String> darEntities;
    /**
     * Names of entries being unmarshalled right now. The stack grows past one entry when resolving
     * a reference unmarshals another entry from inside the current one, and its top is used as log
     * context.
     */
    private Stack<String> inProcessEntries = new Stack<>();
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private PolicyDao policyDao;
    /**
     * Objects from outside the DAR, looked up by reference ID only after the DAR itself has failed
     * to supply a match.
     */
    private Map<String, Object> uuidToObjectMap;

    public UnmarshallerIDResolver(JAXBWrapper jaxbWrapper, DarExtractor darExtractor, List<String> darEntities, Map<String, Object> uuidToObjectMap) {
        this.jaxbWrapper = jaxbWrapper;
        this.darExtractor = darExtractor;
        this.darEntities = darEntities;
        SessionUtil.injectDependencies(this);
        this.uuidToObjectMap = uuidToObjectMap;

        // Entries whose name prefix matches no root class are skipped, so this resolver never
        // unmarshals them. Within a class, names keep their order from darEntities.
        for (String darEntity : this.darEntities) {
            Class<? extends BaseEntity> keyClass = getClassByType(darEntity);
            if (keyClass == null) {
                continue;
            }
            if (!darEntriesByClass.containsKey(keyClass)) {
                darEntriesByClass.put(keyClass, new LinkedList<String>());
            }
            darEntriesByClass.get(keyClass).add(darEntity);
        }
    }

    public void bind(String id, Object object) throws SAXException {
        if (logger.isDebugEnabled()) {
            logger.debug("[" + (inProcessEntries.isEmpty() ? " " : inProcessEntries.peek()) + "] Binding id='" + id + "' ; object=" + object);
        }
        if (ids.containsKey(object.getClass())) {
            ids.get(object.getClass()).put(id, object);
        } else {
            ids.put(object.getClass(), id, object);
        }
    }

    /**
     * No lookup happens here. It runs when JAXB invokes the returned Callable, which may be
     * invoked again later if the first invocation returns null.
     */
    public Callable<?> resolve(String id, Class targetClass) throws SAXException {
        return new MyCallable(id, targetClass);
    }

    public boolean hasMoreEntries() {
        return !darEntriesByClass.isEmpty();
    }

    public void unmarshalNextFile() {
        // Takes the root class that sorts first. With no entries left, the iterator throws
        // NoSuchElementException, so check hasMoreEntries first.
        unmarshalNextFile(darEntriesByClass.keySet().iterator().next());
    }

    public void unmarshalNextFile(Class<? extends BaseEntity> rootClass) {
        // The entry is removed before unmarshalling, so a nested unmarshal started from a
        // reference inside it cannot pick the same entry again. Because of removeLast, a class's
        // entries are handled from the end of darEntities backwards.
        String darEntry = darEntriesByClass.get(rootClass).removeLast();
        if (darEntriesByClass.get(rootClass).isEmpty()) {
            darEntriesByClass.remove(rootClass);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[" + (inProcessEntries.isEmpty() ? " " : inProcessEntries.peek()) + "] Unmarshalling DAR entry: " + darEntry);
        }
        // Stays pushed for the whole unmarshal, so nested resolutions see this entry as in
        // process.
        inProcessEntries.push(darEntry);
        try (InputStream inputStream = darExtractor.getEntityInputStream(darEntry)) {

            Object data = jaxbWrapper.unmarshal(inputStream, this);
            // Only the root object of each entry goes into results; objects nested inside it are
            // known only through bind.
            results.add((BaseEntity) data);
        } catch (Exception e) {
            throw new DarException("Failed to unmarshal " + darEntry + " (in process dar entries " + inProcessEntries + ")", e);
        }
        inProcessEntries.pop();
    }

    public Set<BaseEntity> getResults() {
        return results;
    }

    private Object lookup(String id, Class targetClass) {
        Object result;
        // If anything of exactly targetClass has been bound, only that class's IDs are searched,
        // so a match stored under a subclass is not found. Otherwise getByName scans every bound
        // class.
        if (ids.containsKey(targetClass)) {
            result = ids.get(targetClass, id);
        } else {
            result = getByName(id);
            // For an untyped reference, a bound TabularWorkflow is returned as a WorkflowHeader
            // copy of its fields rather than as the workflow itself.
            if (targetClass.equals(Object.class) && result instanceof TabularWorkflow) {
                result = getWorkflowHeaderObjectFromWorkflow((TabularWorkflow) result);
            }
        }
        return result;
    }

    private WorkflowHeader getWorkflowHeaderObjectFromWorkflow(TabularWorkflow workflow) {
        return new WorkflowHeader(workflow.getId(), workflow.getUuid(), workflow.getName(), workflow.getDescription(),
                workflow.isReadyForProduction(), workflow.getUpdatedBy(), workflow.getLockedBy(), workflow.getUpdatedOn(), workflow.getCertification(), workflow.getSchemeNames());
    }

    private Object getByName(String name) {
        // Linear scan over all bound IDs. The first match in map iteration order wins, and null
        // means the ID was never bound.
        for (Map.Entry<Class<?>, Map<String, Object>> entry : ids.entrySet()) {
            for (Map.Entry<String, Object> stringObjectEntry : entry.getValue().entrySet()) {
                if (name.equals(stringObjectEntry.getKey())) {
                    return stringObjectEntry.getValue();
                }
            }
        }
        return null;
    }

    private class MyCallable implements Callable {

        private final String id;
        private final Class targetClass;
        /**
         * Set to 2nd after every invocation, so a repeated invocation of the same Callable can
         * reach the fallback map.
         */
        private String call = "1st";

        public MyCallable(String id, Class targetClass) {
            this.id = id;
            this.targetClass = targetClass;
        }

        @Override
        public Object call() throws SAXException {
            Object result = lookup(id, targetClass);
            logger.debug("[" + (inProcessEntries.isEmpty() ? " " : inProcessEntries.peek()) + "] Resolve-Callable, " + call + " call - lookup id='" + id + "' ; targetClass=" + targetClass.getSimpleName() + " ; result: " + result);
            if (result == null) {
                // unmarshal the remaining DAR entries of the target class on demand until the reference is found
                if (BaseEntity.class.isAssignableFrom(targetClass) && darEntriesByClass.containsKey(targetClass)) {
                    do {
                        // Needed because unmarshalNextFile drops the class's key once its last
                        // entry is taken; without this check the next pass would read a missing
                        // list.
                        if (!darEntriesByClass.containsKey(targetClass)) {
                            break;
                        }
                        try {
                            unmarshalNextFile(targetClass);
                        } catch (Exception e) {
                            throw new SAXException("Failed to resolve reference - id '" + id + "' , target class '" + targetClass.getSimpleName() + "' - " + e.getMessage(), e);
                        }
                        result = lookup(id, targetClass);
                        logger.debug("[" + (inProcessEntries.isEmpty() ? " " : inProcessEntries.peek()) + "] Resolve-Callable, " + call + " call - lookup id='" + id + "' ; targetClass=" + targetClass.getSimpleName() + " ; result: " + result);
                    } while (result == null);
                } else {
                    // The target is not a root class with pending entries, so the lookup is
                    // repeated and call becomes 2nd, which lets the fallback map be tried right
                    // away.
                    result = lookup(id, targetClass);
                    call = "2nd";
                }
                if (result == null) {
                    // Not found in the DAR: fall back to the given existing entities.
                    if ("2nd".equals(call) || ("1st".equals(call) && darEntities.isEmpty())) {
                        result = uuidToObjectMap.get(id);
                        if (Object.class.equals(targetClass) && result instanceof TabularWorkflow) {
                            result = getWorkflowHeaderObjectFromWorkflow((TabularWorkflow) result);
                        }
                        if (result == null) {
                            if (!Object.class.equals(targetClass) || inProcessEntries.empty()) {
                                if (!UserInput.class.equals(targetClass)) {
                                    // Unresolved Object references inside an entry being unmarshalled and
                                    // unresolved UserInput references are left as null.
                                    throw new SAXException("Failed to resolve reference - id '" + id + "' , target '" + targetClass.getSimpleName() + "'");
                                }
                            }
                        } else {
                            // Binding the fallback object lets later lookups of the same ID hit
                            // the bound map. It is stored under its own runtime class, so a
                            // converted workflow is stored as WorkflowHeader.
                            bind(id, result);
                        }
                    }
                }
            }
            call = "2nd";
            return result;
        }
    }

    private static class RootClassComparator implements Comparator<Class<? extends BaseEntity>>, Serializable {

        @Override
        public int compare(Class<? extends BaseEntity> o1, Class<? extends BaseEntity> o2) {
            // Null classes sort before any class.
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            if (EntityImporterImpl.ROOT_CLASSES.containsKey(o1) && EntityImporterImpl.ROOT_CLASSES.containsKey(o2)) {
                if (EntityImporterImpl.ROOT_CLASSES.get(o1).order == EntityImporterImpl.ROOT_CLASSES.get(o2).order) {
                    return o1.getSimpleName().compareTo(o2.getSimpleName());
                }
                // A lower ROOT_CLASSES order sorts first, for example order 1 before order 3, and
                // equal orders are broken by simple name.
                return EntityImporterImpl.ROOT_CLASSES.get(o1).order < EntityImporterImpl.ROOT_CLASSES.get(o2).order ? -1 : 1;
            } else {
                // not supposed to have non root classes at this point. Use this to generate consistent result.
                return o1.getSimpleName().compareTo(o2.getSimpleName());
            }
        }
    }

    private Class<? extends BaseEntity> getClassByType(String type) {
        for (Class<? extends BaseEntity> rootClass : EntityImporterImpl.ROOT_CLASSES.keySet()) {
            // Compares the text before the first underscore, so an entry named Policy_12.xml maps
            // to a root class whose simple name is Policy. A name with no underscore is compared
            // whole, and the first matching root class is returned.
            if (type.split("_")[0].equals(rootClass.getSimpleName())) {
                return rootClass;
            }
        }
        return null;
    }

}
