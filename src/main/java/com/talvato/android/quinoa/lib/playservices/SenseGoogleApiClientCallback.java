package com.talvato.android.quinoa.lib.playservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Receives each request sent through a SenseGoogleApiClient once its GoogleApiClient is
 * connected.
 */
public interface SenseGoogleApiClientCallback<Request> {

    /**
     * The client is already connected when this is called; request is the one sent through the
     * SenseGoogleApiClient.
     */
    void connected(QuinoaContext quinoaContext, GoogleApiClient googleApiClient, Request request);
}
