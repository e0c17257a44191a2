package com.soltevo.wfa.engine.workflow.table;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Orders workflows by their custom URI path. Workflows without a path come first;
 * otherwise paths with more segments, then with more segments that are not user
 * inputs ({...}), then with more characters in those segments, sort later.
 */
public class TabularWorkflowCustomUriPathSorter implements Comparator<TabularWorkflow> {

    @Override
    public int compare(TabularWorkflow o1, TabularWorkflow o2) {
        String cUriPath1 = o1.getCustomUriPath();
        String cUriPath2 = o2.getCustomUriPath();
        
        // StringUtils.isEmpty treats null and "" alike.
        if (StringUtils.isEmpty(cUriPath1) && StringUtils.isEmpty(cUriPath2)) {
            return 0;
        } else if (StringUtils.isEmpty(cUriPath1)) {
            return -1;
        } else if (StringUtils.isEmpty(cUriPath2)) {
            return 1;
        } 
        
        
        // Example: "/a/{id}" splits to "", "a", "{id}", giving three segments. The leading empty
        // segment counts as a non-input segment of length 0. Trailing empty segments are dropped.
        String[] uriSegs1 = cUriPath1.split("/");
        String[] uriSegs2 = cUriPath2.split("/");
        
        if (uriSegs1.length > uriSegs2.length) {
            // more path segs in 1 ; sorts after 2
            return 1;
        } else if (uriSegs2.length > uriSegs1.length) {
            // more path segs in 2 ; sorts after 1
            return -1;
        }  
        
        // pass through both paths segment by segment, counting the segments
        // that are not user inputs ({id} pattern) and their total length
        int nonIdSegs1 = 0, nonIdSegs2 = 0, nonIdSegLen1 = 0, nonIdSegLen2 = 0;
        // Both arrays have the same length here, so indexing the second array is in range.
        for (int i =0 ; i < uriSegs1.length; i++) {
            String seg1 = uriSegs1[i];
            String seg2 = uriSegs2[i];
            boolean isSeg1Id = isUserInput(seg1);
            boolean isSeg2Id = isUserInput(seg2);
            
            if (!isSeg1Id) {
                nonIdSegs1++;
                nonIdSegLen1 += seg1.length();                
            }
            if (!isSeg2Id) {
                nonIdSegs2++;
                nonIdSegLen2 += seg2.length();                
            }
        }
        
        if (nonIdSegs1 > nonIdSegs2) return 1;
        if (nonIdSegs2 > nonIdSegs1) return -1;
        if (nonIdSegLen1 > nonIdSegLen2) return 1;
        if (nonIdSegLen2 > nonIdSegLen1) return -1;
        
        // if everything up to this point is same
        // then choose any 
        return 0;
    }
    
    /**
     * Only a whole segment wrapped in braces counts. "{}" qualifies, but "{" and "x{id}" do not.
     */
    public static boolean isUserInput(String uriSeg) {
        return (uriSeg.startsWith("{") && uriSeg.endsWith("}"));
    }

}
