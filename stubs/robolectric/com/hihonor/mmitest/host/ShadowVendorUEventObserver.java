/*
 * Stand-in for the phone's kernel uevents (android.os.UEventObserver): Robolectric has no shadow for it, and
 * its observer thread spins on a native wait that answers null. Here startObserving only records the match
 * string, and the phone's part sends an event with send(...), which reaches every observer whose match string
 * the event holds, as the real observer thread does. Meant for every item that observes uevents.
 */
package com.hihonor.mmitest.host;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the observers and hands them the events the phone sends.
 */
@Implements(UEventObserver.class)
public class ShadowVendorUEventObserver {
    /** Observer to its match string; weak, so an observer of a finished screen does not stay. */
    private static final Map<UEventObserver, String> OBSERVERS = new WeakHashMap<>();

    @RealObject
    private UEventObserver mRealObserver;

    @Implementation
    protected void startObserving(String match) {
        if (match == null || match.isEmpty()) {
            throw new IllegalArgumentException("match substring must be non-empty");
        }
        synchronized (OBSERVERS) {
            OBSERVERS.put(mRealObserver, match);
        }
    }

    @Implementation
    protected void stopObserving() {
        synchronized (OBSERVERS) {
            OBSERVERS.remove(mRealObserver);
        }
    }

    /**
     * Sends a uevent from the kernel.
     *
     * @param keyValues the event's lines, each "KEY=value"
     */
    public static void send(String... keyValues) {
        String message = String.join("\0", keyValues);
        List<UEventObserver> matched = new ArrayList<>();
        synchronized (OBSERVERS) {
            for (Map.Entry<UEventObserver, String> entry : OBSERVERS.entrySet()) {
                if (message.contains(entry.getValue())) {
                    matched.add(entry.getKey());
                }
            }
        }
        for (UEventObserver observer : matched) {
            observer.onUEvent(new UEventObserver.UEvent(message));
        }
    }
}
