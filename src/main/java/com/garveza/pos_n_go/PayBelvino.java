/*
 * Sends a payment request as an Intent to the device's activity and turns the returned Intent into
 * one postPaymentFragment call. The amount travels in cents both ways, converted by pos.trans.
 */
package com.garveza.pos_n_go;

import android.app.Activity;
import android.content.Intent;

/**
 * Non-cash tenders on a Belvino device, through the device's payment activity: it is started for
 * result with request code 1 and the amount in cents, and MainActivity.onActivityResult hands its
 * answer to a new PayBelvino. RESULT_OK is an approval carrying the amount, the tender and the
 * reference; any other result a decline with the device's message. The caller saved the ticket as
 * TICKET, so the result goes to postPaymentFragment, which reloads it.
 */
public class PayBelvino {

    public static final String ACTION_PAYMENT = "co.belvino.os.action.PAYMENT";

    private MainActivity pos;

    public PayBelvino(MainActivity pos) {
        this.pos = pos;
    }

    public void payment(String login, String ticketId, String amount, String tender) {
        Intent intent = new Intent(ACTION_PAYMENT);
        // amountToInt gives the cents as an int, which is widened to the long the extra carries.
        intent.putExtra("amount", (long) pos.trans.amountToInt(amount));
        intent.putExtra("tender", tender);
        intent.putExtra("ticket", ticketId);
        intent.putExtra("operator", login);
        pos.startActivityForResult(intent, 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            // The payment activity ended without an answer, so the card may have been charged
            pos.postPaymentFragment(-3, pos.getString(R.string.pay_error_unknown), "0.00", "0.00", "", "");
            return;
        }
        // A missing amount extra reads as 0, and the long is cast back to int before conversion.
        String amount = pos.trans.intToAmount((int) data.getLongExtra("amount", 0));
        String tender = data.getStringExtra("tender");
        // The tip is always "0.00"; on a decline the device's message takes the operation slot,
        // and the status is 1.
        if (resultCode == Activity.RESULT_OK)
            pos.postPaymentFragment(0, "sale", amount, "0.00", data.getStringExtra("reference"), tender);
        else
            pos.postPaymentFragment(1, data.getStringExtra("message"), amount, "0.00", "", tender);
    }
}
