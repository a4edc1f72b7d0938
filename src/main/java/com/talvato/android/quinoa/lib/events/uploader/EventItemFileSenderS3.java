/*
 * Uploads one event file to S3 with a form-style POST. The file bytes become one multipart part,
 * and the form also carries the signing fields that S3Helper computes: algorithm, credential,
 * date, expiry, hex signature, ACL, object key and policy. Both failure paths, an exception and a
 * non-2xx status, return false, so callers see only success or failure. It implements
 * ISendEventItemFiles and can be wrapped by the retry sender.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventItemFileSenderS3 implements ISendEventItemFiles {
    private static final Tracer TRACER = new Tracer(EventItemFileSenderS3.class.getSimpleName());

    /**
     * Passed to the helper as a string of hours that is added to the signing time to build the
     * policy expiration.
     */
    private static final String POLICY_EXPIRATION_HOURS = "6";
    /**
     * Sent both as the x-amz-expires field and inside the policy; 86400 seconds is 24 hours.
     */
    private static final String TOKEN_EXPIRATION_SECONDS = "86400";
    private static final String PERMISSION = "bucket-owner-full-control";
    /**
     * SimpleDateFormat pattern in which the quoted T and Z are literal characters, giving a
     * compact timestamp for the x-amz-date field.
     */
    private static final String AMZ_DATE_PATTERN = "yyyyMMdd'T'HHmmss'Z'";
    static final String CONTENT_TYPE = "application/octet-stream";

    private S3Helper s3Helper;
    private FileUtil fileUtil;

    public EventItemFileSenderS3(S3Helper s3Helper, FileUtil fileUtil) {
        this.s3Helper = s3Helper;
        this.fileUtil = fileUtil;
    }

    /**
     * Returns a fresh handler on each call; it is package-private, so it can be overridden.
     */
    HttpExceptionHandler getHttpExceptionHandler() {
        return new HttpExceptionHandler();
    }

    S3Helper getS3Helper() {
        return s3Helper;
    }

    @Override
    public boolean sendFile(File file) {
        try {
            TRACER.trace("Uploading file at path: " + file.getAbsolutePath());
            OkHttpClient okHttpClient = OkHttpSingleton.getInstance().getOkHttpClient();

            byte[] fileBytes = fileUtil.toByteArray(file);
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE),fileBytes);
            // The object key's path comes from a separate calendar in UTC, while the signing
            // values below use a calendar in the device's default time zone.
            String path = s3Helper.computePath(Calendar.getInstance(TimeZone.getTimeZone("UTC")), file.getName());
            // This one calendar instance is shared by every signing helper below: date, policy,
            // credential and signature key.
            Calendar calendar = Calendar.getInstance();
            String amzDate = s3Helper.getDate(calendar, AMZ_DATE_PATTERN);
            String policyExpiration = s3Helper.addHoursToJavaUtilDate(calendar, POLICY_EXPIRATION_HOURS);
            String policy = s3Helper.getPolicy(calendar, amzDate, TOKEN_EXPIRATION_SECONDS, PERMISSION, policyExpiration);
            // The signature key is computed from the policy string and is hex-encoded when added
            // to the form.
            byte[] kSigning = s3Helper.getAmzSignatureKey(calendar, policy);
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("x-amz-algorithm", s3Helper.getHmac())
                    .addFormDataPart("x-amz-credential", s3Helper.getCredential(calendar))
                    .addFormDataPart("x-amz-date", amzDate)
                    .addFormDataPart("x-amz-expires", TOKEN_EXPIRATION_SECONDS)
                    .addFormDataPart("x-amz-signature", s3Helper.bytesToHex(kSigning))
                    .addFormDataPart("acl", PERMISSION)
                    .addFormDataPart("key", path)
                    .addFormDataPart("policy", policy)
                    .addFormDataPart("file", file.getName(), fileRequestBody)
                    .build();
            TRACER.trace("Uploading file to url: " + s3Helper.getUrl(path));
            // The POST goes to the bucket host, not the object URL; S3 takes the object's location
            // from the form's key field.
            Call call = okHttpClient.newCall(
                    new Request.Builder().
                            url(s3Helper.getHost()).
                            post(multipartBody)
                            .build());
            Response response = call.execute();
            // The body is closed right away because only the status code is used, which releases
            // the connection.
            response.body().close();
            if (response.isSuccessful()) {
                TRACER.trace("File upload successful");
                return true;
            } else {
                TRACER.traceWarning("File upload failed with HTTP code " + response.code());
            }
        } catch (Exception e) {
            // Any exception, including I/O while reading the file or a network error, is logged
            // through the handler and falls through to return false.
            getHttpExceptionHandler().handle(TRACER, e);
        }
        return false;
    }
}
