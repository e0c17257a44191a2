/*
 * Shared helpers for endpoints that take multipart uploads or answer with a download redirect. An
 * upload handler first pulls the single form part stored under a given name. It then reads the
 * client's file name from that part's headers and streams the part into a temp file. The caller
 * must delete that temp file. Export handlers end by redirecting to the name of the file they
 * produced.
 */
package com.soltevo.wfa.rs.backup;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.rs.InvalidRequestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Abstract class that holds functionality that all backup resources use
 */
public abstract class AbstractBackupResource {

    /**
     * Captures the run of non-whitespace characters after "filename=", with optional whitespace on
     * either side.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("\\s*filename=\\s*([^\\s]+)\\s*");

    protected String getFileNameFromHeadersMap(MultivaluedMap<String, String> header) {
        // The header is split on semicolons, and each piece is checked in turn for a file name.
        String[] contentDisposition = header.getFirst("Content-Disposition").split(";");

        /* A Content-Disposition header of a form part looks like
        * Content-Disposition: form-data; name="[REQUEST_PARAM_NAME]"; filename="[FILENAME]"
        **/
        for (String substring : contentDisposition) {

            Matcher matcher = FILE_NAME_PATTERN.matcher(substring);

            // Example: for form-data; name="dar"; filename="my pack.dar", the third piece splits
            // to "my pack.dar" with its quotes. Stripping quotes and every space then gives
            // mypack.dar.
            if (substring.contains("filename=")) {
                String fileName = substring.split("filename=")[1];
                return fileName.replaceAll("\"", "").replaceAll(" ", "");
            } else if (matcher.matches()) {
                return matcher.group(1).replaceAll("\"", "");
            }
        }

        // Returned when no piece contains filename=, so the caller gets a placeholder name instead
        // of null.
        return "unknown";
    }

    protected File saveInputPartToTempFile(InputPart inputPart, String fileName) {
        try (InputStream inputStream = inputPart.getBody(InputStream.class, null)) {
            File directoryForTempFiles = ExecutionUtils.getTempDir();
            // Only the last path segment of the client name goes into the suffix. For example,
            // C:\dir\a.dar becomes tmp_<random>DarResourcea.dar inside the temp directory, so
            // separators from the client never reach the temp path.
            File tempFile = File.createTempFile("tmp_", getClass().getSimpleName() + baseName(fileName), directoryForTempFiles);

            try (OutputStream dest = new FileOutputStream(tempFile)) {
                // Data is copied up to 2 MB at a time. Only bytesRead bytes are written, because a
                // read, and the last one in particular, may fill the buffer only partly.
                int copyBufferSize = 2 * 1024 * 1024; //2 MB
                byte[] copyBuffer = new byte[copyBufferSize];

                int bytesRead;
                while ((bytesRead = inputStream.read(copyBuffer)) != -1) {
                    dest.write(copyBuffer, 0, bytesRead);
                }
            }

            return tempFile;
        } catch (IOException e) {
            throw new WfaException("Unable to save input part to temporary file. Cause: " + e.getMessage(), e);
        }
    }

    private static String baseName(String fileName) {
        // Uses whichever separator, forward or back slash, comes last. With neither present, -1 +
        // 1 = 0 keeps the whole string.
        int lastSeparator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(lastSeparator + 1);
    }

    protected Response generateRedirectResponseToFile(String fileName) {
        // Answers 303 See Other, with the location set to "//download/" followed by the file name.
        return Response
                .seeOther(UriBuilder.fromUri("//download/" + fileName).build())
                .build();
    }

    protected InputPart extractInputPartFromFormDataByName(MultipartFormDataInput input, String formDataName) {
        List<InputPart> inputParts = input.getFormDataMap().get(formDataName);

        // The map gives null when no field has this name. An empty list also fails the size check,
        // so exactly one part is required.
        if (inputParts == null) {
            throw new InvalidRequestException("A data form must exist with the name " + formDataName);
        } else if (inputParts.size() != 1) {
            throw new InvalidRequestException("The data form with the name " + formDataName + " may only contain one part.");
        }

        return inputParts.get(0);
    }
}
