// Placeholder: the waitlist screen belongs to issue 10 and is not there yet.
package com.garveza.pos_n_go;

import java.util.List;

public class Waitlist {

    private MainActivity pos;

    public Waitlist(MainActivity pos) {
        this.pos = pos;
    }

    public void showWaitlist() {
        pos.syslog("Waitlist.showWaitlist: not there yet");
    }

    public void waitlistGetDone(int code, String message, List<HostWaitlist.Waitlist> list) {
        pos.syslog("Waitlist.waitlistGetDone: not there yet");
    }
}
