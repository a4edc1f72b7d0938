/*
 * GCM task service that uploads stored notification events. Each run builds a fresh
 * NotificationEventUploaderTask, reads the optional testing flag from the task extras and calls
 * uploadNotificationEvents with it.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Service implementation executed by GCM to upload notification events
 */
public class NotificationEventUploaderGcmService extends BaseGcmTaskService {

    public static final String TAG = NotificationEventUploaderGcmService.class.getSimpleName();

    /**
     * The HTTP client is built with the user id read here, so a run uses the id that is current
     * when the task is constructed.
     */
    NotificationEventUploaderTask getNotificationEventUploaderTask() {
        UserDataManager userDataManager = new UserDataManager(getQuinoaContext());
        return new NotificationEventUploaderTask(
                getQuinoaContext(),
                userDataManager,
                new QuinoaNotificationEventsManager(getQuinoaContext()),
                new HttpExceptionHandler(),
                NotificationEventUploaderTask.getOkHttpClient(getQuinoaContext(), userDataManager.getUserId())
        );
    }

    @Override
    public int runTask(TaskParams taskParams) {
        boolean verification = false;
        Bundle extras = taskParams.getExtras();
        // GCM extras may be absent; the flag then stays false, as it also does when the key is
        // missing.
        if (extras != null) {
            verification = extras.getBoolean(DataCollectionVerification.EXTRA_TESTING, false);
        }
        getNotificationEventUploaderTask().uploadNotificationEvents(verification);
        // Success is returned even when uploads fail; failed events stay stored for a later run.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void initializeTask(final QuinoaContext quinoaContext) {
        // No operation
    }

    @Override
    public void destroyTask() {
        // No operation
    }
}
