/*
 * Answers questions about device state by querying platform system services, settings and Google
 * Play services through the shared QuinoaContext. Many checks catch exceptions and fall back to
 * false, -1 or null instead of throwing, so callers get a plain value. It also keeps a random user
 * id in the "SenseUser" preferences under the key "senseUserId", created on first read or on
 * explicit request.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.battery.BatteryLevelQueryableComponent;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.UUID;

public class DeviceServices
{
    /**
     * Shared by all instances; used for warnings and errors from the checks below.
     */
    private static final Tracer TRACER = new Tracer("DeviceServices");

    private static final float ONE_HUNDRED_PERCENT = 100.0f;

    private QuinoaContext quinoaContext;

    public DeviceServices(QuinoaContext quinoaContext)
    {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Generates a random UUID, overwrites any stored id with it and returns it at once; apply
     * writes to disk asynchronously, while the in-memory preferences already hold the new value.
     */
    private String createAndStoreNewUserId(SharedPreferences sharedPreferences)
    {
        String uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("senseUserId", uuid);
        editor.apply();
        return uuid;
    }

    private NotificationManager getNotificationManager()
    {
        return quinoaContext.getNotificationManager();
    }

    /**
     * Returns 0 below Android P or when the usage stats service is unavailable; otherwise the
     * platform's standby bucket constant for this app.
     */
    public int determineAppStandbyBucket()
    {
        int appStandbyBucket = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            UsageStatsManager usm = (UsageStatsManager) quinoaContext.getSystemService(Context.USAGE_STATS_SERVICE);
            if(usm != null)
            {
                appStandbyBucket = usm.getAppStandbyBucket();
            }
        }

        return appStandbyBucket;
    }


    /**
     * Always replaces the stored id with a new one, unlike getSenseId, which keeps an existing id.
     */
    public String generateAndSaveSenseId()
    {
        SharedPreferences sharedPreferences = quinoaContext.getSharedPreferences("SenseUser");
        return createAndStoreNewUserId(sharedPreferences);
    }

    /**
     * Returns null on any Exception from the advertising id library and traces a warning.
     */
    public Info getAdvertisingIdClientInfo(Context context)
    {
        Info advertisingIdClientInfo;

        try
        {
            advertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch(Exception e)
        {
            advertisingIdClientInfo = null;
            TRACER.traceWarning("Error while getting AdvertisingIdClient.Info", e);
        }

        return advertisingIdClientInfo;
    }

    public float getBatteryLevel()
    {
        // A null receiver registers nothing and just returns the current sticky battery intent.
        Intent batteryIntent = quinoaContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // -1 when the level or scale is unknown
        float batteryPct = -1;
        if (level != -1 && scale != -1)
        {
            // Example: level 45 with scale 100 gives 45.0, and level 3 with scale 4 gives 75.0.
            batteryPct = level / (float) scale * ONE_HUNDRED_PERCENT;
        }

        return batteryPct;
    }

    /**
     * A new component on every call.
     */
    BatteryLevelQueryableComponent getBatteryLevelQueryableComponent(AppContext appContext)
    {
        return new BatteryLevelQueryableComponent(appContext);
    }

    public int getGooglePlayServicesVersion()
    {
        int versionCode;

        try
        {
            // Reads the installed Google Play services package's version code; -1 when that
            // package is not installed. Other exceptions propagate.
            PackageInfo packageInfo = quinoaContext.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            TRACER.traceError(e);
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Works only on Android O and later, scanning this app's active notifications for the given
     * id; when several match, the last one in the array wins, and null means none matched. Below O
     * it traces a warning, logs an error event and returns null.
     */
    @TargetApi(android.os.Build.VERSION_CODES.O)
    public Notification getNotification(final int id)
    {
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final StatusBarNotification[] notifications = getNotificationManager().getActiveNotifications();

            for (StatusBarNotification statusBarNotification : notifications) {
                if (statusBarNotification.getId() == id) {
                    notification = statusBarNotification.getNotification();
                }
            }
        }
        else
        {
            String message = "Warning- attempting to get Notification from Status Bar: Device running API " +
                    "level below Oreo";
            TRACER.traceWarning(message);
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR,
                    DeviceServices.class, "getNotification", "Not loading notification from status bar on " +
                            "Android API < Oreo");
        }

        return notification;
    }

    PowerManager getPowerManager()
    {
        // May return null; isBatteryPowerSaving checks for that.
        return (PowerManager) quinoaContext.getContext().getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Reads the stored id and creates one only when it is missing or empty, so repeated calls
     * return the same value.
     */
    public String getSenseId()
    {
        SharedPreferences sharedPreferences = quinoaContext.getSharedPreferences("SenseUser");
        String userId = sharedPreferences.getString("senseUserId", null);

        if (TextUtils.isEmpty(userId))
        {
            userId = createAndStoreNewUserId(sharedPreferences);
        }

        return userId;
    }

    public boolean isAirplaneMode()
    {
        int mode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mode = Settings.Global.getInt(quinoaContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        else
        {
            mode = Settings.System.getInt(quinoaContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        }

        // Any non-zero setting means airplane mode is on; a missing setting reads as 0, off.
        return mode != 0;
    }

    /**
     * false below Lollipop or when no PowerManager is available; otherwise the platform's
     * power-save flag.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isBatteryPowerSaving()
    {
        boolean isBatteryPowerSaving = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            PowerManager powerManager = getPowerManager();

            if (powerManager != null)
            {
                isBatteryPowerSaving = powerManager.isPowerSaveMode();
            }
        }

        return isBatteryPowerSaving;
    }

    public boolean isConnectionValid()
    {
        ConnectivityManager connectivityManager = quinoaContext.getConnectivityManager();
        // Requires a non-null ConnectivityManager; nothing catches a failure here. Active network
        // info is fetched once, so all three checks see the same network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network, meaning no default network, gives false; otherwise the network
        // must be both available and connected.
        return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    public boolean isGooglePlayServicesAvailable()
    {
        boolean isAvailable;

        try
        {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(quinoaContext.getContext());
            // Only SUCCESS counts; any other status code, such as a missing or outdated install,
            // gives false.
            isAvailable = result == ConnectionResult.SUCCESS;
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Is Google Play Services available failed", e);
            isAvailable = false;
        }
        catch (NoSuchMethodError e)
        {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch; it is
            // wrapped for the tracer.
            TRACER.traceError(new Exception(e));
            isAvailable = false;
        }

        return isAvailable;
    }

    public boolean isGpsEnabled()
    {
        boolean isGpsEnabled;

        try
        {
            LocationManager locationManager = quinoaContext.getLocationManager();
            // A null LocationManager throws here and is caught, giving false.
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Is Gps enabled failed", e);
            isGpsEnabled = false;
        }

        return isGpsEnabled;
    }

    @SuppressWarnings("deprecation")
    public boolean isLocationServicesEnabled()
    {
        boolean isLocationServicesEnabled;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // getInt without a default throws when the setting is missing, which the catch
                // turns into false.
                int locationMode = Settings.Secure.getInt(quinoaContext.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                isLocationServicesEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            else
            {
                String locationProviders = Settings.Secure.getString(quinoaContext.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Before KitKat, any non-empty list of allowed providers counts as enabled.
                isLocationServicesEnabled = !TextUtils.isEmpty(locationProviders);
            }
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Is location services enabled failed", e);
            isLocationServicesEnabled = false;
        }

        return isLocationServicesEnabled;
    }

    public boolean isNetworkLocationProviderEnabled()
    {
        boolean isNetworkLocationProviderEnabled;

        try
        {
            LocationManager locationManager = quinoaContext.getLocationManager();
            // Like isGpsEnabled, but for the network provider; false on any failure.
            isNetworkLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Is network location enabled failed", e);
            isNetworkLocationProviderEnabled = false;
        }

        return isNetworkLocationProviderEnabled;
    }

    public boolean isWifiConnected()
    {
        boolean isWifiConnected;

        try
        {
            ConnectivityManager manager = quinoaContext.getConnectivityManager();

            if (manager == null)
            {
                isWifiConnected = false;
            }
            else
            {
                // Asks about the Wi-Fi network specifically, whether or not it is the active one;
                // a null result throws on the next line and is caught as false.
                NetworkInfo activeNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isWifiConnected = activeNetwork.isConnected();
            }
        }
        catch (SecurityException e)
        {
            TRACER.trace("ACCESS_NETWORK_STATE permission is missing in AndroidManifest.xml");
            isWifiConnected = true;
        }
        catch (Exception e)
        {
            TRACER.trace("Error retrieving Wifi status");
            isWifiConnected = false;
        }

        return isWifiConnected;
    }

    public boolean isWifiConnectedToAp()
    {
        boolean isWifiConnectedToAp = false;

        try
        {
            ConnectivityManager manager = quinoaContext.getConnectivityManager();
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            if (networkInfo != null)
            {
                // true only when the active default network is Wi-Fi; no active network or any
                // failure leaves false.
                isWifiConnectedToAp = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Error retrieving Wifi AP status", e);
        }

        return isWifiConnectedToAp;
    }

    public boolean isWifiEnabled()
    {
        boolean isWifiEnabled;

        try
        {
            WifiManager wifiManager = quinoaContext.getWifiManager();
            // Reports whether the Wi-Fi radio is switched on, regardless of connection; a null
            // WifiManager throws and gives false.
            isWifiEnabled = wifiManager.isWifiEnabled();
        }
        catch (Exception e)
        {
            TRACER.traceWarning("Error retrieving Wifi enabled status", e);
            isWifiEnabled = false;
        }

        return isWifiEnabled;
    }
}
