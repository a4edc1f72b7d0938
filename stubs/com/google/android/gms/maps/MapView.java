// Stand-in for Google Play services' Maps API (play-services-maps): no machine here has Google Play
// services. Written from the calls of the app and android-maps-utils; it draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding one {@link GoogleMap}. The map exists from {@link #onCreate} until
 * {@link #onDestroy}; {@link #getMapAsync} hands it to the callback on the main thread, and a
 * callback asked for before onCreate waits for it. The map's camera is kept across
 * onSaveInstanceState / onCreate.
 */
public class MapView extends FrameLayout {
    private static final int NEW = 0, CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;
    private static final String CAMERA_STATE = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private int state = NEW;
    private GoogleMap map;

    public MapView(final Context context) {
        super(context);
    }

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * There is no main-thread check here. The real MapView throws IllegalStateException when
     * getMapAsync is called off the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        synchronized (waiting) {
            if (map == null) {
                waiting.add(callback);
                return;
            }
        }
        deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != DESTROYED) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(final Bundle savedInstanceState) {
        final List<OnMapReadyCallback> ready;
        synchronized (waiting) {
            if (map != null) {
                return;
            }
            map = new GoogleMap(this);
            state = CREATED;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        final Bundle camera = savedInstanceState == null ? null : savedInstanceState.getBundle(CAMERA_STATE);
        if (camera != null) {
            map.restoreCamera(camera);
        }
        for (final OnMapReadyCallback callback : ready) {
            deliver(callback);
        }
    }

    public void onStart() {
        state = STARTED;
    }

    public void onResume() {
        state = RESUMED;
    }

    public void onPause() {
        state = STARTED;
    }

    public void onStop() {
        state = CREATED;
    }

    /** Drops the map: callbacks not yet run and later ones get no map. */
    public void onDestroy() {
        state = DESTROYED;
    }

    /** The stand-in keeps no tiles or other caches, so there is nothing to free. */
    public void onLowMemory() {
    }

    public void onSaveInstanceState(final Bundle outState) {
        if (map != null) {
            outState.putBundle(CAMERA_STATE, map.saveCamera());
        }
    }

    /**
     * Stand-in hook, not in the real API: the map of this view (null before onCreate), so that a
     * run or a test can read its state back and fire its events.
     */
    public GoogleMap getMap() {
        return map;
    }
}
