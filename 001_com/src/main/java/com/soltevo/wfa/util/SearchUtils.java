/*
 * Runs Hibernate Search full-text queries on one entity class and returns projected results.
 * searchEntitiesFromType gets the dotted paths of the class's indexed fields from searchFieldsMap,
 * building them once through findSearchFields. It then passes these paths to search, either once
 * as a phrase or once per keyword. search builds the Lucene query, adds the optional restricted
 * filter, and applies the projection and the transformer. findSchemeNamePath works on its own,
 * finding the embedded path that leads to a Scheme's name.
 */
package com.soltevo.wfa.util;

import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.persistence.HibernateUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.search.Query;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.query.dsl.PhraseMatchingContext;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.hibernate.search.query.dsl.TermMatchingContext;
import org.hibernate.transform.ResultTransformer;

public class SearchUtils {

    /**
     * Keyed by entity class; two concurrent first calls may both build the list, and the later put
     * replaces the earlier one.
     */
    public static final Map<Class, List<String>> searchFieldsMap = new ConcurrentHashMap<Class, List<String>>();

    public static List<SearchResult> searchEntitiesFromType(String criteria, Class aClass, EntityManager entityManager, String[] returnedAttribute, ResultTransformer transformer, String restricted)
    {

            List<String> searchField = searchFieldsMap.get(aClass);
            if (searchField == null) {
                searchField = new ArrayList<String>();
                findSearchFields(aClass, searchField, "", true);
                searchFieldsMap.put(aClass, searchField);
            }


            // Criteria wrapped in matching double or single quotes are searched as one phrase
            // across all fields, so "disk full" in quotes searches the phrase disk full, and a
            // lone quote character becomes an empty phrase.
            if ((criteria.startsWith("\"") && criteria.endsWith("\"")) || (criteria.startsWith("'") && criteria.endsWith("'"))) {
                // search with sentence (and different fields) if parameter is quoted
                criteria = criteria.length() > 1 ? criteria.substring(1, criteria.length() - 1) : "";
                return search(criteria, aClass, entityManager, returnedAttribute, searchField.toArray(new String[]{}), transformer, restricted, true);
            }
            // else search with keyword
            String[] split = criteria.split("[^\\dA-Za-z.]");
            List<SearchResult> results = null;
            for (String searchStr : split) {
                if (searchStr.isEmpty()) {
                    continue;
                }
                List<SearchResult> currentResults = search(searchStr, aClass, entityManager, returnedAttribute, searchField.toArray(new String[]{}), transformer, restricted, false);
                if (results == null) {
                    results = currentResults;
                }
                else {
                    // Each keyword narrows the set, keeping only results found, by equals, in both
                    // lists, so every keyword must match.
                    results = (List<SearchResult>) CollectionUtils.intersection(results, currentResults);
                }
            }
            // Criteria with no usable keyword, such as "--", give an empty list.
            return results == null ? new ArrayList<SearchResult>() : results;



    }

    public static void findSearchFields(Class aClass, List<String> searchField, String parent, boolean init) {
        List<Field> allFields = new ArrayList<Field>();
        // Only the class's own fields and those of its direct superclass are scanned, not further
        // ancestors.
        allFields.addAll(Arrays.asList(aClass.getDeclaredFields())); // add fields defined in this class
        Class parentClass = aClass.getSuperclass();
        if (parentClass != null && ! parentClass.getName().equals(Object.class.getName())) {
            allFields.addAll(Arrays.asList(parentClass.getDeclaredFields())); // add fields defines in parent class
        }
        for (Field field: allFields) {
            // Below the top level (init false), RootSearchField fields are skipped, so they count
            // only on the class the search starts from.
            if (!init && (field.getAnnotation(RootSearchField.class) != null)) {
                continue;
            }
            if ( field.getAnnotation(org.hibernate.search.annotations.Field.class) != null){
                // Fields carrying Hibernate Search's @Field are added under the dotted prefix of
                // the embedding path.
                searchField.add(parent + field.getName());
            }
            if (field.getAnnotation(IndexedEmbedded.class) != null) {
                Type type = field.getGenericType();
                // Embedded fields recurse with the prefix name., and collections use their first
                // type argument. For example, an @IndexedEmbedded List<Volume> volumes, where
                // Volume has a @Field label, adds volumes.label.
                String newParent = (! parent.isEmpty() ? (parent + field.getName() + ".") :  field.getName() + "." ) ;
                if (type instanceof ParameterizedType && Collection.class.isAssignableFrom(field.getType())) {
                    ParameterizedType pType = (ParameterizedType) type;
                    findSearchFields((Class)(pType.getActualTypeArguments()[0]), searchField, newParent, false);
                }
                else {
                    findSearchFields(field.getType(), searchField, newParent, false);
                }
            }
        }
    }

    public static String findSchemeNamePath(Class aClass) {
        if ("com.soltevo.wfa.finders.model.scheme.Scheme".equals(aClass.getName())) {
            return "name";
        }
        for (Field field : aClass.getDeclaredFields()) {

            if (field.getAnnotation(IndexedEmbedded.class) != null) {
                String typePath = null;
                Type type = field.getGenericType();
                if (type instanceof ParameterizedType && Collection.class.isAssignableFrom(field.getType())) {
                    ParameterizedType pType = (ParameterizedType) type;
                    typePath = findSchemeNamePath((Class) (pType.getActualTypeArguments()[0]));
                }
                else {
                    typePath = findSchemeNamePath(field.getType());
                }
                if (typePath != null) {
                    return field.getName() + "." + typePath;
                }
            }
        }
        return null;
    }


    private static List<SearchResult> search(String criteria, Class aClass, EntityManager entityManager, String[] returnedAttribute, String[] searchFields, ResultTransformer transformer, String restricted, boolean isSentence){
        FullTextEntityManager fullTextEntityManager =
                Search.getFullTextEntityManager(entityManager);

        QueryBuilder queryBuilder = fullTextEntityManager.getSearchFactory()
                .buildQueryBuilder().forEntity( aClass ).get();

        Query query;
        if (isSentence) {
            // Phrase queries start on searchFields[0] and add the others, so at least one search
            // field is needed; an empty array throws ArrayIndexOutOfBoundsException.
            PhraseMatchingContext phraseMatchingContext = queryBuilder.phrase().onField(searchFields[0]);
            if (searchFields.length > 1) {
                for (int i=1; i<searchFields.length; i++) {
                    phraseMatchingContext.andField(searchFields[i]);
                }
            }
            // The analyzer is bypassed, so the text is lowercased here instead.
            query = phraseMatchingContext.ignoreAnalyzer().sentence(criteria.toLowerCase()).createQuery();
        }
        else {
             // Keyword mode matches the single token on all fields at once; the cast gives access
             // to matching after ignoreAnalyzer.
             query = ((TermMatchingContext) queryBuilder.keyword().onFields(searchFields).ignoreAnalyzer()).matching(criteria.toLowerCase()).createQuery();
        }
        if ( restricted != null ){
            // not() negates the must clause, so hits must match the text query and must not fall
            // in the range above 0 on the restricted field.
            query = queryBuilder.bool()
                    .should( query ).must(queryBuilder.range().onField( restricted ).above( 0 ).createQuery())
                    .not().createQuery();
        }

        FullTextQuery fullTextQuery = fullTextEntityManager.createFullTextQuery( query, aClass  );

        // Projects returnedAttribute, and the transformer shapes each row before
        // HibernateUtils.getResultListAndCast returns the list.
        fullTextQuery.setProjection(returnedAttribute);
        fullTextQuery.setResultTransformer(transformer);
        return HibernateUtils.getResultListAndCast(fullTextQuery);
    }


}
