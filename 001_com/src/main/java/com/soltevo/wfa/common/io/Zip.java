package com.soltevo.wfa.common.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class Zip {

    private static int CHUNK = 8192;

    /**
     * Generate a gz file from a given file
     * @param fileName name of input file (normal, not zipped)
     * @param gzFileName name of output file (gzipped)
     *
     * @throws IOException
     */
    public static void toGz(String fileName, String gzFileName) throws IOException {
        GZIPOutputStream zipOut = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(gzFileName);
            zipOut = new GZIPOutputStream(out);
            byte[] buffer  = new byte[CHUNK];
            in = new FileInputStream(fileName);
            int length;
            while ((length = in.read(buffer, 0, CHUNK)) != -1)
                zipOut.write(buffer, 0, length);
        }
        finally {
            if (in != null) in.close();
            if (zipOut != null) zipOut.close();
            if (out != null) out.close();
        }

    }

    /**
     * Generate a file from a gz'ed file
     * @param gzFileName name of input file (gzipped)
     * @param fileName name of output file (normal, not zipped)
     *
     * @throws IOException
     */
    public static void fromGz(String gzFileName, String fileName) throws IOException {      
        FileOutputStream out = null;
        FileInputStream in = null;
        GZIPInputStream zipIn = null;
        try {
            in = new FileInputStream(gzFileName);
            zipIn = new GZIPInputStream(in);
            byte[] buffer  = new byte[CHUNK];   
            out = new FileOutputStream(fileName);      
            int length;      
            while ((length = zipIn.read(buffer, 0, CHUNK)) != -1)
                out.write(buffer, 0, length);
         }
         finally {
            if (out != null) out.close();
            if (zipIn != null) zipIn.close();
            if (in != null) in.close();
        }
    }

    /**
     * Create a zip file from an array of content strings
     * @param fileNames array of filenames ("a.txt", "b.xml", ...)
     * @param streamArray array of contents (output streams)
     * @param outputStream output stream for the zip file
     * @throws IOException
     */
    public static void toZip(String[] fileNames, ByteArrayOutputStream[] streamArray, OutputStream outputStream) throws IOException {
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(outputStream);
            zipOut.setMethod(ZipOutputStream.DEFLATED);
            for (int i = 0; i < fileNames.length; i++) {
                CRC32 crc = new CRC32();
                crc.reset();
                ByteArrayOutputStream byteArrayOutputStream = streamArray[i];
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                crc.update(byteArray);
                String fileName = fileNames[i];
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipEntry.setCrc(crc.getValue());
                zipEntry.setSize(byteArrayOutputStream.size());
                zipOut.putNextEntry(zipEntry);
                zipOut.write(byteArray);
                zipOut.closeEntry();
            }
        }
        finally {
            if (zipOut != null) zipOut.close();
        }
    }

    /**
     * Create a zip file from a set of files (all the files under filesDir, recursively)
     * @param filesDir directory containing the files to zip
     * @param zipFileName name of the output file
     * @param relativeDir if not empty, make all entry names relative to this directory
     * @throws IOException
     */
    public static void toZip(String filesDir, String zipFileName, String relativeDir) throws IOException {
        List<String> fileNames = new ArrayList<String>();
        for (File file: org.apache.commons.io.FileUtils.listFiles(new File(filesDir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE))
            fileNames.add(file.getPath());
        Zip.toZip(fileNames.toArray(new String[fileNames.size()]), new FileOutputStream(zipFileName), false, relativeDir);
    }

    /**
     * Create a zip file from a set of files, without directories
     * @param fileNames files to zip
     * @param zipFileName name of the output file
     * @throws IOException
     */
    public static void toZip(String[] fileNames, String zipFileName) throws IOException {
        Zip.toZip(fileNames, new FileOutputStream(zipFileName), true, "");
    }

    /**
     * Create a zip file from a set of files
     * @param fileNames files to zip
     * @param outputStream stream of the output file
     * @param flatDir if true, no directories
     * @throws IOException
     */
    public static void toZip(String[] fileNames, OutputStream outputStream, boolean flatDir) throws IOException {
        Zip.toZip(fileNames, outputStream, flatDir, "");
    }

    /**
     * Create a zip file from a set of files
     * @param fileNames files to zip
     * @param outputStream stream of the output file
     * @param relativeDir if not empty, make all entry names relative to this directory
     * @throws IOException
     */
    public static void toZip(String[] fileNames, OutputStream outputStream, String relativeDir) throws IOException {
        Zip.toZip(fileNames, outputStream, false, relativeDir);
    }

        /**
     * Create a zip file from a set of files; files that do not exist are skipped
     * @param fileNames files to zip
     * @param outputStream stream of the output file
     * @param flatDir if true, no directories (and ignore relativeDir)
     * @param relativeDir if not empty, make all entry names relative to this directory
     * @throws IOException
     */
    private static void toZip(String[] fileNames, OutputStream outputStream, boolean flatDir, String relativeDir) throws IOException {
        ZipOutputStream zipOut = null;
        FileInputStream fileInputStream = null;
        try {
            zipOut = new ZipOutputStream(outputStream);
            zipOut.setMethod(ZipOutputStream.DEFLATED);
            byte[] buffer = new byte[CHUNK];
            for (String fileName: fileNames) {
                File file = new File(fileName);
                if (file.exists()) {
                    fileInputStream = new FileInputStream(file);
                    CRC32 crc = new CRC32();
                    int length;
                    crc.reset();
                    while ( (length = fileInputStream.read(buffer)) != -1)
                        crc.update(buffer, 0, length);
                    fileInputStream.close();
                    fileInputStream = null;
                    ZipEntry zipEntry = new ZipEntry(Zip.entryName(fileName, flatDir, relativeDir));
                    zipEntry.setCrc(crc.getValue());
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zipOut.putNextEntry(zipEntry);
                    fileInputStream = new FileInputStream(file);
                    while ((length = fileInputStream.read(buffer)) > -1)
                        zipOut.write(buffer, 0, length);

                    fileInputStream.close();

                    zipOut.closeEntry();
                }
            }
        } finally {
            if (fileInputStream != null) fileInputStream.close();
            if (zipOut != null) zipOut.close();
        }
    }

    /**
     * Rename a file into an entry name, eventually relative to relativeDirName.
     * If flatDir flag is true, return the last path segment of fileName.
     * If fileName is null or empty, or is not contained by relativeDirName, return fileName without change.
     */
    public static String entryName(String fileName, boolean flatDir, String relativeDirName) {
        if (fileName == null || fileName.isEmpty())
            return fileName;
        if (flatDir) {
            String [] strings = fileName.split("[/\\\\:]");
            return strings[strings.length-1];
        } else {
            if (!relativeDirName.isEmpty()) {
                File file = new File(fileName);
                File relativeDir = new File(relativeDirName);
                if (file.toPath().startsWith(relativeDir.toPath()))
                return relativeDir.toURI().relativize(file.toURI()).toString();
            }
        }
        return fileName;
    }

    public static int fromZip(String zipFileName, File dir) throws IOException {
        return Zip.fromZip(new FileInputStream(zipFileName), dir);
    }

    /**
     * Extract all files from a zip file
     * @param inputStream stream containing the zip file
     * @param dir directory where files are to be extracted
     * @return number of extracted files
     * @throws IOException
     */
    public static int fromZip(InputStream inputStream, File dir) throws IOException {
        ZipInputStream zipIn = null;
        BufferedOutputStream bufferedOutputStream = null;
        int numberOfExtractedFiles = 0;
        try {
            if ( ! dir.exists() )
                dir.mkdir();
            zipIn = new ZipInputStream(inputStream);
            java.nio.file.Path baseDir = dir.getCanonicalFile().toPath();
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                byte[] data = new byte[CHUNK];
                File newFile = new File(dir, FilenameUtils.separatorsToSystem(entry.getName()));
                if (!newFile.getCanonicalFile().toPath().startsWith(baseDir))
                    throw new IOException("Zip entry '" + entry.getName() + "' is outside of the target directory");
                (new File(newFile.getParent())).mkdirs();
                if (entry.isDirectory()) {
                    newFile.mkdir();
                } else {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    bufferedOutputStream = new BufferedOutputStream(fos, CHUNK);
                    int count;
                    while ((count = zipIn.read(data, 0, CHUNK)) != -1)
                        bufferedOutputStream.write(data, 0, count);
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    fos.close();
                    numberOfExtractedFiles++;
                }
            }
            zipIn.close();
        } finally {
            if (zipIn != null) zipIn.close();
            if (bufferedOutputStream != null) bufferedOutputStream.close();
        }
        return numberOfExtractedFiles;
    }

    /**
     * Unzip a byte array (first entry only)
     * @param compressed compressed bytes
     * @return uncompressed bytes
     * @throws IOException
     */
    public static byte[] decompress(byte[] compressed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(compressed);
        ZipInputStream zin = new ZipInputStream(in);
        try {
            zin.getNextEntry();
            byte[] buffer = new byte[1024];
            int offset = 0;
            while((offset = zin.read(buffer)) != -1)
                out.write(buffer, 0, offset);
        }
        finally {
            out.close();
            zin.close();
        }
        return out.toByteArray();
    }

    /**
     * Zip a byte array
     * @param bytes bytes to zip
     * @return zipped byte array
     * @throws IOException
     */
    public static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(out);
        try {
            ZipEntry entry = new ZipEntry("0");
            zout.putNextEntry(entry);
            zout.write(bytes);
            zout.closeEntry();
        }
        finally {
            zout.close();
        }
        return out.toByteArray();
    }

}
