/*
 * Builds one account command from the operator, the customer and, for a payment or charge, the
 * amount. It sends that through HostTask's request and keeps the reply's fields for done. The
 * operation decides both the expected reply width and which MainActivity callback gets the name
 * and balance.
 */
package com.garveza.pos_n_go;

/**
 * Runs one customer account request off the UI thread: "accountbalance", "accountpayment" or
 * "accountcharge". The result is 0 on success, -1 to -4 for connect, send, receive or
 * invalid-reply failures, or whatever nonzero code the host returns.
 */
public class HostAccount extends HostTask {

    public int operator_id;
    public int customer_id;
    public String amount;
    private String name;
    private String account_balance;

    public HostAccount(MainActivity pos, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.account_progress, "Account");
    }

    /**
     * An operation other than the three names calls no callback.
     */
    protected void done(int result, String hostmessage) {
        if (operation.equals("accountbalance"))
            pos.accountBalanceDone(result, hostmessage, account_balance);
        else
        if (operation.equals("accountpayment"))
            pos.accountPaymentDone(result, hostmessage, name, account_balance);
        else
        if (operation.equals("accountcharge"))
            pos.accountChargeDone(result, hostmessage, name, account_balance);
    }

    protected int requests() {
        // accountbalance<FS>operator_id<FS>customer_id, answered by the balance;
        // accountpayment|accountcharge<FS>operator_id<FS>customer_id<FS>amount, answered by name<FS>balance
        String command = operation + FS + String.valueOf(operator_id) + FS + String.valueOf(customer_id);
        if (!operation.equals("accountbalance"))
            command += FS + amount;
        // Width of the expected reply: the code and the balance for a balance query; the code, the
        // name and the balance otherwise.
        int count = operation.equals("accountbalance") ? 2 : 3;
        int status = request(command, count, false);
        if (status != 0)
            return status;

        if (count == 2) {
            account_balance = fields[1];
        } else {
            name = fields[1];
            account_balance = fields[2];
        }
        return 0;
    }
}
