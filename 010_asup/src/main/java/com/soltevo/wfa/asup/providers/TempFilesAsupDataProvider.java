package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupDataProvider;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.dto.AsupContent;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;

import java.io.File;

/**
 * This data providers archives temporary files into the target archive.
 */
public class TempFilesAsupDataProvider implements AsupDataProvider {
    @Override
    public void writeDataToFile(AsupConfigurationDto configuration, SevenZipWrapper sevenZipWrapper) {
        // do not add temp dir if the content level doesn't have debug data
        if (configuration.getContent() != AsupContent.INCLUDE_CACHE_DEBUG_DATA) {
            return;
        }

        // Adds the whole temporary directory, including files other providers have not yet
        // removed.
        sevenZipWrapper.addDirectory(getTemporaryFilesDirectory());
    }

    /**
     * This is protected so that another directory can be supplied by overriding it.
     */
    protected File getTemporaryFilesDirectory() {
        return TemporaryDirectoryUtils.getTemporaryDirectory();
    }
}
