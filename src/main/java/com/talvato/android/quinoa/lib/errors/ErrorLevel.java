package com.talvato.android.quinoa.lib.errors;

/**
 * Which error types are recorded, from the "level" value of the ERROR_UPLOADING config section:
 * NONE records nothing, FATAL only fatal errors, ERROR every error.
 */
public enum ErrorLevel
{
    NONE,
    FATAL,
    ERROR;

    /**
     * Matching ignores case. Returns null for a null or unknown name.
     */
    static ErrorLevel getByName(final String name)
    {
        for (ErrorLevel level : values())
        {
            // equalsIgnoreCase is false for null, so a null name reaches the null return below.
            if (level.name().equalsIgnoreCase(name))
            {
                return level;
            }
        }
        return null;
    }

    /**
     * Whether an error of this type is recorded at this level.
     */
    public boolean isValid(final ErrorType errorType)
    {
        switch (this)
        {
            case ERROR:
                return true;
            case FATAL:
                return errorType == ErrorType.FATAL;
            // NONE accepts no type.
            default:
                return false;
        }
    }
}
