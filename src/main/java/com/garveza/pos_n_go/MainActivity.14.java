package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Screen that drives the gift card, customer account and loyalty flows. Each flow records its kind
 * in a string on trans, starts a host task, and a matching *Done callback picks up the reply and
 * branches on that same string.
 */
public class MainActivity extends Activity {
    public String serial;
    public String login;
    public int popup_height;
    public int popup_width;
    public MainActivity pos;
    public Db db;
    public SharedPreferences preferences;
    public Trans trans;
    public Customer customer;

    /**
     * The scanned number is kept on trans for the later callbacks. A gift load goes straight to
     * the amount prompt. Gift use and balance both ask the host for the balance first, and
     * giftBalanceDone then branches on cardTransaction. Any other cardTransaction value only
     * stores the number.
     */
    private void scanCard(String s){
        trans.cardNumber = s;
        if (trans.cardTransaction.equals("giftincrement")) {
            promptGiftAmount(null);
        } else if (trans.cardTransaction.equals("giftdecrement")) {
            HostCard task = new HostCard(pos, pos.serial, pos.login, "giftbalance");
            task.card = trans.cardNumber;
            task.amount = trans.cardAmount;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (trans.cardTransaction.equals("giftbalance")) {
            HostCard task = new HostCard(pos, pos.serial, pos.login, "giftbalance");
            task.card = trans.cardNumber;
            task.amount = trans.cardAmount;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void promptGiftAmount(String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        // requestWindowFeature must come before setContentView; Android refuses window features
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        final EditText num = (EditText) dialog.findViewById(R.id.amount);

        // A null amount leaves the field empty; otherwise it is prefilled, as giftBalanceDone does
        // with a capped amount.
        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        // The watcher is seeded after any prefill, so it starts from the text already shown rather
        // than from an empty field.
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        // The field cannot take focus, so the system keyboard stays closed. Input arrives only
        // from the dialog's KeyboardView through this InputConnection.
        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = (KeyboardView) dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            // The amount is stored on trans before the task starts, because the *Done callback
            // reads it back from trans to book the payment and print the receipt. Cancel stores
            // nothing.
            public void onClick(View v) {
                EditText num = (EditText) dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                trans.cardAmount = amount;

                if (trans.cardTransaction.equals("giftincrement")) {
                    HostCard task = new HostCard(pos, pos.serial, pos.login, trans.cardTransaction);
                    // Load and use send different trans_type codes. A cardTransaction other than
                    // these two sends no request.
                    task.trans_type = "L";
                    task.operator_id = db.operator.id;
                    task.card = trans.cardNumber;
                    task.amount = trans.cardAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (trans.cardTransaction.equals("giftdecrement")) {
                    HostCard task = new HostCard(pos, pos.serial, pos.login, trans.cardTransaction);
                    task.trans_type = "S";
                    task.operator_id = db.operator.id;
                    task.card = trans.cardNumber;
                    task.amount = trans.cardAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // The size is set on the window after setContentView and before show, so every prompt
        // opens at popup_width by popup_height.
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void giftIncrementDone(int result, String message, String name, String card_balance) {
        // A non-zero result shows the host's message and books nothing.
        if (result != 0) {
            confirmation(message);
            return;
        }

        // The payment fields are filled before insertPayment, and showPayments runs after it so
        // the list includes the new row.
        db.payment.amount = "-" + trans.cardAmount; // loading gift cards is payment (negative amount) that increases card balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "gift_card_load";
        insertPayment();
        showPayments();

        // The receipt prints on a background thread while the confirmation is shown.
        PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, name, trans.cardAmount, card_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
        confirmation(message2);
    }

    public void giftDecrementDone(int result, String message, String name, String card_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        db.payment.amount = trans.cardAmount; // using gift cards is payment that decreases card balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "gift_card";
        insertPayment();
        showPayments();

        PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, name, trans.cardAmount, card_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
        confirmation(message2);
    }

    public void giftBalanceDone(int result, String message, String card_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // For a gift payment, the prompt is prefilled with the smaller of the card balance and the
        // total due. A card holding less than the total prefills its whole balance; one holding
        // more prefills just the total.
        if (trans.cardTransaction.equals("giftdecrement")) { // prompt for amount using balance
            int ci = trans.amountToInt(card_balance);
            int bi = trans.amountToInt(trans.totalDue);
            String amount = trans.intToAmount(Math.min(ci, bi));
            promptGiftAmount(amount);
        } else { // print gift card balance
            PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, null, null, card_balance);
            print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
            confirmation(message2);
        }
    }

    /**
     * Customer options for the current ticket. A customer_id of 0 means no customer is attached.
     */
    private void promptPaymentCustomer() {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_payment_customer);

        Button done = (Button) dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button customer = (Button) dialog.findViewById(R.id.customer);
        customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Both branches set the same mode. With no customer the operator is asked to pick
                // one; otherwise the attached customer is fetched.
                if (db.ticket.customer_id == 0) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_PAYMENT_UPDATE;
                    MainActivity.this.customer.promptCustomer();
                } else {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_PAYMENT_UPDATE;
                    MainActivity.this.customer.customerGet(db.ticket.customer_id);
                }
            }
        });

        Button account_balance = (Button) dialog.findViewById(R.id.account_balance);
        account_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountbalance";
                HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The account and loyalty requests send db.ticket.customer_id, so their buttons are hidden
        // when no customer is attached.
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_balance.setVisibility(View.GONE);
        }

        Button account_payment = (Button) dialog.findViewById(R.id.account_payment);
        account_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountpayment";
                promptAccountAmount(null);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_payment.setVisibility(View.GONE);
        }

        Button account_charge = (Button) dialog.findViewById(R.id.account_charge);
        account_charge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountcharge";
                // A charge prefills the total due, while an account payment starts with an empty
                // field.
                promptAccountAmount(trans.totalDue);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_charge.setVisibility(View.GONE);
        }

        Button loyalty_balance = (Button) dialog.findViewById(R.id.loyalty_balance);
        loyalty_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.loyaltyTransaction = "loyaltybalance";
                HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, trans.loyaltyTransaction);
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            loyalty_balance.setVisibility(View.GONE);
        }
        // The preference must be exactly "T". A missing key reads as "" and hides the button.
        // Either this check or the customer check alone is enough to hide it.
        if (!preferences.getString("CFG_GUI_LOY", "").equals("T")) { // hide if gui loyalty is turned off
            loyalty_balance.setVisibility(View.GONE);
        }

        Button loyalty_redeem = (Button) dialog.findViewById(R.id.loyalty_redeem);
        loyalty_redeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The request sent is a balance query, while loyaltyTransaction is set to redeem.
                // loyaltyBalanceDone uses that value to open the redeem amount prompt instead of
                // just showing the balance.
                trans.loyaltyTransaction = "loyaltyredeem";
                HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, "loyaltybalance");
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            loyalty_redeem.setVisibility(View.GONE);
        }
        if (!preferences.getString("CFG_GUI_LOY", "").equals("T")) { // hide if gui loyalty is turned off
            loyalty_redeem.setVisibility(View.GONE);
        }

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptAccountAmount(String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        final EditText num = (EditText) dialog.findViewById(R.id.amount);

        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = (KeyboardView) dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText num = (EditText) dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                // The amount is stored on trans even when accountTransaction matches neither
                // branch and no request is sent.
                trans.accountAmount = amount;

                if (trans.accountTransaction.equals("accountpayment")) {
                    HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.accountAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (trans.accountTransaction.equals("accountcharge")) {
                    HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.accountAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void accountPaymentDone(int result, String message, String name, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // An account payment is booked as a negative amount, the reverse of a charge.
        db.payment.amount = "-" + trans.accountAmount; // account payment decreases customer balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "account_payment";
        insertPayment();
        showPayments();

        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, name, trans.accountAmount, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    public void accountChargeDone(int result, String message, String name, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // A charge is booked as a positive amount under the name "account".
        db.payment.amount = trans.accountAmount; // account charge increases customer balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "account";
        insertPayment();
        showPayments();

        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, name, trans.accountAmount, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    public void accountBalanceDone(int result, String message, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // A balance query prints and confirms only; no payment is booked.
        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, null, null, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    private void promptLoyaltyAmount(String pbalance, String abalance, String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        TextView name = (TextView) dialog.findViewById(R.id.name);
        // The label above the amount field shows the loyalty balance passed in as abalance.
        name.setText(pos.getString(R.string.loyalty_balance_amount) + " " + abalance);

        final EditText num = (EditText) dialog.findViewById(R.id.amount);

        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = (KeyboardView) dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText num = (EditText) dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                trans.loyaltyAmount = amount;

                // Only a redeem sends a request. Any other loyaltyTransaction value just stores
                // the amount.
                if (trans.loyaltyTransaction.equals("loyaltyredeem")) {
                    HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, trans.loyaltyTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.loyaltyAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void loyaltyEarnDone(int result, String machine, String card, String pbalance, String abalance, String transactions) {
        // The receipt prompt runs before the result check, so it appears even when the earn
        // request failed.
        promptPrintReceipt();

        if (result != 0) {
            confirmation(machine);
            return;
        }

        String message = "";
        message += pos.getString(R.string.loyalty_points_earned);
        message += " ";
        message += pbalance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_points);
        message += " ";
        message += abalance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_amount);
        message += " ";
        message += transactions;
        confirmation(message);
    }

    public void loyaltyRedeemDone(int result, String machine, String card, String pbalance, String abalance, String transactions) {
        if (result != 0) {
            confirmation(machine);
            return;
        }

        db.payment.amount = trans.loyaltyAmount; // loyalty redeem decreases customer balance
        db.payment.tip = "0.00";
        // The payment reference is the card value from the host reply, not a name as in the gift
        // and account flows.
        db.payment.reference = card;
        db.payment.name = "points";
        insertPayment();
        showPayments();

        String message = "";
        message += pos.getString(R.string.loyalty_points_redeemed);
        message += " ";
        message += pbalance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_points);
        message += " ";
        message += abalance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_amount);
        message += " ";
        message += transactions;
        confirmation(message);
    }

    public void loyaltyBalanceDone(int result, String machine, String loyalty_balance, String account_balance) {
        if (result != 0) {
            confirmation(machine);
            return;
        }

        // The redeem amount is capped at the smaller of the loyalty amount balance and the total
        // due, the same rule the gift card flow applies.
        if (trans.loyaltyTransaction.equals("loyaltyredeem")) { // prompt for amount using balance
            int lovAmount = trans.amountToInt(account_balance);
            int totAmount = trans.amountToInt(trans.totalDue);
            int amount = Math.min(lovAmount, totAmount);
            String redemption = trans.intToAmount(amount);
            promptLoyaltyAmount(loyalty_balance, account_balance, redemption);
        } else { // show loyalty balance
            String message = "";
            message += pos.getString(R.string.loyalty_balance_points);
            message += " ";
            message += loyalty_balance;
            message += "\n\n";
            message += pos.getString(R.string.loyalty_balance_amount);
            message += " ";
            message += account_balance;
            confirmation(message);
        }
    }

    /**
     * Each region button stores its host under "URL" and clears "HOST". apply() writes in the
     * background, and "done" leaves both keys unchanged.
     */
    private void promptServer() {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_server);

        Button done = (Button) dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button na1 = (Button) dialog.findViewById(R.id.na1);
        na1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "na1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button na2 = (Button) dialog.findViewById(R.id.na2);
        na2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "na2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button ca1 = (Button) dialog.findViewById(R.id.ca1);
        ca1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "ca1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button ca2 = (Button) dialog.findViewById(R.id.ca2);
        ca2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "ca2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button eu1 = (Button) dialog.findViewById(R.id.eu1);
        eu1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "eu1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button eu2 = (Button) dialog.findViewById(R.id.eu2);
        eu2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "eu2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }
}
