/*
 * Applies downloaded configuration to the SDK and finds the configuration file on disk. download
 * registers this loader with the ConfigDownloader, so statusChanged is where this class receives
 * each ConfigUpdate. For an update that passes updateIsValid, statusChanged does five things in
 * order: it clears a stale notification, sets the shutoff days, reschedules the periodic alarms,
 * writes the notification and settings to storage, and finally triggers an immediate SDK start
 * job. The static getConfigFilePath chooses between two files: the regular settings file, or a
 * fast configuration built from a bundled asset when the app's manifest meta-data enables
 * mock-location testing.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkStartGcmService;
import com.talvato.android.quinoa.lib.SdkStartJobService;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;
import com.talvato.android.quinoa.lib.notifications.NotificationSender;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEvent;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEventType;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationEventsManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Configuration settings loader implementation; responsible for downloading the configuration file
 */

public class ConfigSettingsLoader implements ConfigUpdateCallback {

    /**
     * Name of the regular settings file in the app's files directory, returned by
     * getConfigFilePath when mock-location testing is off.
     */
    static final String SETTINGS_FILE_NAME = "sense-config.json";
    /**
     * Used both as the asset name that writeFastVdConfigFile reads and as the name of the file it
     * writes in the files directory.
     */
    static final String FAST_CONFIG_PATH = "sense-fast-config.json";
    /**
     * Key of the general section whose shutoff_days entry setShutOffInternationalDays reads.
     */
    static final String VISIT_NA_CHECK = "VISIT_NA_CHECK";

    private final ConfigFileWriter configFileWriter;
    /**
     * Together with directory, names the file that saveNewConfiguration writes; it is set at
     * construction and does not depend on SETTINGS_FILE_NAME.
     */
    private final String filename;
    private final File directory;
    private final PeriodicServiceScheduler periodicServiceScheduler;
    private final QuinoaNotificationManager notificationManager;
    private final SenseJobScheduler senseJobScheduler;
    private final ConfigProvider configProvider;
    private final QuinoaNotificationValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final QuinoaContext quinoaContext;
    private final QuinoaNotificationEventsManager quinoaNotificationEventsManager;
    private final TimeHelper timeHelper;
    private final SdkManager sdkManager;

    /**
     * Every collaborator is injected and stored as given; no work happens until download or
     * statusChanged is called.
     */
    ConfigSettingsLoader(
        final ConfigFileWriter configFileWriter, final PeriodicServiceScheduler periodicServiceScheduler,
        final QuinoaNotificationManager notificationManager, final File directory, final String filename,
        final SenseJobScheduler senseJobScheduler,
        final ConfigProvider configProvider,
        final QuinoaNotificationValidator quinoaNotificationValidator,
        final NotificationSender notificationSender, final QuinoaContext quinoaContext,
        final QuinoaNotificationEventsManager quinoaNotificationEventsManager,
        final TimeHelper timeHelper,
        final SdkManager sdkManager) {

        this.configFileWriter = configFileWriter;
        this.filename = filename;
        this.directory = directory;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.notificationManager = notificationManager;
        this.senseJobScheduler = senseJobScheduler;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.quinoaContext = quinoaContext;
        this.quinoaNotificationEventsManager = quinoaNotificationEventsManager;
        this.timeHelper = timeHelper;
        this.sdkManager = sdkManager;
    }

    /**
     * Returns the path from which configuration should be read. With mock-location testing
     * enabled, it rewrites the fast configuration from assets on every call before returning that
     * path; otherwise it returns sense-config.json under the files directory without touching
     * disk.
     */
    public static File getConfigFilePath(final QuinoaContext quinoaContext) {
        final boolean enableMockLocation = isMockLocationTestingEnabled(quinoaContext);

        return enableMockLocation ? writeFastVdConfigFile(quinoaContext) : new File(quinoaContext.getFilesDirectoryPath(), SETTINGS_FILE_NAME);
    }

    /**
     * @return boolean indicating whether mock location is under testing, which is determined by checking the app's manifest meta-data
     */
    private static boolean isMockLocationTestingEnabled(final QuinoaContext quinoaContext) {
        // The meta-data key and the value that enables testing both come from string resources, so
        // the check compares whatever the app declares under that key.
        final String mockingLocationFlag = quinoaContext.getContext().getString(R.string.mocking_location_flag);
        final String mockingLocationEnabled = quinoaContext.getContext().getString(R.string.mocking_location_enable);

        Bundle applicationMetaData = null;

        // If anything here throws, such as the package lookup, the meta-data stays null and the
        // method returns false.
        try {
            applicationMetaData = quinoaContext.getContext().getPackageManager()
                .getPackageInfo(quinoaContext.getContext().getPackageName(), PackageManager.GET_META_DATA)
                .applicationInfo.metaData;
        } catch (Exception ignore) {
        }

        // True only when meta-data exists and its string for the flag key equals the enabling
        // value exactly; a missing key yields null, which never equals the resource string.
        return applicationMetaData != null && mockingLocationEnabled.equals(applicationMetaData.getString(mockingLocationFlag));
    }

    /**
     * Broadcasts the removal intent. When package info is available the intent is limited to that
     * package; otherwise it is sent with no package restriction.
     */
    private void notifyNotificationRemovedToClients(final Intent notificationRemovedIntent) {
        final PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            notificationRemovedIntent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(notificationRemovedIntent);
    }

    /**
     * Stores the notification first and then the configuration file, both taken from the same
     * update.
     */
    private void save(final ConfigUpdate configuration) {

        notificationManager.saveNotification(configuration.getNotification());

        saveNewConfiguration(configuration.getConfigSettingsStatusResult());
    }

    private void saveNewConfiguration(final ConfigSettingsStatusResult configSettingsStatusResult) {
        // Written to the directory and file name given at construction.
        final File configFile = new File(directory, filename);

        configFileWriter.write(configFile, configSettingsStatusResult);
    }

    /**
     * Records a REMOVED event for the notification id, stamped with the current time in
     * milliseconds from timeHelper.
     */
    private void saveNotificationRemovedEvent(final String notificationId) {

        final QuinoaNotificationEvent notificationEvent = new QuinoaNotificationEvent(
            notificationId, QuinoaNotificationEventType.REMOVED.getActionId(),
            timeHelper.getCurrentTimeInMills());

        quinoaNotificationEventsManager.saveNotificationEvent(notificationEvent);
    }

    /**
     * First reschedules the alarms for the six listed general sections from the new settings. Then
     * it sets up the notification refresher, and, only when the update carries a notification with
     * an interval, the availability checker.
     */
    private void updateAlarms(final ConfigUpdate configuration) {
        periodicServiceScheduler.updateAlarm(configuration.getSensorConfigSettings(), GeneralConfigType.CONFIGURATION,
            GeneralConfigType.EVENT_UPLOAD, GeneralConfigType.HOME_DETERMINATION, GeneralConfigType.ERROR_UPLOADING,
            GeneralConfigType.HEARTBEAT, GeneralConfigType.VISIT_ANNOTATION);

        // Falls back to DEFAULT_REFRESH_INTERVAL_HOURS when the NOTIFICATION section gives no
        // refreshIntervalHours value.
        final int notificationRefreshIntervalHours = configProvider.getGeneralConfigValue(
            configuration.getSensorConfigSettings(), GeneralConfigType.NOTIFICATION, "refreshIntervalHours", PeriodicServiceScheduler.DEFAULT_REFRESH_INTERVAL_HOURS);

        // The hour count is turned into seconds through TimeConstants before being passed to the
        // refresher.
        final long refreshInterval = TimeConstants.HOUR.asSeconds(notificationRefreshIntervalHours);
        periodicServiceScheduler.enableNotificationRefresher(refreshInterval, false);

        final QuinoaNotification notification = configuration.getNotification();

        // If there is no notification or its interval is null, the availability checker is left as
        // it was.
        if (notification != null && notification.getInterval() != null) {
            periodicServiceScheduler.enableNotificationAvailabilityChecker(notification.getInterval(), false);
        }
    }

    /**
     * Queues an immediate SDK start with an empty bundle. The job-service class is passed only
     * when the scheduler reports that a job scheduler API can be used; otherwise null is passed
     * alongside the GCM service class.
     */
    private void updateSdkWithNewConfig() {
        final Bundle bundle = new Bundle();
        final Class jobClass = senseJobScheduler.shouldUseAnyJobSchedulerApi() ? SdkStartJobService.class : null;

        senseJobScheduler.triggerInstantly(jobClass,
            SdkStartGcmService.class, bundle, false, false);
    }

    /**
     * Builds the fast configuration in four steps: reads the bundled asset into memory, parses it
     * as a ConfigDownloadResponse, converts its sensor part to SensorConfigSettings through a
     * ConfigDownloader with no callbacks, and writes it as a DOWNLOAD_SUCCESS result with the SDK
     * marked active.
     */
    private static File writeFastVdConfigFile(final QuinoaContext quinoaContext) {
        final File configDirectory = new File(quinoaContext.getFilesDirectoryPath());
        final File configFile = new File(quinoaContext.getFilesDirectoryPath(), FAST_CONFIG_PATH);

        final AssetManager assetManager = quinoaContext.getContext().getAssets();
        try {
            // Creates the files directory if it is absent, so the file written below has a parent.
            configDirectory.mkdirs();

            final InputStream inputStream = assetManager.open(FAST_CONFIG_PATH);
            // The buffer is sized from available() and filled by a single read call.
            final int size = inputStream.available();

            final byte[] buffer = new byte[size];

            inputStream.read(buffer);
            inputStream.close();

            // Decoded with the platform's default charset.
            final String json = new String(buffer);
            final ConfigDownloadResponse deviceInfoResponse =
                GlobalGson.INSTANCE.fromJson(json, ConfigDownloadResponse.class);

            final ConfigDownloader configDownloader = new ConfigDownloader(new ArrayList<>(), quinoaContext, null, null, true);
            final SensorConfigSettings configSettings = configDownloader.convertToSensorConfigSettings(
                deviceInfoResponse.getSensorConfigDownloadResponse());

            final ConfigSettingsStatusResult configSettingsStatusResult =
                new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS,
                    configSettings, true);

            final ConfigFileWriter configFileWriter = new ConfigFileWriter();
            configFileWriter.write(configFile, configSettingsStatusResult);
        } catch (Exception e) {
        }

        // The path is returned even when an exception stopped the steps above, so the file at that
        // path may be missing or left from an earlier call.
        return configFile;
    }

    /**
     * Registers this loader as a callback before making the request, so the downloader can report
     * the update to statusChanged. Returns whether the download succeeded.
     */
    public boolean download(final String userId, final int testingFeatureId, final ConfigDownloader configDownloader) {
        configDownloader.addCallback(this);

        return makeCall(userId, testingFeatureId, configDownloader);
    }

    /**
     * Returns the shared singleton logger.
     */
    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    /**
     * Runs on the calling thread: builds the request from the user id and testing feature id,
     * downloads, hands the update to onPostExecute, and returns true only for DOWNLOAD_SUCCESS.
     */
    boolean makeCall(final String userId, final int testingFeatureId, final ConfigDownloader configDownloader) {
        final ConfigDownloadRequest configDownloadRequest = new ConfigDownloadRequest(userId, testingFeatureId);
        final ConfigUpdate configUpdate = configDownloader.download(configDownloadRequest);
        configDownloader.onPostExecute(configUpdate);

        return configUpdate.getStatus() == ConfigSettingsStatus.DOWNLOAD_SUCCESS;
    }

    /**
     * Clears the displayed notification when the validator rejects the incoming one. The removal
     * event and broadcast follow only if a notification was showing beforehand. That check runs
     * only on API level M and above; on older versions the && short-circuits to false, so nothing
     * is recorded or broadcast.
     */
    protected void removeOldNotificationIfNeeded(QuinoaNotification quinoaNotification) {
        // Evaluated before clearing, so it reflects whether a notification was on screen before
        // the clear.
        final boolean isShowingANotification =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationSender.isShowingANotification();

        if (!quinoaNotificationValidator.isValidToShow(quinoaNotification)) {
            notificationSender.clearNotification();

            if (isShowingANotification) {
                // With no incoming notification there is no id to record, but the broadcast below
                // is still sent.
                if (quinoaNotification != null) {
                    saveNotificationRemovedEvent(quinoaNotification.getId());
                }

                notifyNotificationRemovedToClients(new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_REMOVED"));
            }
        }
    }

    /**
     * Applies shutoff days only when the settings contain a VISIT_NA_CHECK section; without that
     * section the SDK manager is left untouched. If shutoff_days is absent or not a number,
     * getIntegerValue returns null and the default is used.
     */
    protected void setShutOffInternationalDays(final ConfigUpdate configuration) {
        final SensorConfigSettings settings = configuration.getSensorConfigSettings();

        if (settings != null) {
            final Map<String, GeneralConfigSection> generalConfigSections = settings.getGeneralSections();

            if (generalConfigSections.containsKey(VISIT_NA_CHECK)) {
                final Integer shutOffDays = generalConfigSections.get(VISIT_NA_CHECK).getIntegerValue("shutoff_days");

                if (shutOffDays != null) {
                    sdkManager.setShutoffDays(shutOffDays);
                } else {
                    // default shutoff is 7 days
                    sdkManager.setShutoffDays(SdkManager.SHUTOFF_DAYS_DEFAULT_DURATION);
                }
            }
        }
    }

    /**
     * Acts only on valid updates, in a fixed order: notification cleanup, shutoff days, alarms,
     * saving, and last the SDK start trigger, which therefore runs after the new file has been
     * written.
     */
    @Override
    public void statusChanged(final ConfigUpdate configuration) {
        boolean isUpdateValid = updateIsValid(configuration);

        if (isUpdateValid) {
            removeOldNotificationIfNeeded(configuration.getNotification());

            setShutOffInternationalDays(configuration);

            updateAlarms(configuration);

            save(configuration);

            updateSdkWithNewConfig();
        }
    }

    /**
     * Valid only when the download succeeded, the update carries sensor settings, and the SDK flag
     * is absent or true. For example, a successful update with settings and isSdkActive null
     * passes, while the same update with isSdkActive false fails. A success with no settings
     * counts as device-info logging only and fails. hasSdkActiveValue is checked first so
     * isSdkActive never unboxes null.
     */
    boolean updateIsValid(final ConfigUpdate configuration) {
        return configuration.getStatus().equals(ConfigSettingsStatus.DOWNLOAD_SUCCESS)
            && !configuration.loggingDeviceInfoOnly()
            && (!configuration.hasSdkActiveValue() || configuration.isSdkActive());
    }

}
