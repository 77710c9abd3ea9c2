/*
 * Builds a gift card slip as plain text and leaves the choice of printer and the sending to
 * PrintReceiptGift; only generate differs from a gift receipt.
 */
package com.garveza.pos_n_go;

/**
 * Prints a gift card slip on the receipt printer: the card, and for a load (giftincrement) or a
 * payment (giftdecrement) the name and amount the host booked, then the card balance. A balance
 * slip has no name and amount (null).
 */
public class PrintGift extends PrintReceiptGift {
    private String cardTransaction, cardNumber, name, amount, balance;

    public PrintGift(MainActivity pos, String cardTransaction, String cardNumber, String name, String amount, String balance) {
        // screen 0: printReceiptDone stays on the current screen
        super(pos, 0);
        this.cardTransaction = cardTransaction;
        this.cardNumber = cardNumber;
        this.name = name;
        this.amount = amount;
        this.balance = balance;
    }

    @Override
    protected String generate(Printer printer, boolean locking) {
        StringBuilder slip = new StringBuilder();

        // Only giftincrement gets the load title; giftdecrement, a balance slip and any other
        // value share the gift card title.
        if (cardTransaction.equals("giftincrement")) {
            slip.append(head(printer, locking, pos.getString(R.string.tender_gift_card_load)));
        } else {
            slip.append(head(printer, locking, pos.getString(R.string.tender_gift_card)));
        }
        // The card number line is always printed; justifyLeftRight keeps the right-hand text
        // first, so a number as wide as the slip pushes the label out entirely.
        slip.append(printer.justifyLeftRight(pos.getString(R.string.tender_gift_card), cardNumber, width));
        if (name != null) {
            slip.append(printer.justifyLeftRight(pos.getString(R.string.receipt_name), name, width));
        }
        if (amount != null) {
            slip.append(printer.justifyLeftRight(pos.getString(R.string.receipt_payment_amount), amount, width));
        }
        // balance is printed as given, with no formatting here.
        slip.append(printer.justifyLeftRight(pos.getString(R.string.card_gift_balance_amount), balance, width));
        slip.append(CR);
        slip.append(footer(printer));
        return slip.toString();
    }
}
