/*
 * Gates a batch upload on connectivity. On Wi-Fi it always proceeds; otherwise it proceeds only
 * with the given percentage chance. It then reduces the sender's result to a boolean that is true
 * for both SUCCESSFUL and NO_FILES. A static lock serializes the check and the upload across all
 * instances in the process.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.util.Collection;
import java.util.Random;

public class EventItemFileUploaderHttp {

	private static final Tracer TRACER = new Tracer(EventItemFileUploaderHttp.class.getSimpleName());
    /**
     * Static, so uploads started through different instances never run at the same time.
     */
    private static final Object LOCK = new Object();
    static final int ONE_HUNDRED_PERCENT = 100;
    static final int PERCENTAGE_CHANCE_TO_UPLOAD_WITHOUT_WIFI = 15;

    private final DeviceServices deviceServices;
    private final Random random;

	public EventItemFileUploaderHttp(DeviceServices deviceServices, Random random) {
		this.deviceServices = deviceServices;
        this.random = random;
	}

    private boolean shouldUpload(int percentageChanceOfUploadingWithoutWifi) {
        //dont upload files if they dont have wifi except for a certain percentage of the time.
        boolean hasWifiConnection = deviceServices.isWifiConnected();
        if (hasWifiConnection) {
            return true;
        }
        // nextInt(100) yields 0 to 99, so with 15 the values 0 to 14 pass and 15 of every 100
        // calls upload. A percentage of 0 never uploads without Wi-Fi, and 100 always does.
        return random.nextInt(ONE_HUNDRED_PERCENT) <  percentageChanceOfUploadingWithoutWifi;
    }

	public boolean uploadLogsCheckForWifi(EventItemFileDirectorySenderHttp sender, Collection<File> filesToSend,
                                          int percentageChanceOfUploadingWithoutWifi) {
        synchronized (LOCK) {
            boolean shouldUpload = shouldUpload(percentageChanceOfUploadingWithoutWifi);
            if (!shouldUpload) {
                TRACER.traceWarning("No wifi connection, skipping upload");
                // A skipped upload reports false, the same as a failed upload.
                return false;
            }

            EventItemFileDirectorySenderHttpResults eventItemFileDirectorySenderHttpResults =
                    sender.send(filesToSend);

            // if the send was successful or there was nothing to send we want to return true.
            return (eventItemFileDirectorySenderHttpResults == EventItemFileDirectorySenderHttpResults.SUCCESSFUL
                    || eventItemFileDirectorySenderHttpResults == EventItemFileDirectorySenderHttpResults.NO_FILES);
        }
	}
}
