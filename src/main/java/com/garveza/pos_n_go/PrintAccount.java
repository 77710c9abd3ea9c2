/*
 * Builds an account slip as plain text from the values the caller hands in, and leaves the choice
 * of printer and the sending to PrintReceiptGift; only generate differs.
 */
package com.garveza.pos_n_go;

/**
 * Prints a customer account slip on the receipt printer: the customer, and for a payment
 * (accountpayment) or a charge (accountcharge) the name and amount the host booked, then the
 * account balance. A balance slip (accountbalance) has no name and amount (null).
 */
public class PrintAccount extends PrintReceiptGift {
    /**
     * name and amount may be null, which drops their lines; customerName and balance are always
     * used.
     */
    private String accountTransaction, customerName, name, amount, balance;

    public PrintAccount(MainActivity pos, String accountTransaction, String customerName, String name, String amount, String balance) {
        // screen 0: printReceiptDone stays on the current screen
        super(pos, 0);
        this.accountTransaction = accountTransaction;
        this.customerName = customerName;
        this.name = name;
        this.amount = amount;
        this.balance = balance;
    }

    @Override
    protected String generate(Printer printer, boolean locking) {
        StringBuilder slip = new StringBuilder();
        String line;

        // Any value other than accountpayment and accountcharge gets the balance title, so an
        // unknown kind prints as a balance slip.
        if (accountTransaction.equals("accountpayment")) {
            slip.append(head(printer, locking, pos.getString(R.string.tender_account_payment)));
        } else if (accountTransaction.equals("accountcharge")) {
            slip.append(head(printer, locking, pos.getString(R.string.tender_account)));
        } else {
            slip.append(head(printer, locking, pos.getString(R.string.account_balance)));
        }
        // Only the first line of the customer name, as on the receipt
        line = customerName.split("\n")[0];
        if (line.length() > 0) {
            slip.append(printer.justifyLeftRight(pos.getString(R.string.receipt_customer), line, width));
        }
        if (name != null) {
            slip.append(printer.justifyLeftRight(pos.getString(R.string.receipt_name), name, width));
        }
        if (amount != null) {
            slip.append(printer.justifyLeftRight(pos.getString(R.string.receipt_payment_amount), amount, width));
        }
        // The balance line is printed on every kind of slip, in the text the caller formatted.
        slip.append(printer.justifyLeftRight(pos.getString(R.string.account_balance_amount), balance, width));
        slip.append(CR);
        slip.append(footer(printer));
        return slip.toString();
    }
}
