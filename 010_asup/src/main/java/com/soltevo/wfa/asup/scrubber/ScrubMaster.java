package com.soltevo.wfa.asup.scrubber;

/**
 * Information about the parsing of dump file. It provides the tables to scrub
 * and the current offsets, and records the ranges to scrub.
 */
public interface ScrubMaster
{

    /**
     * Gets the tables to scrub.
     * 
     * @return the tables to scrub
     */
    public abstract TableInfo[] getTablesToScrub();

    /**
     * Gets the starting offset where the column value to scrub starts, i.e.
     * the offset just after the byte being processed.
     * 
     * @return the offset
     */
    public abstract long getStartOffset();

    /**
     * Gets the ending offset where the column value to scrub ends, i.e. the
     * offset of the byte being processed.
     * 
     * @return the offset
     */
    public abstract long getEndOffset();

    /**
     * Record scrub from the given offsets
     * 
     * @param startOffset
     *            - Where to start scrub
     * @param endOffset
     *            - Where to end scrub (exclusive)
     */
    public abstract void recordScrub(long startOffset, long endOffset);

}
