/*
 * Writes the message header parameters to a temporary text file, one "key: value" line each, and
 * archives it as X-HEADER-DATA.
 */
package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.common.io.FileUtils;
import com.soltevo.wfa.common.io.SevenZipWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * This class writes message properties in a file and archives it into the current archive.
 */
public class MessagePropertiesDataProvider extends BaseAsupDataProvider {
    public void writeDataToFile(Map<String, String> messageHeaderParameters, SevenZipWrapper sevenZipWrapper) {
        File tempFile = createTemporaryFile();

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(tempFile));
            writer.println("# Message header");
            // Lines follow the map's iteration order.
            for (Map.Entry<String, String> headerEntry : messageHeaderParameters.entrySet()) {
                String value = headerEntry.getValue();
                if (value == null) {
                    // A null value is written as an empty value, so ("X-Foo", null) gives the line
                    // "X-Foo: ".
                    value = "";
                }

                writer.println(headerEntry.getKey() + ": " + value);
            }
        } catch (IOException e) {
            throw new AsupException("Failed writing message properties to '" + tempFile.getName() + "'", e);
        } finally {
            // The writer is closed before the file is renamed, so its buffered lines are on disk
            // when the file is moved into the archive.
            FileUtils.silentClose(writer);
        }

        renameFileAndArchive(sevenZipWrapper, tempFile, "X-HEADER-DATA");
    }
}
