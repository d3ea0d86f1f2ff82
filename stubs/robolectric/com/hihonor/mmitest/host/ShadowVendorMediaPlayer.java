/*
 * Stand-in for the phone's media player under Robolectric: Robolectric's own shadow refuses a data source it
 * has no media info for (so MediaPlayer.create returns null). This one gives every data source (the raw
 * sounds, a recording) the media info of a short clip that plays.
 */
package com.hihonor.mmitest.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MediaPlayer that plays any data source as a clip of {@link #CLIP_DURATION_MS}.
 */
@Implements(MediaPlayer.class)
public class ShadowVendorMediaPlayer extends ShadowMediaPlayer {
    /** The length of every clip. */
    public static final int CLIP_DURATION_MS = 3000;

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            addMediaInfo(dataSource, new MediaInfo(CLIP_DURATION_MS, 0));
        }
        super.doSetDataSource(dataSource);
    }
}
