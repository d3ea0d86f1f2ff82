package com.hihonor.mmitest.host;

import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Stand-in for the image buffers the phone's camera fills under Robolectric: Robolectric's ImageReader gives no
 * planes and no camera writes into it. This one keeps the images the camera stand-in ({@link
 * ShadowPhoneCaptureSession}) sends to the reader's surface, tells the reader's listener, and hands them out.
 */
@Implements(ImageReader.class)
public class ShadowPhoneImageReader {
    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader mReader;

    private final ArrayDeque<Image> mImages = new ArrayDeque<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeInit(Object weakSelf, int width, int height, int format, long usage, int halFormat,
            int dataSpace) {
    }

    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = new Surface();
        READERS.put(surface, mReader);
        return surface;
    }

    @Implementation
    protected void nativeClose() {
        synchronized (mImages) {
            mImages.clear();
        }
    }

    @Implementation
    protected void nativeDiscardFreeBuffers() {
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (mImages) {
            return mImages.poll();
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (mImages) {
            Image image = mImages.pollLast();
            mImages.clear();
            return image;
        }
    }

    /**
     * Sends an image to the reader behind a surface, if the surface is a reader's: it is queued unless the reader
     * already holds its maximum, and the reader's listener is told on its own thread.
     *
     * @param surface a target of a capture request
     * @param camera makes the image for the reader (its format and size)
     */
    static void send(Surface surface, Function<ImageReader, Image> camera) {
        ImageReader reader = READERS.get(surface);
        if (reader == null) {
            return;
        }
        ShadowPhoneImageReader shadow = Shadow.extract(reader);
        synchronized (shadow.mImages) {
            if (shadow.mImages.size() >= reader.getMaxImages()) {
                return;
            }
            shadow.mImages.add(camera.apply(reader));
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /** One image of the phone's camera: its planes are byte buffers. */
    static final class PhoneImage extends Image {
        private final int mFormat;
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;

        /**
         * @param format image format
         * @param width width in pixels
         * @param height height in pixels
         * @param planes the planes
         */
        PhoneImage(int format, int width, int height, Plane... planes) {
            mFormat = format;
            mWidth = width;
            mHeight = height;
            mIsImageValid = true;
            mPlanes = planes;
            setCropRect(new Rect(0, 0, width, height));
        }

        @Override
        public int getFormat() {
            return mFormat;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return 0L;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes.clone();
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    /** One plane of an image of the phone's camera. */
    static final class PhonePlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        /**
         * @param data the bytes of the plane
         * @param rowStride bytes from one row to the next
         * @param pixelStride bytes from one pixel to the next
         */
        PhonePlane(byte[] data, int rowStride, int pixelStride) {
            mBuffer = ByteBuffer.wrap(data);
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
