/*
 * Stand-in for the phone's window surfaces under Robolectric: Robolectric's SurfaceView has a holder that keeps
 * its callbacks but never creates a surface, so surfaceCreated is never called. Here the surface is created once
 * the view is attached to its window, as on the phone, and the holder's callbacks are told.
 */
package com.hihonor.mmitest.host;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * A SurfaceView whose surface is created when it is attached.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        });
    }
}
