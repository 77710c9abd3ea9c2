package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {

    public MainActivity pos;

    public GroupPay groupPay;
    public String login;
    public PayBelvino taskPayBelvino = null;
    public PayHelcim taskPayHelcim = null;
    public PayPivotal taskPayPivotal = null;
    public PaySpin taskPaySpin = null;
    public PaySoundPayments taskPaySoundPayments = null;
    public PayPAX taskPayPAX = null;
    public PayIngenico taskPayIngenico = null;
    public PayClover taskPayClover = null;
    public PayBroadPOS taskPayBroadPOS = null;
    public int popup_width;
    public int popup_height;

    public Db db;
    public Trans trans;

    public SharedPreferences preferences;

    // Prompts for the tendered amount, which defaults to the total due. Cash may be
    // rounded above or below the due amount by the rounding option. Total may also
    // be negative while returning values.
    public void promptPayment() {
        // A rounding value of 1 means no rounding. It is used when the option is empty, is not a
        // number, or the tender is not cash.
        int rounding = 1;

        if (db.payment.name.equals("cash")) {
            String roundingOption = preferences.getString("CFG_TND_RND", "");
            if (!roundingOption.equals(""))
                try { rounding = Integer.parseInt(roundingOption); } catch (Exception e) {}
        }

		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_amount);

        TextView label = (TextView) dialog.findViewById(R.id.name);
        String name = pos.trans.paymentName(db.payment.name);

        // The tip note is left off on Belvino models, for the terminal tender, and when CFG_GUI_TIP
        // is "F".
        label.setText(name);
        // Add note to label for payment including tip
        if (!Build.MODEL.contains("Belvino")
        && !name.equals(pos.getString(R.string.tender_terminal))
        && preferences.getString("CFG_GUI_TIP", "").equals("F") == false)
            label.setText(label.getText() + pos.getString(R.string.payment_include_tip));

        // Round payment if cash
        String tender = trans.totalDue;
        if (db.payment.name.equals("cash") && rounding != 1) {
            // Rounding changes only the suggested tender and the label; totalDue itself is left as
            // it is.
            int virtualCents = trans.amountToInt(trans.totalDue);
            int roundedCents = trans.round(virtualCents, rounding);

            tender = trans.intToAmount(roundedCents);
            syslog("Cash rounding tender " + virtualCents + " to " + roundedCents);
            if (roundedCents != virtualCents)
                label.setText(name + " " + pos.getString(R.string.rounded_amount) + " " + tender);
        }

        final EditText amount = (EditText) dialog.findViewById(R.id.amount);
        amount.setText(tender);

        final CurrencyTextWatcher currencyFormatter = new CurrencyTextWatcher();
        currencyFormatter.lastAmount = tender;
        amount.addTextChangedListener(currencyFormatter);

        // Disable EditText auto-keyboard and auto-text selection
        amount.setTextIsSelectable(false);
        // With focus and selection off, the text changes only through the dialog's KeyboardView,
        // which writes through this input connection.
        amount.setFocusable(false);

        // Input connection and keyboard to edit text
        InputConnection connection = amount.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = (KeyboardView) dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(connection);
        keyboard.setExtended(true);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss(); }});

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 trans.totalPayment = trans.validateAmount(amount.getText().toString());
            	 dialog.dismiss();

                       // A zero amount is refused for every tender except cash. The prompt is
                       // already dismissed, so only the confirmation is shown.
                       if (!db.payment.name.equals("cash") && trans.amountToInt(trans.totalPayment) == 0) {
                    	   confirmation(pos.getString(R.string.zero_payment_error));
                 	  	   return;
                       }

                       // Belvino devices take every non-cash payment
                       if (Build.MODEL.contains("Belvino") && !db.payment.name.equals("cash")) {
                           SharedPreferences.Editor editor = pos.preferences.edit();
                           // The ticket id is saved so that postPaymentFragment can reload the
                           // ticket once the external payment returns.
                           editor.putInt("TICKET", db.ticket.id);
                           editor.commit();
                           taskPayBelvino = new PayBelvino(pos);
                           taskPayBelvino.payment(db.operator.login, String.valueOf(db.ticket.id), trans.totalPayment, db.payment.name);
                       }
                       // Payment gateways by tender name
                       else if (db.payment.name.equals("HLC")) {
                    	   taskPayHelcim = new PayHelcim(pos, db.operator.login,
                    			   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayHelcim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("PVT")) {
                    	   taskPayPivotal = new PayPivotal(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayPivotal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("SPN")) {
                    	   taskPaySpin = new PaySpin(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPaySpin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("SND")) {
                    	   taskPaySoundPayments = new PaySoundPayments(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPaySoundPayments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("PAX")) {
                           // Prompt for payment type when payment is PAX tender
                           final Dialog dialog = new PosngoDialog(pos);
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                           dialog.setContentView(R.layout.prompt_tender);

                           // Cancel button
                           Button cancel = (Button) dialog.findViewById(R.id.cancel);
                           cancel.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss(); }});

                           // Credit button for credit payments
                           Button credit = (Button) dialog.findViewById(R.id.credit);
                           credit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();
                                   taskPayPAX = new PayPAX(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "credit");
                                   taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           // Debit button for debit payments
                           Button debit = (Button) dialog.findViewById(R.id.debit);
                           debit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();
                                   taskPayPAX = new PayPAX(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "debit");
                                   taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           dialog.getWindow().setLayout(popup_width, popup_height);
                           // The tender choice can be left only through its buttons. Cancel starts
                           // no PAX task and posts nothing.
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.show();
                       }
                       else if (db.payment.name.equals("ING")) {
                    	   taskPayIngenico = new PayIngenico(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayIngenico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("CLV")) {
                    	   taskPayClover = new PayClover(pos);
                    	   taskPayClover.payment(db.operator.login, String.valueOf(db.ticket.id), trans.totalPayment);
                       }
                       else if (db.payment.name.equals("BRD")) {
                           // Prompt for payment type when payment is BroadPOS tender
                           SharedPreferences.Editor editor = pos.preferences.edit();
                           // BroadPOS also saves the ticket id before its flow starts, like Belvino.
                           // PAX and the other gateways do not save it.
                           editor.putInt("TICKET", db.ticket.id);
                           editor.commit();

                           final Dialog dialog = new PosngoDialog(pos);
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                           dialog.setContentView(R.layout.prompt_tender);

                           // Cancel button
                           Button cancel = (Button) dialog.findViewById(R.id.cancel);
                           cancel.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss(); }});

                           // Credit button for credit payments
                           Button credit = (Button) dialog.findViewById(R.id.credit);
                           credit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();

                                   taskPayBroadPOS = new PayBroadPOS(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "credit");
                                   taskPayBroadPOS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           // Debit button for debit payments
                           Button debit = (Button) dialog.findViewById(R.id.debit);
                           debit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();

                                   taskPayBroadPOS = new PayBroadPOS(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "debit");
                                   taskPayBroadPOS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           dialog.getWindow().setLayout(popup_width, popup_height);
                           // Cancel on this prompt starts no BroadPOS task, but the ticket id
                           // saved above stays in preferences.
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.show();
        			   }
                       else {
                           // The remaining tenders go through the tip step unless CFG_GUI_TIP is
                           // "F", in which case a zero tip is posted straight away.
                           if (preferences.getString("CFG_GUI_TIP", "").equals("F"))
                               postTipPayment("0.00", "");
                           else
                               promptTip();
                       }
               	  }
               
            });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Back and outside touches are ignored, so the dialog closes only through cancel or ok.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void promptTip() {
    	
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_tip);
        
        final EditText amount = (EditText) dialog.findViewById(R.id.amount);
        Button change = (Button) dialog.findViewById(R.id.change_as_tip);

        final int paymentTotalAmount = trans.amountToInt(trans.totalPayment);
        final int paymentDueAmount = trans.amountToInt(trans.totalDue);
        // Overpayment is detected separately for each sign of the due. For due -1000 and payment
        // -1200, the change is -200.
        if (paymentDueAmount > 0 && paymentTotalAmount > paymentDueAmount ||
        	paymentDueAmount < 0 && paymentTotalAmount < paymentDueAmount) {
        	int paymentTotalChange = paymentTotalAmount - paymentDueAmount;
        	trans.totalChange = trans.intToAmount(paymentTotalChange);
        	
        	// Only credit and debit turn the whole overpayment into the tip. The field is locked
        	// and the change-as-tip button is hidden so the tip cannot be edited.
        	if (!db.payment.name.equals("credit") && !db.payment.name.equals("debit")) {
        		amount.setText("0.00"); }
        	else {
        		// Credit and debit overpayment is taken as tip
                amount.setText(trans.intToAmount(paymentTotalChange));
                amount.setEnabled(false);
                change.setVisibility(View.GONE); }}
        else {
        	amount.setText("0.00");
        	trans.totalChange = "0.00";
            change.setVisibility(View.GONE); }
        
        final CurrencyTextWatcher textWatcher = new CurrencyTextWatcher();
        textWatcher.lastAmount = amount.getText().toString();
        amount.addTextChangedListener(textWatcher);
        
        change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The watcher state is reset together with the text so the filled-in change
            	// becomes its new starting amount.
            	textWatcher.lastAmount = trans.totalChange;
            	amount.setText(trans.totalChange);
            	textWatcher.first = true;
        	}});

        // Disable EditText auto-keyboard and auto-text selection
        amount.setTextIsSelectable(false);
        amount.setFocusable(false);

        // Input connection and keyboard to edit text
        InputConnection connection = amount.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = (KeyboardView) dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(connection);
        keyboard.setExtended(true);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss(); }});

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	String tip = ((EditText) dialog.findViewById(R.id.amount)).getText().toString();
            	dialog.dismiss();
            	postTipPayment(tip, ""); }});
        
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    public void postTipPayment(String tip, String reference) {
    	int rounding = 1;

        if (db.payment.name.equals("cash")) {
            String roundingOption = preferences.getString("CFG_TND_RND", "");
            if (!roundingOption.equals(""))
                try { rounding = Integer.parseInt(roundingOption); } catch (Exception e) {}
        }

        trans.totalPaymentTip = trans.validateAmount(tip);
        
    	int total = trans.amountToInt(trans.totalDue);
        int amount = trans.amountToInt(trans.totalPayment);
        int gratuity = trans.amountToInt(trans.totalPaymentTip);
        int change = 0;
        int payment = 0;
        
        // The tip may not exceed the tendered amount; the comparison flips for a negative due. The
        // tip prompt is opened again before the message, and nothing is posted.
        if (total > 0 && gratuity > amount ||
        	total < 0 && gratuity < amount) {
        	promptTip();
            message(pos.getString(R.string.tip_exceeds_payment));
        	return; }

        // Payment amount is due less tip
        // Change may be due if payment exceeds due without tip
        if (total > 0) {
            // The tip is taken out of the tendered amount first, and only the rest is compared
            // with the due. With due 1000, tendered 1500 and tip 200, the payment is 1300, so 300
            // becomes change and 1000 is stored.
            payment = amount - gratuity;
            if (payment > total) {            
                change = payment - total;
                payment = total;
                trans.totalPaymentAmount = trans.intToAmount(payment); }
            else {
                // For cash with rounding, a payment short of the due by no more than half a
                // rounding step counts as paying the full due. With rounding 5 and total 1002, a
                // payment of 1000 passes because 1000 + 5/2 = 1002 >= 1002, so 1002 is stored.
                if (db.payment.name.equals("cash") && rounding != 1 && payment + rounding/2 >= total) {
                    syslog("Cash rounding payment to " + total);
                    payment = total; }
                trans.totalPaymentAmount = trans.intToAmount(payment); }}
        else {
            payment = amount - gratuity;
            if (payment < total) {            
                change = total - payment;
                payment = total;
                trans.totalPaymentAmount = trans.intToAmount(payment); }
            else {
                // This mirrors the rounding tolerance for a negative due. With rounding 5, total
                // -1002 and payment -1000, the check -1000 - 2 <= -1002 holds, so -1002 is stored.
                if (db.payment.name.equals("cash") && rounding != 1 && payment - rounding/2 <= total) {
                    syslog("Cash rounding payment to " + total);
                    payment = total; }
                trans.totalPaymentAmount = trans.intToAmount(payment); }}

        // Ticket id 0 is a group payment
        if (db.ticket.id == 0) {
            if (total > 0 && change > 0) {
            	syslog("Change: " + trans.intToAmount(change));
            	confirmation(pos.getString(R.string.change_amount) + " " + trans.intToAmount(change)); }
            // A group payment (ticket id 0) is posted through groupPay with the amount and tip
            // worked out above, and no payment row is inserted here.
            groupPay.postGroupPayment(trans.totalPaymentAmount, trans.totalPaymentTip, reference, db.payment.name); }
        else {
            
            // insertPayment logs and stores these fields, so they must be set before it is called.
            db.payment.amount = trans.totalPaymentAmount;
            db.payment.tip = trans.totalPaymentTip;
            db.payment.reference = reference;
            insertPayment();

            // Change is reported only for a positive due. A negative due always leaves totalChange
            // at "0.00".
            if (total > 0 && change > 0) {
                if (db.payment.name.equals("cash") && rounding != 1) {
                    // Change is rounded only after the payment has been inserted, so this rounding
                    // never alters the stored amount.
                    int roundedTotal = trans.round(change, rounding);
                    syslog("Cash rounding change from " + change + " to " + roundedTotal);
                    change = roundedTotal; }
            	trans.totalChange = trans.intToAmount(change);
            	if (!preferences.getString("CFG_GUI_CHG", "").equals("F"))
            		confirmation(pos.getString(R.string.change_amount) + " " + trans.totalChange); }
            else {
                trans.totalChange = "0.00"; }

            showPaymentDetails(); }
    }

    /**
     * This is called after an external payment flow, when the in-memory ticket may no longer be
     * the one that was paid. The ticket and its payments are reloaded before the result is posted.
     */
    public void postPaymentFragment(int status, String operation, String amount, String tip, String reference, String tender) {
        // Reload the ticket saved before the external payment was started
        db.ticket.id = preferences.getInt("TICKET", -1);
        db.selectTicketWhereId();
        pos.syslog("Payment fragment retrieved ticket " + db.ticket.id);
        showPayments();
        postPayment(status, operation, amount, tip, reference, tender);
    }

    public void postPayment(int status, String operation, String amount, String tip, String reference, String tender) {
        // Any nonzero status shows the payment details and an alert, and posts nothing. Status -1
        // also updates the network status, and -3 opens the manual transaction prompt.
        if (status != 0) {
            showPaymentDetails();
            if (status == -1)
            	networkStatus(true);
            else
            	if (status == -3)
            		promptTransaction();
            
        	alert(operation); }
        else {
            // Override tip if tipping payments disabled
            if (preferences.getString("CFG_PAY_TIP", "").equals("F"))
                tip = trans.intToAmount(0);
        	
        	if (db.ticket.id == 0) {
        		// Group payment post
        		groupPay.postGroupPayment(amount, tip, reference, tender); }
        	else {
        		// On a negative due, amount beyond the due amount is moved to the tip
        		if (trans.totalDue != null) {
	        		// For a return with due -1000 and amount -1200, the amount becomes -1000 and
	        		// the tip becomes -200. A null totalDue skips this split entirely.
	        		int paymentAmount = trans.amountToInt(amount);
	        		int totalDue = trans.amountToInt(trans.totalDue);
	        		if (totalDue < 0 && paymentAmount < totalDue) {
	        			amount = trans.intToAmount(totalDue);
	        			tip = trans.intToAmount(paymentAmount - totalDue); }}
	            
	            db.payment.amount = amount;
	            db.payment.tip = tip;
	            db.payment.reference = reference;
	            db.payment.name = tender;
	            insertPayment();
	            
	            showPaymentDetails(); }}
    }
    
    private void insertPayment() {
        syslog("Payment amount: " + db.payment.amount);
        syslog("Payment tip: " + db.payment.tip);
        syslog("Payment reference: " + db.payment.reference);
        syslog("Payment name: " + db.payment.name);
        // A ticket whose status is not 0 gets neither a payment row nor a state change.
        if (db.ticket.status != 0) {
            pos.syslog("Payment not posted since ticket not open");
            return; }
        db.insertPayment();
        // Mark ticket state as paid
        db.ticket.state |= 2;
        db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
     }

    /**
     * Approved reveals the credit and debit buttons. Choosing one sets the tender name and reopens
     * the amount prompt for that tender.
     */
    public void promptTransaction() {
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_transaction);
        
        final Button credit = (Button) dialog.findViewById(R.id.credit);
        credit.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        		dialog.dismiss();
        		
        		db.payment.name = "credit";
        	    syslog("Payment type: " + db.payment.name);
        	    promptPayment();
           }
        });
        		
        final Button debit = (Button) dialog.findViewById(R.id.debit);
        debit.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        		dialog.dismiss();
        		
        		db.payment.name = "debit";
        	    syslog("Payment type: " + db.payment.name);
        	    promptPayment();
           }
        });
        
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   dialog.dismiss();
           }
        });
				
        Button approved = (Button) dialog.findViewById(R.id.approved);
        approved.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                credit.setVisibility(View.VISIBLE);
                debit.setVisibility(View.VISIBLE); }
        });
        
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /**
     * A status of 0 is treated as success and shows nothing.
     */
    public void printComplete(int status, String operation) {
        // Show alert for any error
        if (status != 0) {  
        	alert(operation); }
    }

}
