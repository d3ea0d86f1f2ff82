/*
 * Stand-in for two of the phone's system services that Robolectric's ServiceManager does not have: the
 * vendor refresh-rate service "AGPService" (transactions 103 get the FPS sequence of a scene, 186 set the
 * refresh rate) and the consumer infrared service "consumer_ir" (an IR emitter). Answers follow the native
 * stand-in's convention: system property hnmmi.getScreenFpsConfig[.<scene>] (default "0": no rate switching),
 * hnmmi.hasIrEmitter (default true); each write is kept in hnmmi.setScreenFps.last and hnmmi.transmit.last.
 */
package com.hihonor.mmitest.host;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

/**
 * Adds the vendor refresh-rate service and the consumer IR service to Robolectric's service manager.
 */
@Implements(ServiceManager.class)
public class ShadowVendorServiceManager extends ShadowServiceManager {
    private static final String AGP_SERVICE = "AGPService";

    private static final int CODE_GET_FPS_SEQUENCE = 103;

    private static final int CODE_SET_FPS = 186;

    private static final int SCENE_BASE = 1000;

    private static final IBinder AGP = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(AGP_SERVICE);
            if (code == CODE_GET_FPS_SEQUENCE) {
                int scene = data.readInt() - SCENE_BASE;
                String all = System.getProperty("hnmmi.getScreenFpsConfig", "0");
                reply.writeString(System.getProperty("hnmmi.getScreenFpsConfig." + scene, all));
                return true;
            }
            if (code == CODE_SET_FPS) {
                System.setProperty("hnmmi.setScreenFps.last", String.valueOf(data.readInt()));
                return true;
            }
            return false;
        }
    };

    private static final IBinder CONSUMER_IR = new IConsumerIrService.Stub() {
        @Override
        public boolean hasIrEmitter() {
            return Boolean.parseBoolean(System.getProperty("hnmmi.hasIrEmitter", "true"));
        }

        @Override
        public void transmit(String packageName, int carrierFrequency, int[] pattern) {
            System.setProperty("hnmmi.transmit.last", carrierFrequency + "," + Arrays.toString(pattern));
        }

        @Override
        public int[] getCarrierFrequencies() {
            return new int[] {30000, 60000};
        }
    };

    @Implementation
    protected static IBinder getService(String name) {
        if (AGP_SERVICE.equals(name)) {
            return AGP;
        }
        if (Context.CONSUMER_IR_SERVICE.equals(name)) {
            return CONSUMER_IR;
        }
        return ShadowServiceManager.getService(name);
    }
}
