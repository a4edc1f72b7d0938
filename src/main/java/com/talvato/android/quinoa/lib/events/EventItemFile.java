package com.talvato.android.quinoa.lib.events;

import android.util.Log;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * Class responsible for writing data to file
 */
public class EventItemFile
{

    /**
     * This is 3 * 1024 * 1024 bytes.
     */
    public static final int MAX_FILE_SIZE_IN_BYTES = 3145728;

    /**
     * This is 3.5 * 1024 characters.
     */
    public static final int NUM_CHARACTERS_BEFORE_FLUSH = 3584;

    private static final Tracer TRACER = new Tracer(EventItemFile.class.getSimpleName());

    private EventItemFileDirectory dataDirectory;

    private EventItemFileTypes eventFileType;

    private OutputStreamWriter writer;

    private File file;

    private IManageEventItemFiles iManageEventItemFiles;

    private long numCharactersSinceLastFlush;

    private long numCharactersWritten;

    private final int cutOffNumCharactersPerFile;

    private final int numCharactersBeforeFlush;

    public EventItemFile(final EventItemFileDirectory dataDirectory, final EventItemFileTypes eventFileType,
                         final IManageEventItemFiles iManageEventItemFiles, final int maxFileSizeInBytes, final int flushFrequencyInBytes)
    {
        this.dataDirectory = dataDirectory;
        this.eventFileType = eventFileType;
        this.iManageEventItemFiles = iManageEventItemFiles;
        // Files are rolled over by character count, assuming about two bytes per character. For
        // example, 3145728 bytes gives a cut-off of 1572864 characters.
        this.cutOffNumCharactersPerFile = maxFileSizeInBytes / 2; // Give an estimation of real file size
        this.numCharactersBeforeFlush = flushFrequencyInBytes;
    }

    /**
     * Create the output file, and reset the rollover counters
     *
     * @param filename the name of the file which to write to
     */
    private void createFile(String filename)
    {
        try
        {
            this.file = new File(filename);

            // An existing file is never reused here. Names are random UUIDs, so a clash means
            // something unexpected is in the directory.
            if (this.file.exists())
            {
                throw new FileNotFoundException("Unable to create new file " + filename + ", already exists");
            }

            File directory = this.file.getParentFile();

            if (directory == null)
            {
                throw new FileNotFoundException("Unable to create directories for: " + filename);
            }

            directory.mkdirs();
            this.file.createNewFile();
            this.numCharactersWritten = 0;
            this.numCharactersSinceLastFlush = 0;
        }
        catch (IOException | NullPointerException e)
        {
            // A null file makes isFileLoaded false, so the next write tries to load a file again.
            this.file = null;
            throw new RuntimeException(e);
        }
    }

    private void createStreamWriter()
    {
        try
        {
            // A writer left open by a failed write is closed before it is replaced, and its own
            // error is only logged, since the new stream is opened anyway.
            if (this.writer != null)
            {
                try
                {
                    this.writer.close();
                }
                catch (IOException e)
                {
                    Log.e("EventItemFile", "Error closing file", e);
                }
            }

            // The stream opens in append mode, so a reopened file keeps its earlier lines.
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            this.writer = new OutputStreamWriter(fileOutputStream);

            // bytes / 2 is only an estimate of the number of characters already in the file
            this.numCharactersWritten = file.length() / 2;
            this.numCharactersSinceLastFlush = 0;
        }
        catch (IOException e)
        {
            this.file = null;
            throw new RuntimeException(e);
        }
    }

    void close() throws IOException
    {
        try
        {
            if (writer != null)
            {
                // Buffered text is flushed before closing so it is not lost. A failed flush still
                // closes the writer.
                try
                {
                    writer.flush();
                }
                finally
                {
                    writer.close();
                }
            }
        }
        finally
        {
            // Clearing both fields, even after a failure, makes the next write reload the file
            // named in preferences.
            writer = null;
            file = null;
        }
    }

    void createNewFile(final boolean createWriter)
    {
        String filename = generateFileName();

        // Save to shared preferences
        iManageEventItemFiles.saveCurrentFileName(filename);

        try
        {
            createFile(filename);
            // Without a writer the file is created empty and closed at once. It is opened in
            // append mode on the next write.
            if (createWriter)
            {
                createStreamWriter();
            }
            else
            {
                try
                {
                    close();
                }
                catch (IOException e)
                {
                    Log.e("EventItemFile", "Error closing file", e);
                }
            }
        }
        catch (RuntimeException e)
        {
            Log.e("EventItemFile", "RuntimeException: " + e);
        }
    }

    /**
     * A true result makes the recorder roll over to a new file. This covers the case where loading
     * failed and the file is null.
     */
    boolean fileCanBeClosed()
    {
        // return true if:
        // - there is no file stream
        // - the file does not exist on disk
        // - the number of characters for the file has exceeded it's limit
        return file == null || !file.exists() || this.numCharactersWritten >= this.cutOffNumCharactersPerFile;
    }

    void flush() throws IOException
    {
        this.writer.flush();
        numCharactersSinceLastFlush = 0;
    }

    protected String generateFileName()
    {
        return dataDirectory.getPath() + File.separator + eventFileType.getPrefix() + "_" + UUID.randomUUID().toString() + "." + eventFileType.getExtension();
    }

    public File getFile()
    {
        return file;
    }

    long getNumCharactersSinceLastFlush()
    {
        return this.numCharactersSinceLastFlush;
    }

    long getNumCharactersWritten()
    {
        return this.numCharactersWritten;
    }

    boolean isFileLoaded()
    {
        return file != null;
    }

    void loadExistingFileOrCreateNewFile()
    {
        this.file = iManageEventItemFiles.getCurrentFile();

        if (this.file == null)
        {
            // no file exists, so create a new one
            createNewFile(true);
        }
        else
        {
            createStreamWriter();
        }
    }

    /**
     * Each entry is followed by a newline and counts as its length plus one. The method returns
     * false, without writing, when no writer is open.
     */
    boolean writeEntry(final String entry)
    {
        try
        {
            if (this.writer != null)
            {
                this.writer.write(entry);
                this.writer.write("\n");

                int numCharactersWritten = entry.length() + 1;

                // The flush happens before the counters are updated. For example, if 3500
                // characters are pending and a 99-character entry comes in, 3600 >= 3584, so the
                // writer flushes and the counter then restarts at 100, not 0.
                if (this.numCharactersSinceLastFlush + numCharactersWritten >= numCharactersBeforeFlush)
                {
                    flush();
                }

                this.numCharactersSinceLastFlush += numCharactersWritten;
                this.numCharactersWritten += numCharactersWritten;
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            // Clearing the file forces a reload on the next write. The caller gets the error as a
            // RuntimeException.
            this.file = null;
            throw new RuntimeException(e);
        }
    }
}
