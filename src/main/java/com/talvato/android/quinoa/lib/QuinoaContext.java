/*
 * Wraps one Android Context and hands out what the rest of the library needs from it: intents and
 * pending intents, system services, Play services clients, preference stores, package details and
 * file paths. Callers work through this object rather than the raw Context, and nearly every
 * method is a one-step delegation to the wrapped context or to a platform or Play services
 * factory. Package lookups that can fail return null after tracing, and the version getters turn
 * that null into "" or -1. Equality and hashing follow the wrapped context, so two wrappers around
 * equal contexts are interchangeable as map keys.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.preferences.MultiProcessSharedPreferences;

import java.io.File;

public class QuinoaContext {
    private final static Tracer TRACER = new Tracer(QuinoaContext.class.getSimpleName());

    /**
     * The single wrapped context that every method delegates to; it is assigned only in the
     * constructor, and equals and hashCode are based on it.
     */
    private Context context;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public QuinoaContext(Context context) {
        this.context = context;
    }

    /**
     * Adds each given API to a fresh builder in argument order, then builds; with no arguments the
     * client is built with no APIs added.
     */
    public GoogleApiClient buildGoogleApiClient(Api ... apis) {
        GoogleApiClient.Builder apiClientBuilder = createGoogleApiClientBuilder();
        for (Api api : apis) {
            apiClientBuilder.addApi(api);
        }
        return apiClientBuilder.build();
    }

    public PendingIntent createBroadcastPendingIntent(Intent intent, int flag) {
        // The request code is always 0, so intents that Intent.filterEquals treats as equal share
        // one PendingIntent, and the flag decides whether its extras are replaced or kept.
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }

    public GoogleApiClient.Builder createGoogleApiClientBuilder() {
        return new GoogleApiClient.Builder(context);
    }

    public Intent createIntent(Class serviceClass) {
        return new Intent(context, serviceClass);
    }

    public NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(context);
    }

    public void createNotificationChannel(String channelId, String channelName) {
        NotificationManager notificationManager = getNotificationManager();
        // Low importance, with sound, lights and vibration turned off below, keeps this channel
        // silent; NotificationChannel needs API 26 or later.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    public PendingIntent createPendingIntent(Class serviceClass) {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same service class
        // return the same PendingIntent, with its extras refreshed each time.
        return PendingIntent.getService(context, 0, createIntent(serviceClass), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        //noinspection SimplifiableIfStatement
        if (object == null || QuinoaContext.class != object.getClass()) return false;

        QuinoaContext that = (QuinoaContext) object;

        // Two wrappers are equal when their contexts are equal, or when both contexts are null;
        // hashCode uses the same rule.
        return context != null ? context.equals(that.context) : that.context == null;
    }

    public ActivityRecognitionClient getActivityRecognitionClient() {
        return ActivityRecognition.getClient(context);
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public String getAppId() {
        return this.getApplicationInfo().packageName;
    }

    public String getAppName() {
        final ApplicationInfo applicationInfo = getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label has no string resource, so the literal nonLocalizedLabel
        // is used; any other id is resolved through the context, which gives the localized label.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        // An empty string stands for unavailable package info, as getPackageInfo returns null
        // after a NameNotFoundException.
        return packageInfo != null ? packageInfo.versionName : "";
    }

    public int getAppVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        // -1 signals that package info could not be read.
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }

    public Bundle getApplicationMetaData() {
        // GET_META_DATA is needed for metaData to be filled in. If the application info is null,
        // the dereference below throws, and the catch logs a warning and returns null.
        ApplicationInfo ai = getApplicationInfo(PackageManager.GET_META_DATA);
        try {
            return ai.metaData;
        } catch (NullPointerException e) {
            TRACER.traceWarning("Failed to load meta-data:", e);
        }

        return null;
    }

    public ConnectivityManager getConnectivityManager() {
        try {
            // Any exception from the lookup is traced and turned into a null return, so callers
            // must handle null.
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            TRACER.trace("Error retrieving Wifi status");
            return null;
        }
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        // The default store is a multi-process store under a fixed name, not the platform's
        // default preferences file.
        return getMultiProcessSharedPreferences("sense360_default");
    }

    public File getEventDirectory(EventItemTypes eventType) {
        // The type's local directory is appended by plain string concatenation to the path from
        // getFilesDirectoryPath, which ends with a slash.
        return new File(getFilesDirectoryPath() + eventType.getLocalDirectory());
    }

    public String getFilesDirectoryPath() {
        return this.context.getFilesDir().getAbsolutePath() + "/sense360/";
    }

    public FusedLocationProviderClient getFusedLocationProviderClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    public GcmNetworkManager getGcmNetworkManager() {
        return GcmNetworkManager.getInstance(context);
    }

    public JobScheduler getJobScheduler() {
        // Goes through the generic getSystemService(String) and casts the result.
        return (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public Intent getLaunchIntentForApp() {
        try {
            // getLaunchIntentForPackage returns null when the app has no launcher activity, and
            // exceptions are also mapped to null.
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception e) {
            TRACER.trace("Error while getting Launcher intent");
            return null;
        }
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public SharedPreferences getMultiProcessSharedPreferences(String name) {
        // A new store wrapper is created on every call, for the given name.
        return new MultiProcessSharedPreferences(this.context, name);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(context);
    }

    public PackageInfo getPackageInfo() {
        try {
            // Flags 0 requests only basic package info; a missing package gives null rather than
            // an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            TRACER.trace("Error while getting PackageInfo");
            return null;
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public SensorHelper getSensorHelper() {
        // A new helper is built on every call and given this wrapper.
        return new SensorHelper(this);
    }

    /**
     * Unlike getMultiProcessSharedPreferences, this returns the plain Android store.
     */
    public SharedPreferences getSharedPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Object getSystemService(String service) {
        return context.getSystemService(service);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public WifiManager getWifiManager() {
        // Looked up through the application context so the manager is not tied to a shorter-lived
        // context such as an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int hashCode() {
        return context != null ? context.hashCode() : 0;
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns the current sticky intent that matches the filter, or null when there is none.
        return context.registerReceiver(receiver, filter);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public void startForegroundService(Intent intent) {
        // Needs API 26 or later, and the started service must call startForeground shortly after
        // it starts.
        context.startForegroundService(intent);
    }

    public void startService(Intent intent) {
        context.startService(intent);
    }

    public void stopService(Intent intent) {
        context.stopService(intent);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // The platform throws IllegalArgumentException if the receiver is not registered.
        context.unregisterReceiver(receiver);
    }

    public PendingIntent createBroadcastPendingIntent(Intent intent) {
        return createBroadcastPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent createIntent(String action) {
        // An action-only intent with no component, unlike createIntent(Class), which targets a
        // specific class.
        return new Intent(action);
    }

    /**
     * Different request codes give separate PendingIntents for equal intents. The PendingIntent
     * flags are always FLAG_UPDATE_CURRENT.
     */
    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public ApplicationInfo getApplicationInfo(int flag) {
        PackageInfo packageInfo = getPackageInfo(flag);
        try {
            // A null packageInfo makes this dereference throw; the catch returns null, and
            // getApplicationMetaData relies on that null.
            return packageInfo.applicationInfo;
        } catch (NullPointerException e) {
            TRACER.trace("Error while getting ApplicationInfo");
            return null;
        }
    }

    public PackageInfo getPackageInfo(int flag) {
        try {
            // The flag is passed straight to PackageManager; for example, GET_META_DATA from
            // getApplicationMetaData.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flag);
        } catch (PackageManager.NameNotFoundException e) {
            TRACER.trace("Error while getting PackageInfo");
            return null;
        }
    }
}
