/*
 * Holds one stack frame as file, line number and method name, all kept as strings, and writes them
 * as JSON name/value pairs through writeDetails. equals and hashCode compare the three values and
 * treat null as a value.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;

public class BacktraceLineField implements IWriteEventDetails
{
    private final static Tracer TRACER = new Tracer(BacktraceLineField.class.getSimpleName());
    private final String number;
    private final String file;
    private final String method;

    /**
     * Parameters come in file, number, method order, unlike the field order used by equals,
     * hashCode and writeDetails.
     */
    public BacktraceLineField(final String file, final String number, final String method)
    {
        this.file = file;
        this.number = number;
        this.method = method;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof BacktraceLineField))
        {
            return false;
        }

        final BacktraceLineField that = (BacktraceLineField) o;

        if (number != null ? !number.equals(that.number) : that.number != null)
        {
            return false;
        }
        if (file != null ? !file.equals(that.file) : that.file != null)
        {
            return false;
        }
        return method != null ? method.equals(that.method) : that.method == null;
    }

    public String getFile()
    {
        return file;
    }

    public String getMethod()
    {
        return method;
    }

    public String getNumber()
    {
        return number;
    }

    @Override
    public int hashCode()
    {
        // With all fields null this is 0; with only number set to "7", whose String hash is 55,
        // the result is 55*31*31 = 52855.
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "BacktraceLineField{" +
                "number='" + number + '\'' +
                ", file='" + file + '\'' +
                ", method='" + method + '\'' +
                '}';
    }

    @Override
    public void writeDetails(final JsonWriter writer)
    {
        try
        {
            // Only names and values are written, so the caller must open a JSON object on the
            // writer before this call and close it after. An IOException is passed to the tracer
            // and not rethrown, so the caller continues with whatever was written.
            writer
                    .name("number").value(number)
                    .name("file").value(file)
                    .name("method").value(method);
        }
        catch (IOException e)
        {
            TRACER.traceError(e);
        }

    }
}
