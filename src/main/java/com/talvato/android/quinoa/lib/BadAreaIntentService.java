package com.talvato.android.quinoa.lib;

import android.content.Intent;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

public class BadAreaIntentService extends BaseIntentService
{
    public BadAreaIntentService()
    {
        super(BadAreaIntentService.class.getSimpleName());
    }

    /**
     * Each call builds a new instance; both getters are protected so subclasses can supply their
     * own.
     */
    protected SdkManager getSdkManager()
    {
        return new SdkManager(getQuinoaContext());
    }

    protected TimeHelper getTimeHelper()
    {
        return new TimeHelper();
    }

    /**
     * Handle an Intent object reporting a bad area location by stopping the sdk
     */
    @Override
    protected void handleIntent(Intent intent)
    {
        tracer.trace("Received Bad Area Location");
        stopSdk();
    }

    /**
     * record bad area as sdk stop time and stop the sdk
     */
    protected void stopSdk()
    {
        // The stop time is saved before the SDK is stopped.
        getSdkManager().saveBadAreaSdkStopTime(getTimeHelper());
        Sense360Internal.stop(getApplicationContext());
    }

}
