/*
 * Builds the Lucene token chain used for text analysis: a standard tokenizer, the standard filter,
 * lowercasing, English stop-word removal, then n-grams of 2 to 100 characters. Both overloads
 * build the same chain; the Reader overload also attaches the given reader to the tokenizer.
 */
package com.soltevo.wfa.common.entity;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.ngram.NGramTokenFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class WfaAnalyzer extends Analyzer {

    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer source = new StandardTokenizer();
        source.setReader(reader);
        TokenStream sink;
        sink = new StandardFilter(source);
        sink = new LowerCaseFilter(sink);
        // Stop words are removed while still whole, before they are split into grams.
        sink = new StopFilter(sink, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
        // Each remaining term becomes its substrings of 2 to 100 characters, so "disk" yields di,
        // is, sk, dis, isk and disk.
        sink = new NGramTokenFilter(sink, 2, 100);
        return new TokenStreamComponents(source, sink);
    }

    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer source = new StandardTokenizer();
        TokenStream sink;
        sink = new StandardFilter(source);
        sink = new LowerCaseFilter(sink);
        sink = new StopFilter(sink, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
        sink = new NGramTokenFilter(sink, 2, 100);
        return new TokenStreamComponents(source, sink);
    }

}
