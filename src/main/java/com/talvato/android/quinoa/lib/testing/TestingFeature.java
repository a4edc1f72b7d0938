package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * A testing feature runs only when all of its constraints hold.
 */
public abstract class TestingFeature {

    private final TestingConstraint[] constraints;

    public TestingFeature(TestingConstraint... constraints) {
        // The varargs array is kept as passed. With no constraints, start() proceeds at once.
        this.constraints = constraints;
    }

    /**
     * Checks the constraints in order and then proceeds. The first one that fails stops the start
     * with an IllegalStateException that tells what is wrong, or with
     * GooglePlayServicesNotAvailableException when Google Play services is the cause.
     */
    public void start() {
        for (TestingConstraint constraint : constraints) {
            constraint.check();
        }
        // Reached only when every check returned without throwing.
        proceed();
    }

    protected abstract void proceed();
}
