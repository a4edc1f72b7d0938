/*
 * Wires the SDK's device and app lookups into one Global record of the kind that the lateinit
 * current holds. Global.standard builds each field as a lambda over an Android Context, so each
 * value is read again every time its field is invoked rather than once when Global is made.
 * retrieveStandardRequirements combines the GAID, package name and app version lookups into one
 * result and reports every missing one together. The Context extensions decide location permission
 * by API level, and locationPermissionStatus splits the same checks three ways.
 */
package com.elnezo.cuebiqsdk.sdk2

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import com.elnezo.cuebiqsdk.api.ApiConfiguration
import com.elnezo.cuebiqsdk.api.Environment
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.sdk2.models.GAID
import com.elnezo.cuebiqsdk.sdk2.models.Metadata
import java.util.Date
import java.util.Locale

/**
 * _current_ late init variable.
 * Holds the reference to [Global].
 *
 * Used as a single access point for all SDK's references
 */
internal lateinit var current: Global

@SuppressLint("NewApi")
internal fun Context.isGranted(permission: String): Boolean {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

@SuppressLint("InlinedApi")
internal fun Context.isLocationPermissionGranted(apiLevel: Int): Boolean {
    // Worked by apiLevel: 22 gives true with no check; 28 needs fine location; 29 and above accept
    // either background or fine location.
    if (apiLevel < Build.VERSION_CODES.M) { return true }
    if (apiLevel < Build.VERSION_CODES.Q) { return this.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) }
    return this.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) || this.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Every field is a function, so callers get a fresh reading on each invocation, such as a new
 * battery level or date.
 */
internal data class Global(
        val packageName: () -> String?,
        val appVersion: () -> String?,
        val gaid: () -> GAID?,
        val locale: () -> Locale,
        val osVersion: () -> Int,
        val elnezoSDKVersion: () -> String,
        val checkOSPermissionGranted: (Int) -> Boolean,
        val isNetworkRoaming: () -> Boolean?,
        val dataConnectionType: () -> String?,
        val deviceBatteryLevel: () -> Float,
        val isAppInBackground: () -> Boolean?,
        val isDebugMode: () -> Boolean,
        val locationPermissionStatus: (Int) -> Metadata.LocationStatus,
        val date: () -> Date
) {

    /**
     * A GAID counts only when it is GAID.Available. A null from any of the three lookups becomes a
     * missingMandatoryParam failure, and merge joins the errors, so a missing GAID and a missing
     * app version are both reported. On success, the OS version is turned into text; for example,
     * SDK_INT 30 becomes "30".
     */
    fun retrieveStandardRequirements(): QTry<StandardRequirements, ElnezoError> =
            QTry.zipMerge(
                            gaid()?.let {
                                when (it) {
                                    is GAID.Available -> it.gaid
                                    else -> null
                                }
                            }.takeNotNullOrElse {
                                QTry.failure(
                                        ElnezoError.missingMandatoryParam(
                                                "GAID"
                                        )
                                )
                            },
                            packageName().takeNotNullOrElse {
                                QTry.failure(
                                        ElnezoError.missingMandatoryParam(
                                                "Package Name"
                                        )
                                )
                            },
                            appVersion().takeNotNullOrElse {
                                QTry.failure(
                                        ElnezoError.missingMandatoryParam(
                                                "App Version"
                                        )
                                )
                            },
                            { e1: ElnezoError, e2: ElnezoError -> e1.merge(e2) }
                    )
                    .map { result -> StandardRequirements(
                            result.value1,
                            result.value2,
                            result.value3,
                            elnezoSDKVersion(),
                            osVersion().toString()
                    ) }

    companion object {

        /**
         * -1 serves both as the default for missing battery extras and as the level returned when
         * no reading is possible. Only this class can change it.
         */
        @JvmStatic
        var batteryDefaultValue =  -1
            private set

        @JvmStatic
        fun standard(context: Context) = run {
            // Looked up once and shared by the roaming and connection-type lambdas. The as? casts
            // give null when the service is absent or of another type.
            val telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE)
            // Passing a null receiver returns only the current sticky intent, so it is asked for
            // on each call to read the level of that moment.
            val batteryStatus = { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
            // One instance shared by every isAppInBackground call; getMyMemoryState fills it in
            // place each time.
            val runningProcessList = ActivityManager.RunningAppProcessInfo()


            Global(
                    packageName = { context.applicationContext.packageName },
                    appVersion = {
                        (context.applicationContext?.let {
                            Pair(it.packageManager, it.packageName)
                        }?.success() ?: QTry.failure(ElnezoError.foundNullValue()))
                                .flatMap { (packageManager, packageName) ->
                                    QTry.catching({ ElnezoError.generic(it) }) {
                                        packageManager.getPackageInfo(packageName, 0)
                                    }
                                }
                                .map { it.versionName }
                                .success()
                    } ,
                    gaid = {
                        getGoogleAID(context.applicationContext)
                    },
                    locale = { Locale.getDefault() },
                    osVersion = { Build.VERSION.SDK_INT },
                    elnezoSDKVersion = { "6.1.1" },
                    checkOSPermissionGranted = { apiLevel: Int ->
                        context.isLocationPermissionGranted(apiLevel)
                    },
                    isNetworkRoaming = {
                        (telephonyService as? TelephonyManager)?.isNetworkRoaming
                    },
                    dataConnectionType = {
                        (telephonyService as? TelephonyManager)?.let {
                            // NETWORK_TYPE_UNKNOWN gives null; any other code is returned as its
                            // number in text, so 13 becomes "13".
                            it.networkType.let {
                                if (it == TelephonyManager.NETWORK_TYPE_UNKNOWN) null else
                                    it.toString()
                            }
                        }
                    },
                    deviceBatteryLevel = {
                        val levelAndScale = batteryStatus()?.let {
                            Pair(
                                    it.getIntExtra(BatteryManager.EXTRA_LEVEL, batteryDefaultValue),
                                    it.getIntExtra(BatteryManager.EXTRA_SCALE, batteryDefaultValue))
                        }.takeIf { it?.first != batteryDefaultValue && it?.second != batteryDefaultValue }

                        return@Global levelAndScale?.let { (level, scale) -> MathUtils.calculatePercentage(level, scale) } ?: batteryDefaultValue.toFloat()
                    },
                    isAppInBackground = { (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityManager.getMyMemoryState(runningProcessList)
                        runningProcessList
                    } else null)
                        ?.let { it.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
                    },
                    isDebugMode = {
                        ApiConfiguration.workingEnvironment != Environment.PRODUCTION
                    },
                    locationPermissionStatus = { sdkVersion: Int ->
                        when {
                            // Unlike checkOSPermissionGranted, which treats fine location alone as
                            // enough on API 29 and above, this gives three outcomes. On API 29 and
                            // above, background gives ALWAYS, fine alone gives WHEN_IN_USE and
                            // neither gives DENIED. Below API 23 it is always ALWAYS, and from 23
                            // to 28 fine location decides between ALWAYS and DENIED.
                            sdkVersion < Build.VERSION_CODES.M -> // < API 23
                                Metadata.LocationStatus.ALWAYS
                            sdkVersion < Build.VERSION_CODES.Q -> // < API 29
                                Metadata.LocationStatus.let {
                                    if (!context.isGranted(
                                                    Manifest.permission.ACCESS_FINE_LOCATION
                                            )
                                    )
                                        it.DENIED
                                    else it.ALWAYS
                                }
                            else ->
                                if(!context.isGranted(
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        )
                                )
                                    if (context.isGranted(
                                                    Manifest.permission.ACCESS_FINE_LOCATION
                                            )
                                    )
                                        Metadata.LocationStatus.WHEN_IN_USE
                                    else
                                        Metadata.LocationStatus.DENIED
                                else Metadata.LocationStatus.ALWAYS
                        }
                    },
                    date = { Date() }
            )
        }

    }
}
