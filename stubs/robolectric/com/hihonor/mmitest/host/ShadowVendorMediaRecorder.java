/*
 * Stand-in for the phone's microphones under Robolectric: MediaRecorder's native getMaxAmplitude answers 0
 * there. This one answers the level a healthy mic records while the speaker plays (system property
 * hnmmi.getMaxAmplitude, default 3000) while recording, else 0.
 */
package com.hihonor.mmitest.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * MediaRecorder that hears a level while it records.
 */
@Implements(MediaRecorder.class)
public class ShadowVendorMediaRecorder extends ShadowMediaRecorder {
    private static final String DEFAULT_AMPLITUDE = "3000";

    /**
     * The highest level since the last call.
     *
     * @return the level of the recording, 0 when not recording
     */
    @Implementation
    protected int getMaxAmplitude() {
        if (getState() != STATE_RECORDING) {
            return 0;
        }
        return Integer.parseInt(System.getProperty("hnmmi.getMaxAmplitude", DEFAULT_AMPLITUDE));
    }
}
