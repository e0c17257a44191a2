/*
 * Lucene analyzer that keeps only identifiers directly followed by an opening parenthesis, then
 * passes them through StandardFilter and LowerCaseFilter. For "foo(bar) + Baz (1)" it emits "foo"
 * and "baz"; "bar" is dropped because no "(" follows it. Both createComponents overloads build the
 * same chain; only the Reader variant attaches the reader itself.
 */
package com.soltevo.wfa.common.entity;

import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.standard.StandardFilter;

public class FunctionNameAnalyzer  extends Analyzer {

    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {

        // Group 1 selects only the word before optional whitespace and "(", so the parenthesis is
        // not part of the token.
        Tokenizer source = new PatternTokenizer(Pattern.compile("(\\w+)\\s*\\("), 1);
        source.setReader(reader);
        TokenStream sink = new StandardFilter(source);
        sink = new LowerCaseFilter(sink);

        return new TokenStreamComponents(source, sink);
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {

        // No reader is set here; Lucene supplies it to the tokenizer when a token stream is
        // requested.
        Tokenizer source = new PatternTokenizer(Pattern.compile("(\\w+)\\s*\\("), 1);
        TokenStream sink = new StandardFilter(source);
        sink = new LowerCaseFilter(sink);

        return new TokenStreamComponents(source, sink);

    }
}
