package com.talvato.android.quinoa.lib.errors;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.errors.upload.fields.BacktraceLineField;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * A recorded error written into the general event file. The details are the error's class,
 * message, tags and backtrace, as in the uploaded error payload.
 */
public class ErrorEventData extends BaseEventData
{
    private static final Tracer TRACER = new Tracer(ErrorEventData.class.getSimpleName());

    private final ErrorEvent error;

    public ErrorEventData(final Date date, final ErrorEvent error)
    {
        // An error happens at one moment, so the same date is both start and end.
        super(date, date, EventTypes.ERROR);
        this.error = error;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // getClass rather than instanceof, so a subclass is never equal to an ErrorEventData.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        // Whatever BaseEventData compares must match as well, before the errors are compared.
        if (!super.equals(o))
        {
            return false;
        }

        final ErrorEventData that = (ErrorEventData) o;

        return error != null ? error.equals(that.error) : that.error == null;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (error != null ? error.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorEventData{" +
                "error=" + error +
                "} " + super.toString();
    }

    /**
     * A failure is only logged as a warning: tracing it as an error would record and write another
     * ErrorEventData.
     */
    @Override
    public void writeDetails(final JsonWriter writer)
    {
        try
        {
            // Fields go out as class, message, tags, then backtrace, with one object per backtrace
            // line.
            writer.name("class").value(error.getClassName());
            writer.name("message").value(error.getMessage());
            writer.name("tags").beginArray();
            for (String tag : error.getTags())
            {
                writer.value(tag);
            }
            writer.endArray();
            writer.name("backtrace").beginArray();
            for (BacktraceLineField line : error.getBacktrace())
            {
                writer.beginObject();
                line.writeDetails(writer);
                writer.endObject();
            }
            writer.endArray();
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Could not write error details", e);
        }
    }

    @Override
    public void writeDetails(final JsonWriter writer, final EventVisitDataPart eventVisitDataPart)
    {
        // The error's own fields come first, then those of the visit data part.
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
