/*
 * Computes the great-circle distance in metres between two latitude/longitude points given in
 * degrees.
 */
package com.elnezo.cuebiqsdk.sdk2.models

import com.elnezo.cuebiqsdk.sdk2.MathUtils
import kotlin.math.asin
import kotlin.math.sqrt

internal data class Coordinates(
        val latitude: Double,
        val longitude: Double) {

    fun distance(toCoordinates: Coordinates): Double {
        val dLat = latitude - toCoordinates.latitude
        val dLong = longitude - toCoordinates.longitude

        val hav = MathUtils.hav(Math.toRadians(dLat))
        val cosd = (MathUtils.cos(Math.toRadians(latitude)) * MathUtils.cos(Math.toRadians(toCoordinates.latitude)))
        val havl = (hav + (cosd * MathUtils.hav(Math.toRadians(dLong))))

        // Earth's equatorial diameter in metres
        val diameter = 12756274
        // The formula has the haversine shape, where the central angle is 2·asin(√h). Multiplying
        // by the diameter rather than the radius supplies that factor 2.
        return diameter * asin(sqrt(havl))
    }
}
