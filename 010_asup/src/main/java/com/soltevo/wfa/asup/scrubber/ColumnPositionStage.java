/*
 * Reads the column list that follows a matched table name, byte by byte, and reports each
 * backquoted column name with its zero-based position to the table found by the previous stage,
 * via updateColumnPosition. The driver feeds bytes to process and moves to the value-scanning
 * stage when MOVE_TO_NEXT_STAGE comes back. clear resets the parse state between statements.
 */
package com.soltevo.wfa.asup.scrubber;

/**
 * Scrub stage 2: The logic in here is to find the column position of columns
 * that need scrubbing. This logic is similar to {@link TableFinderStage}
 * logic.
 */
public class ColumnPositionStage extends ScrubStage
{
    /**
     * Name bytes past this length are dropped by appendToColumnName, so a longer name is reported
     * cut to its first 256 bytes.
     */
    private static final int MAX_COLUMN_NAME_SIZE = 256;
    /**
     * Reused for every name and never zeroed; only the first currentColumnIndex bytes are valid.
     */
    private byte[] currentColumnName = new byte[MAX_COLUMN_NAME_SIZE];
    private boolean openBracket;
    private boolean inAccent;
    private int currentColumnIndex;
    private int currentColumnPosition;

    protected ColumnPositionStage(ScrubMaster scrubber)
    {
        super(scrubber);
        clear();
    }

    @Override
    PostProcessAction process(byte b)
    {
        PostProcessAction postAction = PostProcessAction.STAY_IN_CURRENT_STAGE;
        switch (b)
        {
            case ACCENT :
            // A closing backquote passes the name length as currentColumnIndex; for example
            // (`id`,`password`) reports id at position 0 and password at 1, and the closing
            // bracket then ends the stage.
            if (inAccent)
            {
                // Completed column name
                // Reset Index
                foundTable.updateColumnPosition(currentColumnName,
                        currentColumnIndex, currentColumnPosition);
                currentColumnIndex = 0;
                inAccent = false;
            }
            else
            {
                inAccent = true;
            }
            break;
            case OPEN_BRACKET :
            if (inAccent)
            {
                appendToColumnName(b);
            }
            else
            {
                openBracket = true;
            }
            break;
            case COMMA :
            if (inAccent)
            {
                appendToColumnName(b);
            }
            else
            {
                currentColumnPosition++;
                currentColumnIndex = 0;
            }
            break;
            case CLOSE_BRACKET :
            if (inAccent)
            {
                appendToColumnName(b);
            }
            else
            {
                openBracket = false;
                postAction = PostProcessAction.MOVE_TO_NEXT_STAGE;
            }
            break;
            default :
            if (!isSpaceDelimiter(b))
            {
                // Name bytes are collected only inside both a bracket and backquotes.
                if (openBracket && inAccent)
                {
                    appendToColumnName(b);
                }
                else
                {
                    // Anything else outside a quoted column name ends the
                    // column list and moves on to the next stage
                    postAction = PostProcessAction.MOVE_TO_NEXT_STAGE;
                }
            }
        }
        return postAction;
    }

    @Override
    protected void clear()
    {
        super.clear();
        openBracket = false;
        inAccent = false;
        currentColumnIndex = 0;
        currentColumnPosition = 0;
    }

    private void appendToColumnName(byte b)
    {
        if (currentColumnIndex < MAX_COLUMN_NAME_SIZE)
        {
            currentColumnName[currentColumnIndex++] = b;
        }
    }

}
