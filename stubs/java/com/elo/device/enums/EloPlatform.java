// Stand-in for the Elo device SDK: the platform of the device, one per model name the app checks.
package com.elo.device.enums;

public enum EloPlatform {
    PP_ESY13P1("PayPoint ESY13P1"),
    PP_13("Elo-PP-13"),
    PP_15("Elo-PP-15"),
    PP3_15("Elo-PP3-15"),
    UNKNOWN(null);

    private final String model;

    EloPlatform(String model) {
        this.model = model;
    }

    public static EloPlatform fromModel(String model) {
        for (EloPlatform platform : values()) {
            if (platform.model != null && platform.model.equals(model)) {
                return platform;
            }
        }
        return UNKNOWN;
    }
}
