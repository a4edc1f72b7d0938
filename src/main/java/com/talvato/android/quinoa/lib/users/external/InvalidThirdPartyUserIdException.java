/*
 * Checked exception thrown when a third-party user id fails UserDataManager validation.
 */
package com.talvato.android.quinoa.lib.users.external;

public class InvalidThirdPartyUserIdException extends Exception {
    public InvalidThirdPartyUserIdException(String message) {
        super(message);
    }
}
