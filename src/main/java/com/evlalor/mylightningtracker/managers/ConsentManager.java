package com.evlalor.mylightningtracker.managers;

import com.evlalor.mylightningtracker.models.LightningStrike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The registry of the screens that follow the app's data: the managers tell every registered
 * listener about new strikes, location fixes and alert status through it. Screens are held
 * weakly, as nothing unregisters them.
 */
public class ConsentManager {

    public interface ConsentListener {
        void onStatusChanged();

        void onStrikesReceived(HashSet<LightningStrike> strikes);

        void onLocationUpdated();
    }

    /**
     * Weak keys: a listener is dropped once nothing else refers to it, so its owner must keep a
     * reference as long as it should hear news.
     */
    private static final Set<ConsentListener> listeners = Collections.newSetFromMap(new WeakHashMap<ConsentListener, Boolean>());

    public static void register(final ConsentListener listener) {
        synchronized (listeners) {
            // Registering the same listener twice keeps it once.
            listeners.add(listener);
        }
    }

    private static List<ConsentListener> listeners() {
        synchronized (listeners) {
            // The copy is taken under the lock so the callbacks run outside it, and a listener may
            // register while others are being told.
            return new ArrayList<ConsentListener>(listeners);
        }
    }

    static void notifyStatusChanged() {
        for (final ConsentListener listener : listeners()) {
            // Callbacks run on the caller's thread: the server thread for strikes and alerts, the
            // main thread for location fixes.
            listener.onStatusChanged();
        }
    }

    /**
     * Each listener gets its own copy of the batch.
     */
    static void notifyStrikesReceived(final HashSet<LightningStrike> strikes) {
        for (final ConsentListener listener : listeners()) {
            // A separate copy for each listener, so a listener changing its set does not change
            // what the others get.
            listener.onStrikesReceived(new HashSet<LightningStrike>(strikes));
        }
    }

    static void notifyLocationUpdated() {
        for (final ConsentListener listener : listeners()) {
            listener.onLocationUpdated();
        }
    }
}
