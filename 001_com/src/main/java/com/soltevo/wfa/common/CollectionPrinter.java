package com.soltevo.wfa.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This uils class offers methods to convert a collection objects to a string. The string is formed by concatenating
 * string representation of every object of the collection separated by a specified separator. String representation of
 * each object is a result of {@link String#valueOf(Object)} method. It is possible to use also a custom comperator for
 * sorting the objects according to the implemented comperator logic. In addition, custom string format can be applied
 * for formatting the string representation of the objects
 * 
 * This class is type-safe and also has a flavor that doesn't enforce typing. As a result, it is possible to use the
 * same printer for collection of all type objects and also for {@code null} collections (assuming the default
 * comperator).
 * 
 * @param <E>
 * 
 */
public class CollectionPrinter<E> {
    /**
     * These shared printers sort by each element's text and apply no template.
     */
    public static final CollectionPrinter<Integer> INTEGER = new CollectionPrinter<>(",");
    public static final CollectionPrinter<String> STRING = new CollectionPrinter<>(",");
    public static final CollectionPrinter<String> STRING_SPACE = new CollectionPrinter<>(", ");
    
    private String separator;
    private Comparator<E> comparator;
    private Matcher template;
    
    /**
     * Creates a printer with a specified separator, comperator and string format.
     * 
     * @param separator The string that separates the objects in the result string
     * @param comparator The comparator used to sort the objects in a list
     * @param template String format to use while converting objects to the result string. In order to specify the
     *        location of the object's string within the template (format) a keyword {@code {0}} must be placed where
     *        the object text should be replaced by. Note - this parameter is optional and {@code null} values are
     *        permitted.
     */
    public CollectionPrinter(String separator, Comparator<E> comparator, String template) {
        this.separator = separator;
        this.comparator = comparator;
        // The template is compiled once into a Matcher. format replaces every {0} in it, and a
        // null template turns formatting off.
        this.template = (template != null) ? Pattern.compile("\\{0\\}").matcher(template) : null;
    }
    
    /**
     * 
     * This constructor creates a default printer, which prints a list of {@code Comperable} objects on a single line, joining the
     * elements with the provided {@code separator}.
     * 
     * @param separator
     */
    public CollectionPrinter(String separator, String template) {
        this(separator, null, template);
        // The comparator is set after delegation, so this and the shorter constructors always sort
        // by text. Only the three-argument constructor can leave the output unsorted, by passing
        // null.
        this.comparator = new DefaultComperator(); 
    }
    
    /**
     * 
     * This constructor creates a default printer, which prints a list of {@code Comperable} objects on a single line, joining the
     * elements with the provided {@code separator}. No formatting is applied.
     * 
     * @param separator
     */
    public CollectionPrinter(String separator) {
        this(separator, null);
    }
    
    /**
     * This constructor creates a default printer, which prints a list of {@code Comparable} objects on a single line, joining the
     * elements with comma. No formatting is applied.
     */
    public CollectionPrinter() {
        this(",");
    }
    
    /**
     * Converts the input array into a string by concatenating string representation of every
     * object of the collection separated by a specified separator. String representation of each object is a result of
     * {@link String#valueOf(Object)} method. Before the concatenation the objects are sorted by the printer comparator.
     * 
     * @param array The array of objects to convert to a string
     * @return The string with a separated string representation of the objects in the array, sorted by the printer
     *         comparator if specified.
     */
    @SafeVarargs
    public final String toString(E... array) {
        // Arrays.asList yields a Collection, so this resolves to the sorting overload, not the
        // Iterable one.
        return toString(Arrays.asList(array));
    }
    
    /**
     * For the specified iterable, the function prepares a string representation based on the iterates values.
     * 
     * @param iterable
     * @return
     */
    public String toString(Iterable<E> iterable) {
        // A null or empty input gives "", never null.
        if (iterable == null || !iterable.iterator().hasNext()) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        Iterator<E> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            // Elements whose text is null are skipped. No separator is added for them, so ["a",
            // null, "b"] prints "a,b".
            String s = format(text(iterator.next()));
            // ignore null values
            if (s == null) {
                // drop the trailing separator, if anything was appended before
                if (!iterator.hasNext() && builder.length() >= separator.length()) {
                    builder.delete(builder.length() - separator.length(), builder.length());
                }
                continue;
            }
            builder.append(s);
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Converts the input collection into a string by concatenating string representation of every object of the
     * collection separated by a specified separator. String representation of each object is a result of
     * {@link String#valueOf(Object)} method. Before the concatenation the objects are sorted by the printer comparator.
     * 
     * @param collection The collection of objects to convert to a string. If it is set to {@code null} the resulted
     *        string will be empty.
     * @return The string with a separated string representation of the objects in the collection. The objects are
     *         sorted by the printer comparator if specified.
     */
    public String toString(Collection<E> collection) {
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        
        // check for a collection with a single object and return it's string if possible
        if (collection.size() == 1) {
            E element = collection.iterator().next();
            String text = format(text(element));
            return ((text == null) ? "" : text);
        }
        
        // Sorting works on a copy, so the caller's collection keeps its order.
        return toString(sort(collection));
    }
    
    /**
     * Formats an objects within its collection to a string. The format specific template that are received in the
     * constructor are applied on the input string in order to transform the original format of the object to the
     * format, by which the objects have to be displayed.
     * 
     * @param text The string representation of the object
     * @return The string that represents the object after formating
     */
    protected String format(String text) {
        // quoteReplacement keeps "$" and "\" in the text literal. With template "[{0}]", "a$b"
        // becomes "[a$b]". replaceAll resets the matcher, so each call starts afresh.
        return (template == null || text == null) ? text : template.replaceAll(Matcher.quoteReplacement(text));
    }
    
    /**
     * Converts the input collection into a string by concatenating string representation of every object of the
     * collection separated by a specified separator. String representation of each object is a result of
     * {@link String#valueOf(Object)} method. Unlike {@link #toString(Collection)}, the objects of the input collection
     * are not sorted.
     * 
     * @param collection The collection of objects to convert to a string
     * @return The string with a concatenated string representation of the objects in the collection
     */
    public String toStringNoSort(Collection<E> collection) {
        // The cast selects the Iterable overload, which keeps the collection's iteration order.
        return toString((Iterable<E>) collection);
    }
    
    /**
     * Sorts the collection by the printer comparator. If the comparator is not specified, the collection is returned
     * unsorted.
     * 
     * @param collection The collection to sort
     * @return The sorted collection
     */
    private Iterable<E> sort(Collection<E> collection) {
        if (comparator == null || collection == null || collection.size() <= 1) {
            return collection;
        }
        
        // Collections.sort is stable, so elements that compare equal keep their original relative
        // order.
        List<E> list = new ArrayList<E>(collection);
        Collections.sort(list, comparator);
        
        return list;
    }
    
    /**
     * This method provides an string representation of elements in the list. It is encouraged to override this, if
     * the collection is not list of {@code Strings}.
     * 
     * @param element
     * @return
     */
    public String text(E element) {
        // Overriding this changes both the printed text and the default sort key, because
        // DefaultComperator also compares text().
        if (element == null) {
            return null;
        }
        return String.valueOf(element);
    }
    
    
    /**
     * Orders by text(), with null texts first. Texts "b", null, "a" sort as null, "a", "b", and
     * the null is then dropped when printing.
     */
    private class DefaultComperator implements Comparator<E> {
        
        @Override
        public int compare(E o1, E o2) {
            String text1 = text(o1);
            String text2 = text(o2);
            if (text1 == null) {
                return (text2 == null ? 0 : -1);
            }
            if (text2 == null) {
                return 1;
            }
            
            // String.compareTo is case-sensitive and character-wise, so "B" sorts before "a" and
            // "10" before "9".
            return text1.compareTo(text2);
        }
    }
}
