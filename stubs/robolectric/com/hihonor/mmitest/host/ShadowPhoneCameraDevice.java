package com.hihonor.mmitest.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for an open camera of the phone under Robolectric: Robolectric's camera device posts a new session's
 * callback to the handler it is given, which fails for the null handler (the caller's thread) that the app
 * passes, and does not make sessions from output configurations at all. This one configures both kinds of
 * session on the caller's thread; the sessions are played by {@link ShadowPhoneCaptureSession}.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl mDevice;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) {
        configure(callback, handler);
    }

    @Implementation
    protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) {
        configure(callback, handler);
    }

    private void configure(CameraCaptureSession.StateCallback callback, Handler handler) {
        checkIfCameraClosedOrInError();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", mDevice);
        Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        target.post(() -> callback.onConfigured(session));
    }
}
