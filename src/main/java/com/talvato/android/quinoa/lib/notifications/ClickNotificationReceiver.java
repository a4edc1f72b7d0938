/*
 * Handles a tap on a notification by opening its survey link with the user and app ids appended as
 * query parameters. receiveAsync reads the URL and redirect handler from the intent extras and
 * decorates the URL through appendParamsToUrl. It opens the link in a browser only for the default
 * handler, then broadcasts the decorated URL and saves an ACTION_CLICKED event.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ClickNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("ClickNotificationReceiver");

    public ClickNotificationReceiver() {
        super("ClickNotificationReceiver");
    }

    private String appendParamsToUrl(final QuinoaContext quinoaContext, final String surveyUrl) {
        UserDataManager userDataManager = getUserDataManager(quinoaContext);
        String userId = userDataManager.getUserId();
        String appId = quinoaContext.getAppId();
        // Values are URL-encoded and appended after a literal '?', so a survey URL S with user id
        // 'a b' and app id 'x' becomes 'S?user_id=a+b&app_id=x&p=2'.
        try {
            return surveyUrl +
                    "?user_id=" + URLEncoder.encode(userId, "utf-8") +
                    "&app_id=" + URLEncoder.encode(appId, "utf-8") +
                    "&p=2";
        } catch (final UnsupportedEncodingException e) {
            TRACER.traceError(e);
            // On an encoding failure the error is traced and null is returned instead of a URL.
            return null;
        }
    }

    private void openSurveyUrlInBrowser(Context context, String surveyUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
        // NEW_TASK is needed to start an activity from a receiver's non-activity context;
        // CLEAR_TOP and CLEAR_TASK make the browser open in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    UserDataManager getUserDataManager(final QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void receiveAsync(final Context context, final Intent intent) {
        TRACER.trace("Notification clicked");

        final QuinoaContext quinoaContext = getQuinoaContext(context);

        String redirectHandler = intent.getStringExtra(NotificationSender.EXTRA_REDIRECT_HANDLER);
        String surveyUrl = intent.getStringExtra(NotificationSender.EXTRA_SURVEY_URL);

        // An empty or missing URL ends handling here, so no clicked broadcast or event is recorded
        // for that tap.
        if (TextUtils.isEmpty(surveyUrl)) {
            // No URL to open - silently ignore in that case.
            return;
        }
        surveyUrl = appendParamsToUrl(quinoaContext, surveyUrl);

        // A null handler counts as the default, so the browser opens unless the sender named some
        // other handler; the broadcast and event below happen either way.
        if (redirectHandler == null || redirectHandler.equals(NotificationSender.SENSE360_REDIRECT_HANDLER)) {
            openSurveyUrlInBrowser(context, surveyUrl);
        }

        final Intent clickedIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED");
        clickedIntent.putExtra("survey_url", surveyUrl);
        notifyClients(context, clickedIntent);
        saveEvent(quinoaContext, intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID), QuinoaNotificationEventType.ACTION_CLICKED.getActionId());
    }
}
