package com.soltevo.wfa.asup.scrubber;

import java.util.ArrayList;
import java.util.List;

/**
 * <ul>
 * <li>Scrub stage 3:
 * <li>Summary: Here, it looks for characters between '\'' quotes and records
 * the start and end offset of what needs to be scrubbed<br>
 * <li>Scrubbing is not done here mainly because this stage is a "live" part of
 * a linear loop of reading file and comparing it to a text. This loop should be
 * fast as possible, i.e. non-blocking.
 * <li>Logic : It knows the fields that need scrubbing. Collects the values of
 * a row and, at the end of the row, records the ranges of the columns to
 * scrub, then proceeds to the next row
 * <li>Intricacies : It needs to ignore , between '\'' because we don't
 * know the table meta data.
 * <li>It needs to ignore any quotes preceded by a escape
 * </ul>
 */
public class ScrubSecretStage extends ScrubStage
{
    /**
     * Only the first 2048 bytes of a value are kept for row-condition checks, while the scrub
     * range still covers the whole value.
     */
    private static final int MAX_COLUMN_VALUE_SIZE = 2048;
    private boolean inBracket;
    private boolean inQuotes;
    private boolean isEscaped;
    private List<PerColumnInfo> columnsInRow = new ArrayList<PerColumnInfo>();
    private PerColumnInfo currentColumn;
    private int columnPosition;

    protected ScrubSecretStage(ScrubMaster scrubber)
    {
        super(scrubber);
        clear();
    }

    @Override
    PostProcessAction process(byte b)
    {
        PostProcessAction postAction = PostProcessAction.STAY_IN_CURRENT_STAGE;
        // Bytes are stored before the switch, so the backslash of an escape is kept and every
        // quote is left out: the value it\'s is stored as it\s.
        if (inQuotes && b != SINGLE_QUOTE
                && currentColumn.lastIndex < MAX_COLUMN_VALUE_SIZE)
        {
            // Collect the quoted column value
            currentColumn.columnValue[currentColumn.lastIndex++] = b;
        }
        switch (b)
        {
            case BACKSLASH :
            isEscaped = !isEscaped;
            break;
            // Each bracket outside quotes starts a row, so multi-row inserts (...),(...) are
            // handled row by row. Commas between rows fall outside brackets and are not counted.
            case OPEN_BRACKET :
            if (!inQuotes)
            {
                inBracket = true;
                columnPosition = 0;
                currentColumn = new PerColumnInfo();
            }
            isEscaped = false;
            break;
            case CLOSE_BRACKET :
            if (!inQuotes)
            {
                inBracket = false;
                checkRowForScrubbing();
                currentColumn = null;
            }
            isEscaped = false;
            break;
            case COMMA :
            if (inBracket && !inQuotes)
            {
                columnPosition++;
                currentColumn = new PerColumnInfo();
            }
            isEscaped = false;
            break;
            // The statement ends at a semicolon outside quotes and brackets.
            case SEMI_COLON :
            if (!inQuotes && !inBracket)
            {
                postAction = PostProcessAction.MOVE_TO_NEXT_STAGE;
            }
            isEscaped = false;
            break;
            case SINGLE_QUOTE :
            // Only quotes inside a row's brackets delimit values. Unquoted values such as NULL or
            // numbers are never added to columnsInRow, so they are never scrubbed.
            if (!isEscaped && inBracket)
            {
                if (inQuotes)
                {
                    inQuotes = false;
                    currentColumn.endOffset = scrubber.getEndOffset();
                    columnsInRow.add(currentColumn);
                }
                else
                {
                    inQuotes = true;
                    currentColumn.columnPosition = columnPosition;
                    // Start is the byte after the opening quote, and the end is the closing quote
                    // itself.
                    currentColumn.startOffset = scrubber.getStartOffset();
                }
            }
            isEscaped = false;
            break;
            default :
            isEscaped = false;
        }
        return postAction;
    }

    @Override
    protected void clear()
    {
        super.clear();
        columnPosition = 0;
        inBracket = false;
        inQuotes = false;
        isEscaped = false;
        currentColumn = null;
    }

    private void checkRowForScrubbing()
    {
        boolean doScrub = true;
        // With a row condition, a condition value that was unquoted never reaches the loop, so
        // doScrub stays false.
        if (foundTable.isSpecificRowConditionOn())
        {
            doScrub = false;
            for (PerColumnInfo col : columnsInRow)
            {
                if (foundTable.isSpecificRowConditionOn(col.columnPosition))
                {
                    doScrub = foundTable.checkColumnValue(col.columnValue,
                            col.lastIndex, col.columnPosition);
                }
            }
        }
        if (doScrub)
        {
            for (PerColumnInfo col : columnsInRow)
            {
                if (foundTable.needScrubbing(col.columnPosition))
                {
                    scrubber.recordScrub(col.startOffset, col.endOffset);
                }
            }
        }
        // Each row starts with a new list.
        columnsInRow = new ArrayList<PerColumnInfo>();
    }

    private static final class PerColumnInfo
    {
        private byte[] columnValue = new byte[MAX_COLUMN_VALUE_SIZE];
        private int lastIndex = 0;
        private int columnPosition = 0;
        private long startOffset = 0;
        private long endOffset = 0;
    }

}
