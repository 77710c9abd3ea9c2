/*
 * Builds one loyalty command for operator_id and customer_id, adding amount and amount_tax for
 * earn and amount alone for redeem. It sends that through HostTask's request and keeps the reply's
 * card and point values for done. The operation picks both the expected reply width and the
 * MainActivity callback, so a new operation needs a branch in each place.
 */
package com.garveza.pos_n_go;

/**
 * Runs one loyalty request off the UI thread: "loyaltyearn", "loyaltybalance" or "loyaltyredeem".
 * The result is 0 on success, -1 to -4 for connect, send, receive or invalid-reply failures, or
 * whatever nonzero code the host returns.
 */
public class HostLoyalty extends HostTask {

    public int operator_id;
    public int customer_id;
    /**
     * Earn: the ticket's subtotal and total; redeem: the amount taken (amount only).
     */
    public String amount;
    public String amount_tax;
    // Earn and redeem answer card, points of this transaction, points balance, amount balance;
    // balance answers points balance, amount balance.
    private String card;
    private String points;
    private String points_balance;
    private String amount_balance;

    public HostLoyalty(MainActivity pos, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.loyalty_progress, "Loyalty");
    }

    /**
     * An operation other than the three names calls no callback and leaves the result unreported.
     */
    protected void done(int result, String hostmessage) {
        if (operation.equals("loyaltyearn"))
            pos.loyaltyEarnDone(result, hostmessage, card, points, points_balance, amount_balance);
        else
        if (operation.equals("loyaltyredeem"))
            pos.loyaltyRedeemDone(result, hostmessage, card, points, points_balance, amount_balance);
        else
        if (operation.equals("loyaltybalance"))
            pos.loyaltyBalanceDone(result, hostmessage, points_balance, amount_balance);
    }

    protected int requests() {
        // loyaltybalance<FS>operator_id<FS>customer_id;
        // loyaltyearn<FS>operator_id<FS>customer_id<FS>amount<FS>amount_tax;
        // loyaltyredeem<FS>operator_id<FS>customer_id<FS>amount
        String command = operation + FS + String.valueOf(operator_id) + FS + String.valueOf(customer_id);
        if (operation.equals("loyaltyearn"))
            command += FS + amount + FS + amount_tax;
        if (operation.equals("loyaltyredeem"))
            command += FS + amount;
        // Width of the expected reply: the code plus two balances for a balance query; the code
        // plus card, points, points balance and amount balance for earn and redeem.
        int count = operation.equals("loyaltybalance") ? 3 : 5;
        int status = request(command, count, false);
        if (status != 0)
            return status;

        // fields[0] is the code, so the values start at index 1.
        if (count == 3) {
            points_balance = fields[1];
            amount_balance = fields[2];
        } else {
            card = fields[1];
            points = fields[2];
            points_balance = fields[3];
            amount_balance = fields[4];
        }
        return 0;
    }
}
