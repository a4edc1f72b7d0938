/*
 * Turns stored ErrorEvents into HTTP POSTs, one per event, and reports which ones the server did
 * not accept. sendErrors wraps each event in an ErrorPayload through createPayload, and sendError
 * serializes it with the shared Gson instance and posts it over a client derived from the shared
 * OkHttp singleton. The url, user id and Play services version are fixed per uploader, so every
 * payload from one instance carries the same context.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorContextField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorNotifierField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorRequestField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorServerField;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ErrorUploader
{
    private static final Tracer TRACER = new Tracer(ErrorUploader.class.getSimpleName());
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String url;
    private final String userId;
    private final int gmsVersion;
    private QuinoaContext quinoaContext;

    public ErrorUploader(final QuinoaContext quinoaContext, final String url, final String userId,
                         final int gmsVersion)
    {
        this.quinoaContext = quinoaContext;
        this.url = url;
        this.userId = userId;
        this.gmsVersion = gmsVersion;
    }

    private ErrorPayload createPayload(final ErrorEvent error)
    {
        // A context is built fresh for each error from the device model and SDK level, which are
        // read from android.os.Build at call time, plus values given to the constructor.
        final ErrorContextField context = new ErrorContextField(userId, 1, Build.MODEL,
                gmsVersion, Build.VERSION.SDK_INT);
        final ErrorRequestField request = new ErrorRequestField(context);

        // The notifier is always the shared STANDARD instance, and the server part is a new
        // ErrorServerField with no fields.
        return new ErrorPayload(error, ErrorNotifierField.STANDARD, request, new ErrorServerField());
    }

    /**
     * Any Exception is caught here, including client setup, serialization and body read failures.
     * This keeps one failed error from stopping the loop in sendErrors. Failures are only passed
     * to the handler and are not retried here. Returns whether the server took the error.
     */
    private boolean sendError(final ErrorPayload payload)
    {
        try
        {
            final OkHttpClient okHttpClient = getOkHttpClient();
            final String output = GlobalGson.INSTANCE.toJson(payload);

            RequestBody body = RequestBody.create(JSON, output);
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-API-Key", "YOUR_API_KEY")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            // execute is synchronous and blocks the calling thread until a response or a failure
            // arrives, so this has to run off the main thread, as the scheduled upload services
            // do.
            Response response = okHttpClient.newCall(request).execute();

            TRACER.trace("HTTP Code is " + response.code());
            TRACER.trace("Body " + response.body().string());
            // OkHttp's isSuccessful is true only for codes 200 to 299, so a redirect or any 4xx or
            // 5xx response leaves the error in the unsent list.
            return response.isSuccessful();
        }
        catch (Exception e)
        {
            getHttpExceptionHandler().handle(TRACER, e);
            return false;
        }
    }

    HttpExceptionHandler getHttpExceptionHandler()
    {
        return new HttpExceptionHandler();
    }

    /**
     * Builds a new client on each call from the singleton client's builder, so the shared client
     * itself is not changed; clients made with newBuilder share the original's connection pool and
     * dispatcher. The added interceptor gets this uploader's context and user id.
     */
    OkHttpClient getOkHttpClient()
    {
        final OkHttpSingleton singleton = OkHttpSingleton.getInstance();
        final OkHttpClient httpClient = singleton.getOkHttpClient();
        OkHttpClient.Builder updateClient = httpClient.newBuilder();
        updateClient.addInterceptor(new QueryParamsInterceptor(quinoaContext, userId));
        return updateClient.build();
    }

    /**
     * Sends one request per error and returns the errors that were not sent. A null array throws
     * NullPointerException, and an empty array sends nothing.
     */
    public ErrorEvent[] sendErrors(final ErrorEvent[] errors)
    {
        final List<ErrorEvent> unsent = new ArrayList<>();
        for (final ErrorEvent error : errors)
        {
            final ErrorPayload payload = createPayload(error);
            if (!sendError(payload))
            {
                unsent.add(error);
            }
        }
        // Errors keep their input order; for [a, b, c] where only b fails, the result is [b].
        return unsent.toArray(new ErrorEvent[0]);
    }
}
