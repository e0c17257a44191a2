/*
 * Fills slot zero of the stage array so stage numbers match array indexes; the driver matches
 * statement starts itself, so calling process throws.
 */
package com.soltevo.wfa.asup.scrubber;

import com.soltevo.wfa.common.WfaException;

/**
 * Scrub stage 0: This is just a place holder
 */
public class DummyStageZero extends ScrubStage
{

    protected DummyStageZero(ScrubMaster scrubber)
    {
        super(scrubber);
    }

    @Override
    PostProcessAction process(byte b)
    {
        throw new WfaException(
                "Internal Error: Stage 0 processing done by scrub master for performance reasons");
    }

}
