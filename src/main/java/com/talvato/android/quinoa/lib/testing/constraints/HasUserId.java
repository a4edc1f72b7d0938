package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * The SDK has a user id, which it gets when it is started.
 */
public class HasUserId implements TestingConstraint {

    private final UserDataManager userDataManager;

    public HasUserId(UserDataManager userDataManager) {
        this.userDataManager = userDataManager;
    }

    @Override
    public void check() {
        // The message points to starting the SDK, because the user id comes from the start.
        if (!userDataManager.hasUserId()) {
            throw new IllegalStateException("The SDK has no user id. Start the Sense360 SDK first.");
        }
    }
}
