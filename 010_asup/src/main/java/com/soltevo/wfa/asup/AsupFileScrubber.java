package com.soltevo.wfa.asup;

import java.io.File;

/**
 * Interface for differents scrubber implementations that scrub confidential data from a given input file.
 */
public interface AsupFileScrubber {

    /**
     * Performs the scrubbing.
     * @param file The input file to scrub.
     */
    public abstract void scrubFile(File file);

}
