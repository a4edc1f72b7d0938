package com.talvato.android.quinoa.lib.helpers;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * File operations of the event files: gzip, concatenation of gzip files, filtering, reading and
 * appending.
 */
public class FileUtil {

    private static final Tracer TRACER = new Tracer(FileUtil.class.getSimpleName());
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BUFFER_SIZE = 8192;

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Appends the bytes of source to target. On failure target is cut back to its old length, so
     * it never holds part of source.
     */
    private static void appendFile(File target, File source) throws IOException {
        // Read before the append stream opens, so it is the length to restore on failure.
        long oldLength = target.length();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target, true)) {
            copy(in, out);
        } catch (IOException e) {
            // Opened only to truncate target back to oldLength; the original exception is then
            // rethrown.
            try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                file.setLength(oldLength);
            }
            throw e;
        }
    }

    /**
     * Writes the gzip of the file at src to gzDest. A failure throws a RuntimeException, so the
     * caller keeps the source.
     */
    public void zipIt(String src, String gzDest) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(gzDest))) {
            copy(in, out);
        } catch (IOException e) {
            // Removes the partial output, so no truncated gzip file is left next to the source.
            new File(gzDest).delete();
            throw new RuntimeException("Could not gzip " + src, e);
        }
    }

    /**
     * Joins the gzip files into as few files as possible of at most maxBytes each: a file is
     * appended to the current target when both fit, and then deleted; otherwise it becomes the next
     * target. Concatenated gzip members form a valid gzip file. A file that fails to append stays
     * as it is.
     */
    public void concatenateGzippedFiles(Collection<File> files, int maxBytes) {
        // Null until the first file, which always becomes the first target.
        File target = null;
        for (File file : files) {
            // Example: with maxBytes 100 and files of 40, 50 and 30 bytes, the 50 joins the 40 to
            // give 90. 90 + 30 exceeds 100, so the 30 becomes the next target. Only the current
            // target is filled, and a file already over maxBytes is still taken as a target.
            if (target != null && target.length() + file.length() <= maxBytes) {
                try {
                    appendFile(target, file);
                    // Reached only after a complete append, so the source's bytes are never lost.
                    file.delete();
                } catch (IOException e) {
                    // target keeps its old length and stays the target, so later files may still
                    // join it.
                    TRACER.traceError(e);
                }
            } else {
                target = file;
            }
        }
    }

    /**
     * Returns the files other than excluded (null excludes nothing). Files are compared by
     * absolute path.
     */
    public Collection<File> getFilesExcept(Collection<File> files, File excluded) {
        return getFilesExcept(files, excluded != null ? Collections.singletonList(excluded)
                : Collections.<File>emptyList());
    }

    public Collection<File> getFilesExcept(Collection<File> files, Collection<File> excluded) {
        Set<File> excludedFiles = new HashSet<>();
        for (File file : excluded) {
            // Absolute, not canonical: paths that differ only by ".." or a link do not match.
            excludedFiles.add(file.getAbsoluteFile());
        }
        // Keeps the order of files, and any duplicates among them.
        List<File> result = new ArrayList<>();
        for (File file : files) {
            if (!excludedFiles.contains(file.getAbsoluteFile())) {
                result.add(file);
            }
        }
        return result;
    }

    public byte[] toByteArray(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The length only sizes the buffer. The bytes actually read make up the result.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            copy(in, out);
            return out.toByteArray();
        }
    }

    /**
     * Appends the text in UTF-8, creating the file if needed.
     */
    public void appendToFile(File file, String data) throws IOException {
        try (OutputStream out = new FileOutputStream(file, true)) {
            // No line break is added; data must carry its own.
            out.write(data.getBytes(UTF_8));
        }
    }

    public List<String> readLinesFromFile(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8))) {
            String line;
            // readLine strips \n, \r and \r\n. A last line without a terminator is still returned,
            // and an empty file gives an empty list.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
