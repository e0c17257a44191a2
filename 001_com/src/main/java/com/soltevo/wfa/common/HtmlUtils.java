package com.soltevo.wfa.common;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlUtils {
    /**
     * "\r\n" comes first in the alternation, so a Windows line break becomes one <BR>, not two.
     */
    public static final Pattern CRLF_PATTERN = Pattern.compile("\r\n|\n|\r");
    
    /**
     * Escapes HTML in given string, handling nulls and converting line breaks to &lt;BR&gt;
     * 
     * @param original
     * @return
     */
    public static String handleCRLFs(String original) {
        // Handle null, escape the description string and convert CRLFs to <BR>
        String escaped = StringEscapeUtils.escapeHtml(org.apache.commons.lang.StringUtils.defaultString(original));
        // Escaping runs before the replacement, so the inserted <BR> tags stay unescaped.
        // "a<b\r\nc" becomes "a&lt;b<BR>c", and null becomes "".
        return CRLF_PATTERN.matcher(escaped).replaceAll("<BR>");
    }
    
    public static String checkMark(boolean checked) {
        return checked ? "&#x2713;" : "";
    }
}
