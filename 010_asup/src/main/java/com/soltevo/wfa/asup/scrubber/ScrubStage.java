package com.soltevo.wfa.asup.scrubber;

/**
 * Every logical operation in the scrub process is a ScrubStage. In addition to
 * basic stage sequencing, there is also a possibility to go back to stage0
 * which is quite an aggressive transition.
 */
public abstract class ScrubStage
{
    protected static final char ACCENT = '`';
    protected static final char SINGLE_QUOTE = '\'';
    protected static final char OPEN_BRACKET = '(';
    protected static final char CLOSE_BRACKET = ')';
    protected static final char COMMA = ',';
    protected static final char SEMI_COLON = ';';
    protected static final char BACKSLASH = '\\';
    protected static final char LF = '\n';
    protected static final char CR = '\r';
    protected static final char SPACE = ' ';
    protected static final char TAB = '\t';
    protected ScrubMaster scrubber;
    /**
     * Set by the stage that found the table and passed on by DbDumpFileScrubber.doAction. Cleared
     * when the scan returns to stage 0.
     */
    protected TableInfo foundTable;

    protected ScrubStage(ScrubMaster scrubber)
    {
        this.scrubber = scrubber;
    }

    /**
     * The byte is compared with ASCII char constants. Non-ASCII bytes are negative and never equal
     * these.
     */
    static boolean isSpaceDelimiter(byte b)
    {
        return (b == SPACE || b == LF || b == CR || b == TAB);
    }

    /**
     * Process.
     *
     * @param b
     *            Current byte available
     * @return the post process action
     */
    abstract PostProcessAction process(byte b);

    /**
     * Clear.
     */
    protected void clear()
    {
        foundTable = null;
    }
}
