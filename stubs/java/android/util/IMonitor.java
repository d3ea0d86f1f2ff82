/*
 * A plain stand-in for the phone's vendor framework class android.util.IMonitor (the fault event
 * reporter), used to compile and run under Robolectric. A sent event is written to the log.
 */
package android.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Opens, fills, sends and closes fault event streams.
 */
public final class IMonitor {
    private static final String TAG = "IMonitor";

    private IMonitor() {
    }

    /**
     * Opens a stream for one event.
     *
     * @param eventId the event id
     * @return a new stream, never null
     */
    public static EventStream openEventStream(int eventId) {
        return new EventStream(eventId);
    }

    /**
     * Sends the event by writing it to the log.
     *
     * @param eventStream the stream
     * @return true if there was a stream to send
     */
    public static boolean sendEvent(EventStream eventStream) {
        if (eventStream == null) {
            Log.e(TAG, "sendEvent, eventStream is null");
            return false;
        }
        Log.i(TAG, "sendEvent, " + eventStream);
        return true;
    }

    /**
     * Closes the stream and drops its params.
     *
     * @param eventStream the stream, may be null
     */
    public static void closeEventStream(EventStream eventStream) {
        if (eventStream != null) {
            eventStream.mParams.clear();
        }
    }

    /**
     * One event: its id and its params by param id.
     */
    public static final class EventStream {
        private final int mEventId;

        private final Map<Short, Object> mParams = new TreeMap<>();

        private EventStream(int eventId) {
            mEventId = eventId;
        }

        /**
         * Sets a text param.
         *
         * @param paramId the param id
         * @param value the value
         * @return this stream
         */
        public EventStream setParam(short paramId, String value) {
            mParams.put(paramId, value);
            return this;
        }

        /**
         * Sets a number param.
         *
         * @param paramId the param id
         * @param value the value
         * @return this stream
         */
        public EventStream setParam(short paramId, int value) {
            mParams.put(paramId, value);
            return this;
        }

        @Override
        public String toString() {
            return "eventId: " + mEventId + ", params: " + mParams;
        }
    }
}
