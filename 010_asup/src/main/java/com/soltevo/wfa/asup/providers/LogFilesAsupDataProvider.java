package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupDataProvider;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.io.SevenZipWrapper;

/**
 * This class archives the whole log directory into the current archive.
 */
public class LogFilesAsupDataProvider implements AsupDataProvider {
    @Override
    public void writeDataToFile(AsupConfigurationDto configuration, SevenZipWrapper sevenZipWrapper) {
        // Adds the whole log directory at every content level, unlike the temp-files provider.
        sevenZipWrapper.addDirectory(ExecutionUtils.getLogDir());
    }
}
