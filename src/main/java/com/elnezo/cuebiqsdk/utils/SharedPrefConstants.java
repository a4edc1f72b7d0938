package com.elnezo.cuebiqsdk.utils;

/**
 * SharedPrefConstants: common constants for shared preference keys.
 */
public final class SharedPrefConstants {

    /**
     * These are compile-time constants, so "q_" + "country" is the key "q_country". Changing a key
     * string leaves values already stored under the old key unread.
     */
    public final static String Q_COUNTRY = "q_" + "country";

    public final static String Q_IS_GDPR_COUNTRY = "q_" + "is_gdpr_country";

    /**
     * PAYLOAD_KEY is the key at which the payload is saved.
     */
    public final static String PAYLOAD_KEY = "payload_model";


    /**
     * Key of the package name that is using the SDK.
     */
    public final static String Q_PACKAGE_NAME = "q_" + "package_name";


    public final static String Q_GDPR_HAS_COMPLIANCE = "q_" + "gdpr_compliance_flow_already_run";


    /**
     * Counter defining the next flush type.
     */
    public final static String Q_NEXT_FLUSH_COUNTER = "q_" + "next_flush_counter";

    /**
     * Timestamp at which the next coverage call should run.
     */
    public final static String Q_NEXT_COVERAGE_CALL_MILLS = "q_" + "next_coverage_call_mills";


    public final static String Q_GOOGLE_ADV_ID = "q_" + "google_adv_id";

    /**
     * CURRENT_SDK_VERSION saves the sdk version, to check if the SDK has been updated.
     */
    public final static String CURRENT_SDK_VERSION = "q_" + "current_sdk_version";



    //***************************** BEA KEYZ **************************************

    public final static String BEA_APP_KEY = "beaudience_appkey";

    /**
     * The keys from here on carry no "q_" prefix. They must keep their exact strings to match
     * existing entries.
     */
    public final static String BEA_COVERAGE_STATUS = "bea_coverage_status";

    public final static String BEA_CONFIGURATION = "beaudience_configuration";
    /**
     * The stored string says "gai", not "gaid". Correcting it would stop reads of values saved
     * under the current key.
     */
    public final static String BEA_IS_GAID_DISABLED = "beaudience_is_gai_disabled";

    public final static String REQUESTS_KEY = "beaudience_requests";

    public final static String BEA_CUSTOM_PUBLISHER_ID = "bea_custom_publisher_id";

    public final static String BEA_ANALYTICS_APP_OPEN_COUNTER = "bea_analytics_app_open_counter";
    public final static String BEA_ANALYTICS_COVERAGE_CHECKER_COUNTER = "bea_analytics_coverage_checker_counter";



    /**
     * NOT_GDPR_APP_SPECIFIC_CONSENT
     * is the app specific TC accept or decline for not gdpr countries.
     */
    public final static String NOT_GDPR_APP_SPECIFIC_CONSENT = "not_gdpr_app_specific_consent";


    public final static String OS_PERMISSION_CHOICE = "os_permission_choice";
}
