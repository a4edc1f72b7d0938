/*
 * Groups the string keys and the single service type value shared within this package; the private
 * constructor prevents instances.
 */
package com.talvato.android.quinoa.lib;

final class ServiceLoggingConstants {

    static final String KEY_ACTION = "action";
    static final String KEY_ERROR = "error_message";
    static final String KEY_FLAGS = "flags";
    static final String KEY_SERVICE_TYPE = "service_type";
    static final String KEY_START_ID = "start_id";

    static final String SERVICE_TYPE = "Service";

    private ServiceLoggingConstants() {}
}
