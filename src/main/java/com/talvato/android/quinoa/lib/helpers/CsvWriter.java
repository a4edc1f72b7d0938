package com.talvato.android.quinoa.lib.helpers;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes one CSV record into a StringWriter: each write adds a field, separated from the previous
 * one by a comma. A String containing a comma, a quote or a line break is quoted, with its quotes
 * doubled; null is written as an empty field. The record ends without a line break, which the
 * event file adds.
 */
public class CsvWriter {

    private final StringWriter writer;
    /**
     * Only the first field of the record is written without a leading comma.
     */
    private boolean firstField = true;

    public CsvWriter(StringWriter writer) {
        this.writer = writer;
    }

    private void writeField(String text) {
        if (!firstField) {
            writer.write(',');
        }
        firstField = false;
        writer.write(text);
    }

    public void write(String value) {
        if (value == null) {
            // null and "" both give an empty field, so the two cannot be told apart when read.
            writeField("");
        } else if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            // Example: a"b,c is written as "a""b,c".
            writeField('"' + value.replace("\"", "\"\"") + '"');
        } else {
            writeField(value);
        }
    }

    public void write(float value) {
        // Float.toString may use an exponent, e.g. 1.0E-5. It never holds a comma, so it is not
        // quoted.
        writeField(Float.toString(value));
    }

    public void write(long value) {
        writeField(Long.toString(value));
    }

    /**
     * Closing a StringWriter has no effect; its text stays readable.
     */
    public void close() throws IOException {
        writer.close();
    }
}
