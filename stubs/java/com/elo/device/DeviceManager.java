// Stand-in for the Elo device SDK: the device's platform and its peripherals (customer display and
// barcode reader), one set per process as on the device.
package com.elo.device;

import android.os.Build;

import com.elo.device.enums.EloPlatform;
import com.elo.device.peripherals.BarCodeReader;
import com.elo.device.peripherals.Cfd;

public class DeviceManager {
    private static DeviceManager instance;

    private final Cfd cfd = new Cfd();
    private final BarCodeReader barCodeReader = new BarCodeReader();

    public static class PlatformInfo {
        public final EloPlatform eloPlatform;

        PlatformInfo(EloPlatform eloPlatform) {
            this.eloPlatform = eloPlatform;
        }
    }

    public static PlatformInfo getPlatformInfo() {
        return new PlatformInfo(EloPlatform.fromModel(Build.MODEL));
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public Cfd getCfd() {
        return cfd;
    }

    public BarCodeReader getBarCodeReader() {
        return barCodeReader;
    }
}
