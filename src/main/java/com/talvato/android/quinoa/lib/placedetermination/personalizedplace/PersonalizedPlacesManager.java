package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

/**
 * Keeps the user's home and work places, as the personalized places identifier last found them,
 * in one multi-process preferences store.
 */
public class PersonalizedPlacesManager {

    /**
     * Name of the preferences store that holds both places.
     */
    static final String PERSONALIZED_PLACES_STORE = "PersonalizedPlacesManager";
    static final String HOME_PLACE_KEY = "home_place";
    static final String WORK_PLACE_KEY = "work_place";

    private final SharedPreferences preferences;

    public PersonalizedPlacesManager(QuinoaContext quinoaContext) {
        // The store is multi-process, so a place saved in one process is read by the others.
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(PERSONALIZED_PLACES_STORE);
    }

    /**
     * Never null: callers read the place without a check, so a place not identified yet is an
     * empty place at 0, 0.
     */
    private PersonalizedPlace loadPlace(String key) {
        String json = preferences.getString(key, null);
        // A missing or empty value is never parsed, and a parse that yields null also falls back
        // below.
        PersonalizedPlace place = TextUtils.isEmpty(json) ? null : GlobalGson.INSTANCE.fromJson(json, PersonalizedPlace.class);
        return place != null ? place : new PersonalizedPlace(0, 0, 0);
    }

    private void savePlace(String key, PersonalizedPlace place) {
        // apply() updates the store in memory at once and writes to disk later, without reporting
        // a failure.
        preferences.edit().putString(key, GlobalGson.INSTANCE.toJson(place)).apply();
    }

    public PersonalizedPlace loadHomePlace() {
        return loadPlace(HOME_PLACE_KEY);
    }

    public PersonalizedPlace loadWorkPlace() {
        return loadPlace(WORK_PLACE_KEY);
    }

    /**
     * Package-private, so only this package can replace a place.
     */
    void saveHomePlace(PersonalizedPlace place) {
        savePlace(HOME_PLACE_KEY, place);
    }

    void saveWorkPlace(PersonalizedPlace place) {
        savePlace(WORK_PLACE_KEY, place);
    }
}
