/*
 * Decides whether an upload may run and, if so, moves stored errors through an ErrorUploader. The
 * no-argument uploadErrors reads the current config from the ConfigProvider singleton, hands it to
 * the private overload, and then records the run time. The overload needs, in this order, config
 * settings with sensor settings, a url in the error-uploading general section, and a non-empty
 * user id; it traces the first missing one and returns. Both background services build this task
 * and call uploadErrors.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.text.TextUtils;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ErrorUploadingTask
{
    public static final String TAG = ErrorUploadingTask.class.getSimpleName();
    private final ScheduledServiceManager scheduledServiceManager;
    private final ErrorManager errorManager;
    private final DeviceServices deviceServices;
    private final UserDataManager userDataManager;
    private final Tracer tracer;
    private final QuinoaContext quinoaContext;

    ErrorUploadingTask(final ErrorManager errorManager, final DeviceServices deviceServices,
                       final UserDataManager userDataManager, Tracer tracer,
                       ScheduledServiceManager scheduledServiceManager,
                       QuinoaContext quinoaContext)
    {
        this.errorManager = errorManager;
        this.deviceServices = deviceServices;
        this.scheduledServiceManager = scheduledServiceManager;
        this.userDataManager = userDataManager;
        this.tracer = tracer;
        this.quinoaContext = quinoaContext;
    }

    /**
     * Package-private and non-final, as is getErrorUploader, so a subclass in the same package can
     * supply its own config or uploader.
     */
    ConfigSettingsStatusResult getConfigSettingsStatusResult()
    {
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
    }

    ErrorUploader getErrorUploader(QuinoaContext quinoaContext, final String url,
                                   final String userId, final int gmsVersion)
    {
        return new ErrorUploader(quinoaContext, url, userId, gmsVersion);
    }

    void uploadErrors()
    {
        final ConfigSettingsStatusResult configSettingsStatusResult =
                getConfigSettingsStatusResult();
        uploadErrors(configSettingsStatusResult);
        // Runs whether or not anything was sent, including runs skipped for missing config or user
        // id, and always under ErrorUploadingGcmService.TAG, whichever service started the run.
        scheduledServiceManager.saveLastExecutionTime(ErrorUploadingGcmService.TAG);
    }

    private void uploadErrors(ConfigSettingsStatusResult configSettingsStatusResult)
    {
        if (configSettingsStatusResult != null && configSettingsStatusResult.getSensorConfigSettings() != null)
        {
            // The section is looked up by the enum constant's toString in the general sections
            // map; a missing section gives a null url, which takes the same branch as a missing
            // url key.
            final GeneralConfigSection section = configSettingsStatusResult.getSensorConfigSettings().getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
            final String url = section != null ? section.getStringValue("url") : null;

            if (url != null)
            {
                final String userId = userDataManager.getUserId();
                // TextUtils.isEmpty is true for both null and "", so either one skips the upload.
                if (!TextUtils.isEmpty(userId))
                {
                    final int gmsVersion = deviceServices.getGooglePlayServicesVersion();
                    ErrorUploader errorUploader = getErrorUploader(this.quinoaContext, url, userId, gmsVersion);

                    // Errors are fetched and cleared only here, so a skipped run leaves them
                    // stored for the next attempt; those the upload could not send are stored
                    // again.
                    errorManager.restoreErrors(errorUploader.sendErrors(errorManager.getErrorsAndClear()));
                }
                else
                {
                    tracer.trace("Not sending errors. No user id.");
                }
            }
            else
            {
                tracer.trace("Not sending errors. No url in General section of configs.");
            }
        }
        else
        {
            tracer.trace("Not sending errors. No config settings.");
        }
    }
}
