package com.talvato.android.quinoa.lib;

/**
 * Each unit stores its length in milliseconds, derived from an earlier constant. The declaration
 * order must therefore keep each base unit first. For example, HOUR = 60 × 60 × 1000 = 3,600,000.
 */
public enum TimeConstants {
    MICROSECOND(1000),
    MILLISECOND(1),
    SECOND(MILLISECOND.numMs(1000)),
    MINUTE(SECOND.numMs(60)),
    HOUR(MINUTE.numMs(60)),
    DAY(HOUR.numMs(24));

    private final long milliseconds;

    TimeConstants(long numMilliseconds) {
        this.milliseconds = numMilliseconds;
    }

    /**
     * @return The number of seconds represented by the input number of this unit.
     */
    public long asSeconds(long numThisUnit) {
        // Integer division truncates. HOUR.asSeconds(6) = 21,600, but MILLISECOND.asSeconds(1500)
        // = 1.
        return this.numMs( numThisUnit ) / SECOND.numMs();
    }

    public long fromSeconds( long numSeconds ) {
        return SECOND.numMs( numSeconds ) / this.numMs();
    }

    /**
     * @return How many milliseconds are needed to equal the input number of a certain time unit.
     */
    public long numMs( long inputValue ) {
        return inputValue * this.milliseconds;
    }

    /**
     * @return How many seconds this time unit spans.
     */
    public long toSeconds() {
        return this.numMs() / SECOND.numMs();
    }

    /**
     * @return The fundamental value for how many milliseconds are in this unit of time.
     */
    public long numMs() {
        return this.milliseconds;
    }
}
