// Placeholder: the customer picture capture belongs to issue 12 and is not there yet.
package com.garveza.pos_n_go;

public class CameraCapture {

    private MainActivity pos;

    public CameraCapture(MainActivity pos) {
        this.pos = pos;
    }

    public void captureImage() {
        pos.syslog("CameraCapture.captureImage: not there yet");
    }
}
