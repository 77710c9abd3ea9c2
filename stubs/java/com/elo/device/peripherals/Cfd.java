// Stand-in for the Elo device SDK: the two-line customer facing display. It keeps what it is sent,
// so the text shown can be read back.
package com.elo.device.peripherals;

public class Cfd {
    private final String[] lines = {"", ""};
    private boolean backlight;

    public void setBacklight(boolean on) {
        backlight = on;
    }

    public boolean isBacklightOn() {
        return backlight;
    }

    public void clear() {
        lines[0] = "";
        lines[1] = "";
    }

    // line is 1 or 2
    public void setLine(int line, String text) {
        lines[line - 1] = text;
    }

    public String getLine(int line) {
        return lines[line - 1];
    }
}
