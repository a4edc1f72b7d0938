package com.talvato.android.quinoa.lib.playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a very basic GoogleApiClient Handler. It is basically only suitable for performing a
 * single specific Google API action for once-off use.
 *
 * When we send a new request, we add it to a Deque and try and process it. If we already have a
 * GoogleApiClient in the process of connecting, then we just wait for that to be connected and then
 * process it.
 *
 * If we don't have a connecting client and a request comes in, then we build a new client. It is
 * connected and then once connected it will process all pending requests.
 *
 * Clean up of a client is scheduled 2 minutes after the pending requests have been processed, so
 * requests posted in rapid succession reuse the connected client.
 */
public class SenseGoogleApiClient<Request> extends Handler
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read and replaced only while handling messages on the handler thread, apart from the setter
     * below; null means no client is built or it has been cleaned up.
     */
    private GoogleApiClient googleApiClient;
    private final List<SenseGoogleApiClientCallback<Request>> callbacks = new ArrayList<>();
    /**
     * Requests wait here in arrival order and are drained first-in, first-out; the newest one (the
     * last) is what error events report as asked_by.
     */
    private final Deque<Request> pendingRequests = new ArrayDeque<>();
    private final QuinoaContext quinoaContext;
    private final Api[] apis;
    private final Tracer tracer;

    /**
     * Reconnect waits 1 second after a suspension; cleanup runs 2 minutes after the last drain.
     */
    static final long RECONNECT_TIMEOUT_MS = TimeConstants.SECOND.numMs(1);
    static final long CLEANUP_TIMEOUT_MS = TimeConstants.MINUTE.numMs(2);

    /**
     * None of these codes may be 0: send() posts messages with what left at 0, and any code not
     * listed here is treated as a new request.
     */
    static final int MSG_CLEANUP = 2000;
    static final int MSG_RECONNECT = 1002;
    static final int MSG_ON_CONNECTED = 1001;
    static final int MSG_ON_CONNECTION_FAILED = 1003;

    /**
     * Create a new SenseGoogleApiClient handler
     *
     * @param sensetrackContext the quinoaContext
     * @param handlerThread the handlerThread to use with this handler
     * @param tag a lable to attach to log messages
     * @param apis the apis to connect to
     */
    private SenseGoogleApiClient(final QuinoaContext sensetrackContext,
                                 final HandlerThread handlerThread,
                                 final String tag,
                                 final Api... apis) {
        // Every message, including connection callbacks re-posted as messages, runs one at a time
        // on this looper, so the queue and client field are never touched from two message
        // handlers at once.
        super(handlerThread.getLooper());
        this.quinoaContext = sensetrackContext;
        this.apis = apis;
        tracer = new Tracer("SenseGoogleApiClient " + tag);
    }

    /**
     * Handle any cleanup and destruction of the GoogleApiClient as we no longer
     * need it.
     * @param clearQueue if true, empties the pending queue
     */
    private void cleanup(final boolean clearQueue) {

        try {
            tracer.trace("Cleaning up");

            // show a warning if requests are been cleared, as there's still some pending
            final int pendingCount = pendingRequests.size();
            if (pendingCount > 0) {
                tracer.traceWarning("Unprocessed requests: " + pendingCount);
            }

            if (googleApiClient != null) {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
                if (googleApiClient.isConnected()) {
                    tracer.trace("Disconnecting GoogleApiClient");
                    googleApiClient.disconnect();
                }
            }
        } catch (final Exception ex) {
            tracer.traceError(ex);
        } finally {
            // false keeps the queue when a stale client is replaced for a new request, so that
            // request is still drained once the new client connects.
            if (clearQueue) {
                pendingRequests.clear();
            }
            // Always nulled, even when detaching throws, so the next request builds a fresh
            // client.
            googleApiClient = null;
        }
    }

    /**
     * Creates a new SenseGoogleApiClient
     * @param context context for the client
     * @param tag useful tag to display in log messages so you know which client is actioning your
     *            message.
     * @param apis list of APIs this client will support
     * @param <Request> request object type
     * @return new SenseGoogleApiClient
     */
    protected static <Request> SenseGoogleApiClient<Request> create(final QuinoaContext context,
                                                                   final String tag,
                                                                   final Api... apis) {

        try {
            // Wrapped into a RuntimeException by the catch below, so callers never see
            // IllegalArgumentException itself.
            if (apis.length == 0) {
                throw new IllegalArgumentException("APIs must not be empty");
            }

            // This thread will receive and process the messages to add pending requests or process
            // connection callbacks. Be sure to car ethis thread to discard when we no longer need it
            final HandlerThread handlerThread = new HandlerThread(tag);
            // The thread must be running before the constructor asks for its looper.
            handlerThread.start();

            //noinspection unchecked
            return new SenseGoogleApiClient(context, handlerThread, tag, apis);
        } catch (final Exception ex) {
            new Tracer(SenseGoogleApiClient.class.getSimpleName()).traceError(ex);
            // Only the message text is carried on; the original stack trace goes to the tracer.
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Logs a Google Client error
     * @param eventType the type of error
     * @param eventParams extra parameters to attach to the error
     */
    private void logError(final EventTypes eventType,
                          final Map<String, String> eventParams) {
        try {
            // An empty queue or an empty toString adds no asked_by. The given map is changed, so
            // each caller passes a new one.
            final Request request = pendingRequests.peekLast();
            final String requestString = request != null ? request.toString() : "";
            if (!TextUtils.isEmpty(requestString)) {
                eventParams.put("asked_by", requestString);
            }
            getGeneralEventLogger().log(new GenericEventData(new Date(), eventType, eventParams), false);
        } catch (final Exception ex) {
            tracer.traceError(ex);
        }
    }

    /**
     * Proicess a messages and add the new pending request
     * @param message message to add a new request
     */
    @SuppressWarnings({"CyclomaticComplexity", "unchecked"})
    private void processMessage(final Message message) {

        try {
            // message.obj must be a Request; only send() posts messages that reach this path.
            final Request request = (Request) message.obj;

            tracer.trace("Adding request to pending: " + request);

            // We are always going to process this request, so add it to the pending queue
            pendingRequests.add(request);

            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    tracer.trace("GoogleApiClient is connected. Processing...");
                    // The queue is drained right now, so a queued connected message would only run
                    // an empty pass.
                    removeMessages(MSG_ON_CONNECTED);
                    processOnConnected();
                    return;

                } else if (googleApiClient.isConnecting()) {
                    tracer.trace("GoogleApiClient is connecting. Waiting for onConnect...");
                    return;
                }

                // The client is not connected. We'll clean up the existing client before building
                // a new client
                cleanup(false);
            }

            // If we get here, then we don't have any connected or connecting clients. We'll therefore
            // need to build a new client and connect
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);
            removeMessages(MSG_ON_CONNECTION_FAILED);

            tracer.trace("Building and connecting GoogleApiClient");
            googleApiClient = quinoaContext.buildGoogleApiClient(apis);

            googleApiClient.registerConnectionCallbacks(this);
            googleApiClient.registerConnectionFailedListener(this);
            googleApiClient.connect();
        } catch (final Exception ex) {
            tracer.traceError(ex);
            // Any failure here drops every pending request, including the one just added. A null
            // request also ends here, as ArrayDeque rejects null.
            cleanup(true);
        }
    }

    /**
     * Process the messages once the client is connected
     */
    private void processOnConnected() {
        // We've now connected, so no need to try and cleanup or reconnect
        try {
            // Connected, so a pending reconnect or cleanup timer no longer applies.
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);

            tracer.trace("Processing GoogleApiClient onConnected");
            tracer.trace("Requests to be processed: "
                    + pendingRequests.size());

            // Process any pending requests
            while (!pendingRequests.isEmpty()) {
                final Request request = pendingRequests.pollFirst();

                tracer.trace("Processing: " + request);

                for (final SenseGoogleApiClientCallback<Request> callback : callbacks) {
                    callback.connected(quinoaContext, googleApiClient, request);
                }
            }
        } catch (final Exception ex) {
            tracer.traceError(ex);
        } finally {
            // Always rescheduled, and removed first on every drain, so the 2-minute countdown
            // restarts after each batch.
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    /**
     * Process when the client fails to connect
     */
    private void processOnConnectionFailed() {
        tracer.trace("Processing GoogleApiClient onConnectionFailed");
        // Pending requests are dropped; the next send builds a new client.
        cleanup(true);
    }

    /**
     * Process a reconnection of the google api client
     */
    private void processReconnect() {
        try {
            tracer.trace("Processing reconnect from GoogleApiClient onConnectionSuspended");

            if (googleApiClient != null) {
                tracer.trace("Trying to reconnect...");
                googleApiClient.reconnect();
            }
        } catch (final Exception ex) {
            tracer.traceError(ex);

        } finally {
            // Rearmed after each attempt, so a client that never reconnects is released 2 minutes
            // later; a successful connect cancels it.
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    /**
     * Add a new client callback
     * @param callback the callback
     */
    public void addCallback(final SenseGoogleApiClientCallback<Request> callback) {
        // A callback added after a request was drained never sees that request.
        callbacks.add(callback);
    }

    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    Deque<Request> getPendingRequests() {
        return pendingRequests;
    }

    @Override
    public void handleMessage(final Message msg) {

        // Client callbacks only post messages, so all state changes happen here on the handler
        // thread.
        switch (msg.what) {

            case MSG_ON_CONNECTED:
                processOnConnected();
                break;

            case MSG_ON_CONNECTION_FAILED:
                processOnConnectionFailed();
                break;

            case MSG_CLEANUP:
                tracer.trace("Processing cleanup");
                cleanup(true);
                break;

            case MSG_RECONNECT:
                processReconnect();
                break;

            default:
                processMessage(msg);
                break;

        }
    }

    @Override
    public void onConnected(final Bundle bundle) {
        tracer.trace("GoogleApiClient onConnected");
        sendEmptyMessage(MSG_ON_CONNECTED);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        tracer.trace("GoogleApiClient: Connection failed. ConnectionResult: " + connectionResult.toString());

        final Map<String, String> params = new HashMap<>();
        params.put("error_message", connectionResult.getErrorMessage());
        logError(EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED, params);

        // Drop any scheduled cleanup; the connection failure message cleans up right away.
        removeMessages(MSG_CLEANUP);
        sendEmptyMessage(MSG_ON_CONNECTION_FAILED);
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        tracer.trace("GoogleApiClient: Connection suspended. cause: " + cause);

        final Map<String, String> params = new HashMap<>();
        params.put("cause", String.valueOf(cause));
        logError(EventTypes.GOOGLE_CLIENT_CONNECTION_SUSPENDED, params);

        // Each suspension queues its own reconnect 1 second later; none of them is removed first.
        sendEmptyMessageDelayed(MSG_RECONNECT, RECONNECT_TIMEOUT_MS);
    }

    /**
     * Send a request to this handler. It will be processed as soon as possible, and will only be
     * handed to the callbacks once the connection has been established.
     * @param request the request to action
     */
    public void send(final Request request) {
        // what stays 0, so handleMessage routes this to the default request branch.
        final Message message = new Message();
        message.obj = request;
        sendMessage(message);
    }

    void setGoogleApiClient(final GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }
}
