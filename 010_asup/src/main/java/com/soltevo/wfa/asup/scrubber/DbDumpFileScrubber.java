package com.soltevo.wfa.asup.scrubber;

import com.soltevo.wfa.asup.AsupFileScrubber;
import com.soltevo.wfa.common.WfaException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Separate logic for db dump file scrubbing is used to perform the job as fast
 * as possible. This DbDumpFileScrubber:
 * <ul>
 * <li>Allows to specify multiple tables that need scrubbing.</li>
 * <li>Allows multiple columns in each table to be scrubbed.</li>
 * <li>Allows scrubbing of different columns in row if some other column in the
 * row matches a specific value.</li>
 * <li>The file is read in chunks of {@link #BUFFER_SIZE} bytes. Ranges of data
 * to scrub are saved up while scanning and written out each time a new chunk
 * is read and at the end of the file.</li>
 * <li>Major assumptions made by this logic:
 * <ul>
 * <li> Column delimiter is "," in SQL statements.</li>
 * <li> Row delimiter is ";" at end of SQL statement.</li>
 * <li> Table and column names are enclosed in accents (`).</li>
 * <li> Any scrubbed string must be within a quote ' and any unwanted quote
 * within values of the column must be escaped with a \ (Does not support 2
 * consecutive quotes in place of escaping a quote)</li>
 * <li> The statement starts on a new line with "insert into" in lower or upper
 * case; the words may be separated by space, tab, carriage return or
 * newline.</li>
 * </ul>
 * <li>The specific information required by this logic is available in
 * {@link TableInfo}</li>
 * <li>The algorithm has four stages</li>
 * <li>Stage 0: Find the pattern "insert into" at the start of a line</li>
 * <li>Stage 1: Get the table name. Proceed to next stage only if the found
 * table matches any one of the tables to be processed.</li>
 * <li>Stage 2: Get the positions of columns that need scrubbing. Once column
 * position list has been populated, move to next stage.
 * <li>Stage 3: Find the value of the columns that need scrubbing. Here, careful
 * attention is made to ignore any characters present in quotes as they may be
 * mistaken as the delimiters.</li>
 * </ul>
 */
public class DbDumpFileScrubber implements AsupFileScrubber, ScrubMaster
{
    /**
     * Each read fills at most this many bytes. Recorded ranges are written out after every refill.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Also the size of scrubBuffer. A range longer than this is rejected by checkValidity, which
     * aborts the whole scrub with a WfaException.
     */
    private static final int MAX_SCRUB_SIZE = 512;
    private static final char SPACE = ' ';

    // Start of a statement, matched in lower case or upper case
    private static final String stage0Pattern = "\ninsert into";
    /**
     * Must be as long as stage0Pattern, because both are indexed with the same
     * currentPatternIndex. Each byte may match either case, so mixed case such as "Insert Into"
     * also matches.
     */
    private static final String stage0PatternUc = "\nINSERT INTO";
    /**
     * Each default-position array below has one entry per column name, in the same order.
     */
    private static final String[] credentialColumnsToScrub = new String[]
    {"password"};
    private static final int[] credentialColumnsDefaultPositions = new int[]
    {3};
    private static final String[] dataSourceConnectionToScrub = new String[]
    {"password"};
    private static final int[] dataSourceConnectionDefaultPositions = new int[]
    {3};
    private static final String[] userToScrub = new String[]
    {"password", "email"};
    private static final int[] userDefaultPositions = new int[]
    {2, 3};
    private static final String[] groupToScrub = new String[]
    {"email"};
    private static final int[] groupDefaultPositions = new int[]
    {2};
    private static final String[] gcToScrub = new String[]
    {"config_value"};
    private static final int[] gcDefaultPositions = new int[]
    {3};
    // Job
    private static final String[] jobUserInputs = new String[]
    {"password"};
    private static final int[] jobUserInputsDefaultPositions = new int[]
    {5};
    // Schedule
    private static final String[] associationUserInputs = new String[]
    {"password"};
    private static final int[] associationUserInputDefaultPositions = new int[]
    {5};
    // Global config related
    private static final String[] gcColumnKeysToScrub = new String[]
    {"smtp.password", "smtp.server.address",
            "snmp.authentication.password", "snmp.privacy.password"};

    /**
     * global_config is the only table given a row condition, on its config_key column.
     */
    private static final ScrubRow[] gcRowsToScrub = new ScrubRow[]
    {new ScrubRow("config_key", gcColumnKeysToScrub, 2)};

    /**
     * The array index is the stage number used by scanAndScrub and doAction, so the order must
     * stay 0 to 3. The stages read tablesToScrub only while processing, after both fields are set.
     */
    private ScrubStage[] allStages = initStages();
    private TableInfo[] tablesToScrub = initTablesToScrub();
    private long currentFilePosition = 0;
    private FileChannel rwChannel;
    private LinkedList<ScrubRange> scrubRangeList = new LinkedList<ScrubRange>();
    private ByteBuffer scrubBuffer = ByteBuffer.allocate(MAX_SCRUB_SIZE);

    @Override
    public void scrubFile(File fileToScrub)
    {
        try (RandomAccessFile scrubbedFile = new RandomAccessFile(fileToScrub,
                "rw"))
        {
            rwChannel = scrubbedFile.getChannel();
            // An empty file is left untouched.
            if (scrubbedFile.length() <= 0)
            {
                return;
            }
            scanAndScrub(0, scrubbedFile.length());
            // Flushes the ranges recorded after the last refill.
            scrub();
            rwChannel.close();
        }
        catch (IOException e)
        {
            throw new WfaException("Unable to scrub..Cannot send dump file "
                    + fileToScrub.getAbsolutePath());
        }
    }

    /**
     * @param startOffset
     *            Start position
     * @param lastOffset
     *            Last location to scan to
     * @throws IOException
     */
    private void scanAndScrub(long startOffset, long lastOffset)
            throws IOException
    {
        /*
         * The file is read into a buffer chunk by chunk and processed byte by
         * byte. Stage 0 is matched here directly; the other stages are
         * delegated to the stage objects.
         */
        byte[] bytePattern = stage0Pattern.getBytes("utf8");
        byte[] ucBytePattern = stage0PatternUc.getBytes("utf8");
        int currentStage = 0;
        PostProcessAction action;
        rwChannel.position(startOffset);
        ByteBuffer sbuf = ByteBuffer.allocate(BUFFER_SIZE);
        int bytesRead = rwChannel.read(sbuf);
        if (bytesRead < 0)
        {
            return;
        }
        int currentPatternIndex = 0;
        // Set while the last matched byte of the pattern was a space delimiter,
        // so further delimiters between the words are accepted
        boolean betweenWords = false;
        sbuf.flip();
        while (true)
        {
            if (currentStage == 0)
            {
                // Refill only while no partial match is open, because compact discards the mark
                // that reset relies on. The margin of four pattern lengths (48 bytes) leaves room
                // for a match with extra blanks between words to finish in the current buffer.
                if (currentPatternIndex == 0
                        && sbuf.remaining() < bytePattern.length * 4
                        && rwChannel.position() < lastOffset)
                {
                    sbuf.compact();
                    bytesRead = rwChannel.read(sbuf);
                    sbuf.flip();
                    scrub();
                }
                if (currentPatternIndex == bytePattern.length)
                {
                    currentPatternIndex = 0;
                    currentStage = 1;
                    betweenWords = false;
                }
                if (currentPatternIndex > 0 && !sbuf.hasRemaining()
                        && rwChannel.position() < lastOffset)
                {
                    // An open match ran out of buffer: keep it from its opening byte and scan it
                    // again after the refill. If it already fills the whole buffer it is dropped.
                    sbuf.reset();
                    sbuf.position(sbuf.position() - 1);
                    if (sbuf.position() == 0 && sbuf.limit() == sbuf.capacity())
                    {
                        sbuf.position(sbuf.limit());
                    }
                    sbuf.compact();
                    bytesRead = rwChannel.read(sbuf);
                    sbuf.flip();
                    scrub();
                    currentPatternIndex = 0;
                    betweenWords = false;
                }
            }
            else
            {
                // Later stages keep no position in the buffer, so it is refilled only once fully
                // consumed, and with clear instead of compact.
                if (!sbuf.hasRemaining() && rwChannel.position() < lastOffset)
                {
                    sbuf.clear();
                    bytesRead = rwChannel.read(sbuf);
                    sbuf.flip();
                    scrub();
                }
            }
            // End of input or of lastOffset: scanning stops in whatever stage it is in.
            if (!sbuf.hasRemaining())
            {
                return;
            }
            byte b = sbuf.get();
            if (currentStage == 0)
            {
                // A blank in the pattern matches any space delimiter. The leading newline also
                // counts as a delimiter, so blank lines and indentation before insert are skipped:
                // "\n\n  insert into" matches.
                if (b == bytePattern[currentPatternIndex]
                        || b == ucBytePattern[currentPatternIndex]
                        || (bytePattern[currentPatternIndex] == ' ' && ScrubStage.isSpaceDelimiter(b)))
                {
                    if (currentPatternIndex == 0)
                    {
                        // The mark sits just after the byte that opened the match.
                        sbuf.mark();
                    }
                    currentPatternIndex++;
                    betweenWords = ScrubStage.isSpaceDelimiter(b);
                }
                else if (currentPatternIndex > 0)
                {
                    // After a matched delimiter, further blanks are skipped without advancing the
                    // pattern, so "insert \t into" matches.
                    if (!betweenWords || !ScrubStage.isSpaceDelimiter(b))
                    {
                        // On a mismatch, scanning restarts from the byte after the one that opened
                        // the partial match.
                        sbuf.reset();
                        currentPatternIndex = 0;
                        betweenWords = false;
                    }
                }
            }
            else
            {
                // Offset of the byte after b, since get already advanced the buffer and the
                // channel position is the file offset just past the buffered data.
                currentFilePosition = rwChannel.position() - sbuf.remaining();
                action = allStages[currentStage].process(b);
                currentStage = doAction(action, currentStage);
            }
        }
    }

    @Override
    public TableInfo[] getTablesToScrub()
    {
        return tablesToScrub;
    }

    @Override
    public void recordScrub(long startOffset, long endOffset)
    {
        ScrubRange sr = new ScrubRange();
        sr.startOffset = startOffset;
        sr.endOffset = endOffset;
        scrubRangeList.add(sr);
    }

    @Override
    public long getStartOffset()
    {
        // The byte after the one being processed. For an opening quote at offset 100 this is 101,
        // the first byte of the value.
        return currentFilePosition;
    }

    @Override
    public long getEndOffset()
    {
        // Offset of the byte being processed. For a closing quote at 104 after the value abc this
        // is 104, so the exclusive range 101..104 covers three bytes.
        return currentFilePosition - 1;
    }

    private void scrub()
    {
        // Only ranges with an end offset are written, and each written range is removed so it is
        // not written again.
        Iterator<ScrubRange> scrubRangeListIterator = scrubRangeList
                .listIterator();
        while (scrubRangeListIterator.hasNext())
        {
            ScrubRange scrubRange = scrubRangeListIterator.next();
            if (scrubRange.endOffset >= 0)
            {
                write(scrubRange);
                scrubRangeListIterator.remove();
            }
        }
    }

    private int doAction(PostProcessAction action, int currentStage)
    {
        int nextStage;
        switch (action)
        {
            case RESET_TO_STAGE_ZERO :
            nextStage = 0;
            break;
            case STAY_IN_CURRENT_STAGE :
            nextStage = currentStage;
            break;
            case MOVE_TO_NEXT_STAGE :
            // Leaving the last stage wraps to stage 0 to look for the next statement. The table
            // found so far is handed to the next stage.
            nextStage = currentStage == allStages.length - 1 ? 0
                    : currentStage + 1;
            // Update the table info to the next stage => So the next stage can
            // work on this table information
            allStages[nextStage].foundTable = allStages[currentStage].foundTable;
            break;
            default :
            nextStage = 0;
            break;
        }
        // Going back to stage 0: clear all stages used so far
        // Dont clear stage zero
        if (nextStage == 0)
        {
            // Stage 0 is never cleared because it holds no parse state.
            for (int i = 1; i <= currentStage; i++)
            {
                allStages[i].clear();
            }
        }
        return nextStage;
    }

    private void write(ScrubRange scrubPosition)
    {
        scrubPosition.checkValidity();
        scrubBuffer.clear();
        // Every byte of the range becomes 'x', so the file length and all later offsets stay the
        // same. An empty value ('') gives start equal to end and writes nothing.
        for (long j = scrubPosition.startOffset; j < scrubPosition.endOffset; j++)
        {
            scrubBuffer.put((byte) 'x');
        }
        try
        {
            scrubBuffer.flip();
            while (scrubBuffer.hasRemaining())
            {
                // The positional write does not move the channel position, which the read loop
                // uses to compute currentFilePosition.
                rwChannel.write(scrubBuffer, scrubPosition.startOffset);
            }
        }
        catch (IOException e)
        {
            throw new WfaException("Unable to write to "
                    + (scrubPosition.endOffset - scrubPosition.startOffset)
                    + " bytes to scrub at offset " + scrubPosition.startOffset,
                    e);
        }
    }

    /**
     * @return all stages
     */
    private ScrubStage[] initStages()
    {
        return new ScrubStage[]
        {new DummyStageZero(this), new TableFinderStage(this),
                new ColumnPositionStage(this), new ScrubSecretStage(this)
        };
    }

    /**
     * @return A array of TableInfo of tables to scrub
     */
    private TableInfo[] initTablesToScrub()
    {
        TableInfo[] tablesToScrub =
        {
                new TableInfo("command_credential",
                        credentialColumnsToScrub,
                        credentialColumnsDefaultPositions,
                        null),
                new TableInfo("data_source_connection",
                        dataSourceConnectionToScrub,
                        dataSourceConnectionDefaultPositions,
                        null),
                new TableInfo("user",
                        userToScrub, userDefaultPositions, null),
                new TableInfo("ldap_group",
                        groupToScrub, groupDefaultPositions, null),
                new TableInfo("global_config",
                        gcToScrub, gcDefaultPositions, gcRowsToScrub),
                new TableInfo("job_workflow_user_input",
                        jobUserInputs, jobUserInputsDefaultPositions, null),
                new TableInfo("schedule_association_user_input",
                        associationUserInputs,
                        associationUserInputDefaultPositions, null)
        };
        return tablesToScrub;
    }

    /**
     * Class to identify the ranges to scrub
     */
    private static final class ScrubRange
    {
        /**
         * -1 means not set.
         */
        private long startOffset = -1;
        private long endOffset = -1;

        private void checkValidity()
        {
            // Rejects unset offsets and ranges that do not fit in scrubBuffer.
            if (startOffset < 0 || endOffset < 0
                    || endOffset - startOffset > MAX_SCRUB_SIZE)
            {
                throw new WfaException("Input file given for scrubbing"
                        + " may not be a valid dump file " + startOffset + " "
                        + endOffset);
            }
        }
    }
}
