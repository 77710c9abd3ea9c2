/*
 * Keeps one factory, made on the first getInstance call under the class lock so that concurrent
 * first calls share it. getApiAdapter builds a new ApiAdapter around DeviceManager.getInstance()
 * on every call, and returns null for a null or UNKNOWN platform.
 */
package com.garveza.pos_n_go.apiadapter;

import android.content.Context;

import com.elo.device.DeviceManager;
import com.elo.device.enums.EloPlatform;

/**
 * Hands out the ApiAdapter for the Elo platform the device reports. A platform it does not know
 * gets no adapter (null), which the callers treat as a device without the Elo peripherals.
 */
public class ApiAdapterFactory {
    private static ApiAdapterFactory instance;

    public static synchronized ApiAdapterFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ApiAdapterFactory();
        }
        return instance;
    }

    public ApiAdapter getApiAdapter(EloPlatform eloPlatform) {
        if (eloPlatform == null || eloPlatform == EloPlatform.UNKNOWN) {
            return null;
        }
        return new ApiAdapter(DeviceManager.getInstance());
    }
}
