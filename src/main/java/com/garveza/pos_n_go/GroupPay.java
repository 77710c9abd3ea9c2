// Placeholder: group payment belongs to issue 14 and is not there yet.
package com.garveza.pos_n_go;

public class GroupPay {

    private MainActivity pos;

    public GroupPay(MainActivity pos) {
        this.pos = pos;
    }

    public void promptInvoices() {
        pos.syslog("GroupPay.promptInvoices: not there yet");
    }

    public void postGroupPayment(String amount, String tip, String reference, String tender) {
        pos.syslog("GroupPay.postGroupPayment: not there yet");
    }
}
