package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlace;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;

import java.util.Random;

/**
 * Checks whether data collection should take place for a visit based on
 * percentage from configuration.
 */
public class DataCollectionManager {

    private static final int ONE_HUNDRED_PERCENT = 100;
    private static final Tracer TRACER = new Tracer("DataCollectionManager");

    private PersonalizedPlacesManager personalizedPlacesManager;
    private LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker;
    private Random random;

    public DataCollectionManager(PersonalizedPlacesManager personalizedPlacesManager,
                                 LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker,
                                 Random random) {
        this.personalizedPlacesManager = personalizedPlacesManager;
        this.locationForPersonalizedPlaceChecker = locationForPersonalizedPlaceChecker;
        this.random = random;
    }

    /**
     * Asserts we're allowed to collect data in this place.
     *
     * @param dataCollectionConfigTypeToCheck data collection config type to check
     * @param keyForConfig                    config key of the place, "home" or "work"
     * @return true if we're allowed to collect data at this place, false otherwise.
     */
    private boolean isAllowedToCollectData(DataCollectionConfigType dataCollectionConfigTypeToCheck,
                                           String keyForConfig) {
        // A missing config value falls back to 100, which means data is always collected.
        int configuredPercentage = getConfigProvider().getDataCollectionConfigValue(dataCollectionConfigTypeToCheck,
                keyForConfig,
                ONE_HUNDRED_PERCENT);

        // randomNumber is 0 to 99. A configured 30 lets 30 of the 100 values (0 to 29) pass, 0
        // never collects, and 100 or more always collects.
        int randomNumber = random.nextInt(ONE_HUNDRED_PERCENT);
        TRACER.trace("Got shouldCollectData at " + keyForConfig + " with " + randomNumber + "/" + configuredPercentage);
        return randomNumber < configuredPercentage;
    }

    /**
     * Only arrivals that carry location data are checked against home and work.
     */
    private boolean isArrivalVisitWithLocation(Visit visit) {
        return visit.getVisitType() == VisitType.ARRIVAL
                && visit.hasLocationData();
    }

    // Null Visit.getLocation
    @SuppressWarnings("ConstantConditions")
    private boolean isVisitAtPersonalizedPlace(Location visitLatestLocation,
                                               PersonalizedPlace personalizedPlace) {

        return locationForPersonalizedPlaceChecker.isWithin(visitLatestLocation,
                personalizedPlace,
                333L);
    }

    /**
     * True only for departures during VISIT_SENSOR_DATA collection with the DEPART_DATA "collect"
     * flag turned off. A missing flag defaults to true, so collection goes on.
     */
    private boolean shouldNotCollectDepartureDataOnSensorPulling(Visit visit, DataCollectionConfigType dataCollectionConfigType) {
        return  visit.getVisitType() == VisitType.DEPARTURE &&
                        dataCollectionConfigType == DataCollectionConfigType.VISIT_SENSOR_DATA &&
                        !getConfigProvider().getGeneralConfigValue(GeneralConfigType.DEPART_DATA, "collect", true);
    }

    /**
     * Reading the singleton through this method lets a subclass supply another provider.
     */
    ConfigProvider getConfigProvider() {
        return ConfigProvider.INSTANCE;
    }

    /**
     * Checks whether data should be collected for a visit
     *
     * @param visit to check home and work
     * @param dataCollectionConfigType the type of data collection to check (location, visit events, etc.)
     * @return {@link DataCollectionStatus#SKIP_ON_HOME} or
     * {@link DataCollectionStatus#SKIP_ON_WORK} based on whether the
     * provided visit is {@link VisitType#ARRIVAL}, was built with location data
     * and was at home or work. And whether the respective
     * configuration matches our random number.
     * {@link DataCollectionStatus#SKIP_ON_DEPARTURE} for departure visits when departure sensor
     * data collection is disabled, {@link DataCollectionStatus#COLLECT} otherwise.
     */
    public DataCollectionStatus shouldCollectData(Visit visit, DataCollectionConfigType dataCollectionConfigType) {
        // Home is checked before work, so a visit that matches both and loses the home draw is
        // reported as SKIP_ON_HOME and never reaches the work check. A random number is drawn only
        // for a place the visit is within. The work place is loaded only when the home check does
        // not skip.
        if (isArrivalVisitWithLocation(visit)) {
            Location visitLatestLocation = visit.getLocation();
            PersonalizedPlace homePersonalizedPlace = personalizedPlacesManager.loadHomePlace();

            if (isVisitAtPersonalizedPlace(visitLatestLocation, homePersonalizedPlace)
                    && !isAllowedToCollectData(dataCollectionConfigType, "home")) {
                return DataCollectionStatus.SKIP_ON_HOME;
            }

            PersonalizedPlace workPersonalizedPlace = personalizedPlacesManager.loadWorkPlace();
            if (isVisitAtPersonalizedPlace(visitLatestLocation, workPersonalizedPlace)
                    && !isAllowedToCollectData(dataCollectionConfigType, "work")) {
                return DataCollectionStatus.SKIP_ON_WORK;
            }
        } else if (shouldNotCollectDepartureDataOnSensorPulling(visit, dataCollectionConfigType)) {
                // An arrival without location data also reaches this check, fails it on visit
                // type, and is collected.
                return DataCollectionStatus.SKIP_ON_DEPARTURE;
        }

        return DataCollectionStatus.COLLECT;
    }

}
