package com.soltevo.wfa.asup.scrubber;

import com.soltevo.wfa.common.WfaException;

import java.io.UnsupportedEncodingException;

/**
 * Scrub stage 1: The logic in here is to find the table name and accertain if
 * this is a table of interest. All allowed table names are provided by
 * {@link ScrubMaster#getTablesToScrub()}. Logic : Start with a first row of
 * bytes and save up. While saving up, check for '`' (Accent) If more than
 * MAX_TABLE_NAME size, then reset to stage 0. Upon finding '`', check for
 * possible table names
 */
public class TableFinderStage extends ScrubStage
{
    private static final int MAX_TABLE_NAME_SIZE = 256;
    private boolean startAccent;
    private byte[] tableName = new byte[MAX_TABLE_NAME_SIZE];
    private int tableIndex;
    private boolean leadingBlanks;

    public TableFinderStage(ScrubMaster scrubber)
    {
        super(scrubber);
        clear();
    }

    @Override
    PostProcessAction process(byte b)
    {
        // Reset is the default: a non-blank byte before the opening accent, or a name longer than
        // MAX_TABLE_NAME_SIZE, returns to stage 0.
        PostProcessAction postAction = PostProcessAction.RESET_TO_STAGE_ZERO;
        if (b == ACCENT)
        {
            if (startAccent)
            {
                // Found the whole table. Check now
                for (TableInfo table : scrubber.getTablesToScrub())
                {
                    byte[] tableBytes;
                    try
                    {
                        tableBytes = table.getTableName().getBytes("utf8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // Should never happen
                        throw new WfaException(
                                "Encoding Error..Should not happen");
                    }
                    boolean found = true;
                    int i = 0;
                    for (byte tableByte : tableBytes)
                    {
                        // The stored name must start with the full table name, so a shorter stored
                        // name such as use does not match user.
                        if (i >= tableIndex || tableByte != tableName[i++])
                        {
                            found = false;
                            break;
                        }
                    }
                    // Only blanks may follow the table name, so `user  ` matches user but `users`
                    // does not.
                    while (i < tableIndex)
                    {
                        if (!isSpaceDelimiter(tableName[i++]))
                        {
                            found = false;
                        }
                    }
                    if (found)
                    {
                        postAction = PostProcessAction.MOVE_TO_NEXT_STAGE;
                        foundTable = table;
                        // The first matching table wins.
                        break;
                    }
                }
            }
            else
            {
                startAccent = true;
                postAction = PostProcessAction.STAY_IN_CURRENT_STAGE;
            }
        }
        else if (leadingBlanks && isSpaceDelimiter(b))
        {
            // Ignore any leading blanks
            postAction = PostProcessAction.STAY_IN_CURRENT_STAGE;
        }
        else if (startAccent && tableIndex < MAX_TABLE_NAME_SIZE)
        {
            // Not a space and inside accent
            tableName[tableIndex++] = b;
            // From here on blanks are stored with the name. Inner blanks then prevent a match, and
            // trailing ones are checked at the closing accent.
            leadingBlanks = false;
            postAction = PostProcessAction.STAY_IN_CURRENT_STAGE;
        }
        return postAction;
    }

    @Override
    protected void clear()
    {
        super.clear();
        startAccent = false;
        leadingBlanks = true;
        tableIndex = 0;
    }
}
