package com.hihonor.mmitest.host;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the kernel's uevents: Robolectric's UEventObserver thread spins on a native wait that returns null.
 * Observers are kept with their match, and {@link #send} hands a uevent to each observer whose match it contains,
 * as the observer thread does.
 */
@Implements(UEventObserver.class)
public class ShadowUEventObserver {
    private static final List<ShadowUEventObserver> OBSERVERS = new ArrayList<>();

    @RealObject
    private UEventObserver mRealObserver;

    private final List<String> mMatches = new ArrayList<>();

    @Implementation
    protected final void startObserving(String match) {
        synchronized (OBSERVERS) {
            mMatches.add(match);
            if (!OBSERVERS.contains(this)) {
                OBSERVERS.add(this);
            }
        }
    }

    @Implementation
    protected final void stopObserving() {
        synchronized (OBSERVERS) {
            mMatches.clear();
            OBSERVERS.remove(this);
        }
    }

    /**
     * Sends a uevent from the kernel.
     *
     * @param message the uevent, "KEY=value" fields each ended by '\0'
     */
    public static void send(String message) {
        List<ShadowUEventObserver> observers;
        synchronized (OBSERVERS) {
            observers = new ArrayList<>(OBSERVERS);
        }
        for (ShadowUEventObserver observer : observers) {
            for (String match : observer.mMatches) {
                if (message.contains(match)) {
                    observer.mRealObserver.onUEvent(new UEventObserver.UEvent(message));
                    break;
                }
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (OBSERVERS) {
            OBSERVERS.clear();
        }
    }
}
