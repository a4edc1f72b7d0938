package com.talvato.android.quinoa.lib.testing.constraints;

/**
 * A condition a testing feature needs before it can run.
 */
public interface TestingConstraint {

    /**
     * Returns when the condition holds; otherwise throws an IllegalStateException whose message
     * tells the user what to fix.
     */
    void check();
}
