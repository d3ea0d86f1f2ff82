package com.hihonor.mmitest.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's preview surface under Robolectric: Robolectric's TextureView has no hardware layer, so
 * it never gets a SurfaceTexture and its listener never hears of one. This one gives the view its SurfaceTexture
 * once it is laid out with a size, as the phone does when the view is first drawn, and tells the listener. The
 * stand-in cameras have no picture: the preview draws as nothing, so what the app draws over it shows as on a phone
 * (Robolectric's software drawing of a view with a hardware layer would cover it).
 */
@Implements(TextureView.class)
public class ShadowPhoneTextureView extends ShadowTextureView {
    @RealObject
    private TextureView mView;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, mView).onSizeChanged(width, height, oldWidth, oldHeight);
        if (mView.getSurfaceTexture() != null || width <= 0 || height <= 0) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        mView.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    @Implementation
    protected int getLayerType() {
        return View.LAYER_TYPE_NONE;
    }

    @Implementation
    protected void nCreateNativeWindow(SurfaceTexture texture) {
    }

    @Implementation
    protected void nDestroyNativeWindow() {
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
