package com.talvato.android.quinoa.lib.errors;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.errors.upload.fields.BacktraceLineField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One recorded error, sent under "error" in an ErrorPayload: the throwable's class, its message,
 * its stack frames and its ErrorType as the only tag. Two errors with the same class, message,
 * frames and type are equal, so a store keeps a repeated error once.
 */
public class ErrorEvent
{
    @SerializedName("class")
    private final String className;
    @SerializedName("message")
    private final String message;
    @SerializedName("backtrace")
    private final List<BacktraceLineField> backtrace;
    @SerializedName("tags")
    private final List<String> tags;

    /**
     * errorType must not be null: its name is read here.
     */
    private ErrorEvent(final String className, final String message,
                       final List<BacktraceLineField> backtrace, final ErrorType errorType)
    {
        this.className = className;
        this.message = message;
        this.backtrace = backtrace;
        // The error type's name is the single tag, e.g. ["FATAL"]; singletonList gives a list that
        // cannot be changed.
        this.tags = Collections.singletonList(errorType.name());
    }

    /**
     * Each frame becomes file, line number and "class.method".
     */
    static ErrorEvent fromThrowable(final Throwable throwable, final ErrorType errorType)
    {
        final List<BacktraceLineField> backtrace = new ArrayList<>();
        // Frames keep the throwable's order, innermost call first; the frames of its cause are not
        // included.
        for (StackTraceElement element : throwable.getStackTrace())
        {
            // getFileName can be null, and the line is kept as text, so an unknown line becomes
            // "-1" and a native method "-2".
            backtrace.add(new BacktraceLineField(element.getFileName(),
                    String.valueOf(element.getLineNumber()),
                    element.getClassName() + "." + element.getMethodName()));
        }
        // getMessage can be null; equals, hashCode and toString all accept a null message.
        return new ErrorEvent(throwable.getClass().getName(), throwable.getMessage(), backtrace,
                errorType);
    }

    public List<BacktraceLineField> getBacktrace()
    {
        return backtrace;
    }

    public String getClassName()
    {
        return className;
    }

    public String getMessage()
    {
        return message;
    }

    public List<String> getTags()
    {
        return tags;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ErrorEvent))
        {
            return false;
        }

        final ErrorEvent that = (ErrorEvent) o;

        if (className != null ? !className.equals(that.className) : that.className != null)
        {
            return false;
        }
        if (message != null ? !message.equals(that.message) : that.message != null)
        {
            return false;
        }
        // Backtraces compare as lists, so the same frames in another order make a different error.
        if (backtrace != null ? !backtrace.equals(that.backtrace) : that.backtrace != null)
        {
            return false;
        }
        return tags != null ? tags.equals(that.tags) : that.tags == null;
    }

    @Override
    public int hashCode()
    {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (backtrace != null ? backtrace.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorEvent{" +
                "className='" + className + '\'' +
                ", message='" + message + '\'' +
                ", backtrace=" + backtrace +
                ", tags=" + tags +
                '}';
    }
}
