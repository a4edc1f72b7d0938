package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.PrivacyUtil;
import com.talvato.android.quinoa.lib.obfuscation.ObfuscatedLocation;

/**
 * Visit info obfuscator responsible for obfuscating all visit location information
 */
class VisitInfoObfuscator {

    private QuinoaContext quinoaContext;

    VisitInfoObfuscator(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    ObfuscatedLocation obfuscateVisitLocation(Visit visit) {
        ObfuscatedLocation obfuscatedVisitLocation;
        // Without location data no coordinates are passed on; the result is built directly with a
        // null first argument and true.
        if (visit.hasLocationData()) {
            obfuscatedVisitLocation = PrivacyUtil.obfuscateLocation(quinoaContext,
                    visit.getLatitude(), visit.getLongitude());
        } else {
            obfuscatedVisitLocation = new ObfuscatedLocation(null, true);
        }
        return obfuscatedVisitLocation;
    }
}
