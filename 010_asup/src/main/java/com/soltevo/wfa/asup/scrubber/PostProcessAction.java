package com.soltevo.wfa.asup.scrubber;

/**
 * Contains the actions (states) among which this AsupFileScrubber can transit
 * between.
 */
public enum PostProcessAction
{
    /**
     * MOVE_TO_NEXT_STAGE from the last stage wraps to stage 0. Both routes to stage 0 clear the
     * stages used.
     */
    STAY_IN_CURRENT_STAGE, MOVE_TO_NEXT_STAGE, RESET_TO_STAGE_ZERO
}
