/*
 * Sends each stored notification event to the upload endpoint as a GET request and deletes it from
 * the store once the server accepts it. uploadNotificationEvents walks all saved events. For each
 * one, executeRequest builds the URL with buildUrl and runs it on an OkHttp client that also adds
 * the parameters from QueryParamsInterceptor. An event whose request fails or throws stays stored,
 * so the next run retries it.
 */
package com.talvato.android.quinoa.lib.notifications;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads stored notification events
 */
public class NotificationEventUploaderTask {

    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_EVENT_TIMESTAMP = "extra_event_timestamp";
    public static final String EXTRA_EVENT_ACTION_ID = "extra_event_action_id";

    private static final Tracer TRACER = new Tracer("NotificationEventUploaderTask");

    private final QuinoaContext quinoaContext;
    private final UserDataManager userDataManager;
    private final QuinoaNotificationEventsManager notificationEventsManager;
    private final HttpExceptionHandler httpExceptionHandler;
    private final OkHttpClient okHttpClient;

    public NotificationEventUploaderTask(
            final QuinoaContext quinoaContext,
            final UserDataManager userDataManager,
            final QuinoaNotificationEventsManager notificationEventsManager,
            final HttpExceptionHandler httpExceptionHandler,
            final OkHttpClient okHttpClient
    ) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.notificationEventsManager = notificationEventsManager;
        this.httpExceptionHandler = httpExceptionHandler;
        this.okHttpClient = okHttpClient;
    }

    /**
     * newBuilder derives from the shared singleton client, so the connection pool and dispatcher
     * are reused while the extra interceptor applies only to this client.
     */
    static OkHttpClient getOkHttpClient(QuinoaContext quinoaContext, String userId) {
        return OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(new QueryParamsInterceptor(quinoaContext, userId))
                .build();
    }

    /**
     * Example: an event with timestamp 1000, action id 3 and id abc yields the endpoint URL with
     * 'p=2&ts=1000&act=3&nid=abc' appended to its query, with values escaped by addQueryParameter.
     */
    HttpUrl buildUrl(QuinoaNotificationEvent notificationEvent) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getBaseUrl()).newBuilder();

        // Add the params to the request as appropriate
        urlBuilder.addQueryParameter("p", "2");
        urlBuilder.addQueryParameter("ts",
                String.valueOf(notificationEvent.getEventTimestamp()));
        urlBuilder.addQueryParameter("act",
                String.valueOf(notificationEvent.getActionId()));
        urlBuilder.addQueryParameter("nid",
                notificationEvent.getNotificationId());

        return urlBuilder.build();
    }

    Response executeRequest(QuinoaNotificationEvent notificationEvent) {
        HttpUrl url = buildUrl(notificationEvent);
        TRACER.trace("Uploading notification event to url " + url);

        Response response;
        try {
            // Issue the request
            Request request = new Request.Builder().url(url).get().build();
            response = okHttpClient.newCall(request).execute();

            TRACER.trace("HTTP Code is " + response.code());

            // Read the response body
            String body = response.body().string();
            //noinspection ConstantConditions
            TRACER.trace("Body " + body);
        } catch (final Exception e) {
            // A null result tells uploadNotificationEvents to keep the event for the next run.
            response = null;
            httpExceptionHandler.handle(TRACER, e);
        }

        return response;
    }

    String getAppId() {
        return quinoaContext.getAppId();
    }

    /**
     * The endpoint is read from the settings manager on each call, so a changed setting applies to
     * the next URL built.
     */
    String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getNotificationEventUploadEndpoint();
    }

    String getUserId() {
        return userDataManager.getUserId();
    }

    public void uploadNotificationEvents(boolean verification) {
        for (QuinoaNotificationEvent notificationEvent : notificationEventsManager.getAllNotificationEvents()) {
            Response response = executeRequest(notificationEvent);
            // Only a 2xx status counts as success; any other status or a null response leaves the
            // event stored for retry.
            boolean ok = response != null && response.isSuccessful();
            if (ok) {
                notificationEventsManager.removeNotificationEvent(notificationEvent);
            }
        }
    }
}
