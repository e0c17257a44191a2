package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.io.SevenZipWrapper;

/**
 * Interface for different subsystems that provide data to be included in the AutoSupport message attachment.
 */
public interface AsupDataProvider {

    /**
     * Writes AutoSupport messages contents to {@link SevenZipWrapper} object based on the {@link AsupConfigurationDto}.
     * @param config Configuration to be used when writing contents to
     * @param sevenZip {@link SevenZipWrapper} object to write data to.
     */
    abstract public void writeDataToFile(AsupConfigurationDto config, SevenZipWrapper sevenZip);
}
