package com.talvato.android.quinoa.lib.events.uploader;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the fields of an AWS signature version 4 form POST upload to S3: the object key, the
 * dates, the base64 policy, the credential and the signature of the policy. The bucket is
 * addressed path-style, so files are posted to {@code <endpoint>/<bucket>}. One helper serves one
 * event type: every key it computes lies under that type's remote directory.
 */
public class S3Helper {

    static final String ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * The credential scope and the signing key chain both use these values and must agree, or S3
     * rejects the signature.
     */
    static final String REGION = "us-east-1";
    static final String SERVICE = "s3";
    static final String TERMINATION = "aws4_request";
    /**
     * Placeholders, like BuildConfig.HONEYBADGER_KEY: the keys of the upload bucket are not part
     * of the SDK's sources.
     */
    static final String ACCESS_KEY_ID = "YOUR_S3_ACCESS_KEY_ID";
    static final String SECRET_ACCESS_KEY = "YOUR_S3_SECRET_ACCESS_KEY";

    private static final String DATE_STAMP_PATTERN = "yyyyMMdd";
    private static final String PATH_DATE_PATTERN = "yyyy/MM/dd";
    private static final String POLICY_EXPIRATION_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final String endpoint;
    private final String bucket;
    private final String remoteDirectory;

    /**
     * remoteDirectory takes no trailing slash, as computePath and the key condition each add one.
     */
    S3Helper(String endpoint, String bucket, String remoteDirectory) {
        this.endpoint = endpoint;
        this.bucket = bucket;
        this.remoteDirectory = remoteDirectory;
    }

    private static JsonObject condition(String field, String value) {
        JsonObject condition = new JsonObject();
        condition.addProperty(field, value);
        return condition;
    }

    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            return mac.doFinal(data.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 must be present on every Java platform, so this is not expected to be
            // thrown.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The object key: the remote directory, the UTC day of the calendar, then the file name, e.g.
     * "events_raw/2024/05/17/edz_....gz".
     */
    public String computePath(Calendar utc, String fileName) {
        return remoteDirectory + "/" + getDate(utc, PATH_DATE_PATTERN) + "/" + fileName;
    }

    /**
     * Formats the calendar's moment in UTC, whatever the calendar's own time zone is.
     */
    public String getDate(Calendar calendar, String pattern) {
        // A new format per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /**
     * The policy expiration: the calendar's moment plus the hours, in ISO 8601 UTC. The calendar
     * itself is left unchanged.
     */
    public String addHoursToJavaUtilDate(Calendar calendar, String hours) {
        Calendar expiration = (Calendar) calendar.clone();
        // hours must be a decimal integer, or this throws NumberFormatException; days roll over,
        // e.g. 23:00 plus "2" is 01:00 the next day.
        expiration.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
        return getDate(expiration, POLICY_EXPIRATION_PATTERN);
    }

    /**
     * The base64 policy document. S3 accepts a form only when each of its fields other than the
     * file, the policy and the signature matches a condition here.
     */
    public String getPolicy(Calendar calendar, String amzDate, String expiresSeconds, String acl, String policyExpiration) {
        JsonArray keyCondition = new JsonArray();
        keyCondition.add("starts-with");
        keyCondition.add("$key");
        // The trailing slash keeps keys inside the directory: for directory "a", "a/x" matches but
        // "ab/x" does not.
        keyCondition.add(remoteDirectory + "/");

        JsonArray conditions = new JsonArray();
        conditions.add(condition("bucket", bucket));
        conditions.add(keyCondition);
        conditions.add(condition("acl", acl));
        // getHmac returns the algorithm name, not a hash.
        conditions.add(condition("x-amz-algorithm", getHmac()));
        // amzDate must fall on the calendar's UTC day, as the credential and signing key are made
        // for that day.
        conditions.add(condition("x-amz-credential", getCredential(calendar)));
        conditions.add(condition("x-amz-date", amzDate));
        conditions.add(condition("x-amz-expires", expiresSeconds));

        JsonObject policy = new JsonObject();
        policy.addProperty("expiration", policyExpiration);
        policy.add("conditions", conditions);
        // NO_WRAP keeps the base64 on one line; the signature is computed over exactly this
        // string.
        return Base64.encodeToString(policy.toString().getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * The signature of the policy: the day's signing key is derived from the secret key through
     * the date, region and service, then signs the base64 policy.
     */
    public byte[] getAmzSignatureKey(Calendar calendar, String policy) {
        // The chain runs date, region, service, terminator, the same order as the scope in
        // getCredential.
        byte[] dateKey = hmacSha256(("AWS4" + SECRET_ACCESS_KEY).getBytes(UTF_8), getDate(calendar, DATE_STAMP_PATTERN));
        byte[] regionKey = hmacSha256(dateKey, REGION);
        byte[] serviceKey = hmacSha256(regionKey, SERVICE);
        byte[] signingKey = hmacSha256(serviceKey, TERMINATION);
        // The raw HMAC bytes; SigV4 expects the signature as lower-case hex, as bytesToHex gives.
        return hmacSha256(signingKey, policy);
    }

    public String getHmac() {
        return ALGORITHM;
    }

    /**
     * "<access key id>/<yyyyMMdd>/<region>/s3/aws4_request", the scope the signing key is made
     * for.
     */
    public String getCredential(Calendar calendar) {
        return ACCESS_KEY_ID + "/" + getDate(calendar, DATE_STAMP_PATTERN) + "/" + REGION + "/" + SERVICE + "/" + TERMINATION;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign extension of >> 4 on a negative byte, e.g. 0xA7 gives "a7",
            // not a negative index.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Where the uploaded object can be read back.
     */
    public String getUrl(String path) {
        return getHost() + "/" + path;
    }

    /**
     * The address the form is posted to.
     */
    public String getHost() {
        // endpoint takes no trailing slash, or the address gets a double slash.
        return endpoint + "/" + bucket;
    }
}
