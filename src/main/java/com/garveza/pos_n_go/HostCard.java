/*
 * Builds one gift-card command from operator_id and card, adding amount and trans_type for an
 * increment or decrement. It sends that through HostTask's request and stores the name and balance
 * from the reply for done. The operation picks both the expected reply width and the MainActivity
 * callback.
 */
package com.garveza.pos_n_go;

/**
 * Runs one gift card request off the UI thread: "giftbalance", "giftincrement" or "giftdecrement".
 * The result is 0 on success, -1 to -4 for connect, send, receive or invalid-reply failures, or
 * whatever nonzero code the host returns.
 */
public class HostCard extends HostTask {

    public String card;
    public String amount;
    /**
     * "L" for a load, "S" for a sale; sent with increment and decrement only.
     */
    public String trans_type;
    public int operator_id;
    private String name;
    private String card_balance;

    public HostCard(MainActivity pos, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.card_progress, "Gift card");
    }

    /**
     * An operation other than the three names calls no callback.
     */
    protected void done(int result, String hostmessage) {
        if (operation.equals("giftbalance"))
            pos.giftBalanceDone(result, hostmessage, card_balance);
        else
        if (operation.equals("giftincrement"))
            pos.giftIncrementDone(result, hostmessage, name, card_balance);
        else
        if (operation.equals("giftdecrement"))
            pos.giftDecrementDone(result, hostmessage, name, card_balance);
    }

    protected int requests() {
        // giftbalance<FS>operator_id<FS>card, answered by the balance;
        // giftincrement|giftdecrement<FS>operator_id<FS>card<FS>amount<FS>trans_type, answered by name<FS>balance
        String command = operation + FS + String.valueOf(operator_id) + FS + card;
        if (!operation.equals("giftbalance"))
            command += FS + amount + FS + trans_type;
        // Width of the expected reply: the code and the balance for a balance query; the code, the
        // name and the balance otherwise.
        int count = operation.equals("giftbalance") ? 2 : 3;
        int status = request(command, count, false);
        if (status != 0)
            return status;

        if (count == 2) {
            card_balance = fields[1];
        } else {
            name = fields[1];
            card_balance = fields[2];
        }
        return 0;
    }
}
