/*
 * Builds one of six plain-text reports and prints it as a background task, showing a blocking
 * progress dialog while it runs and turning the printer's status code into a log entry and, for
 * most failures, an alert. doInBackground picks a printer implementation from preferences and the
 * device model and sets the line width to match. generateReport then wraps the chosen report body
 * in a header and footer, using that printer's justification helpers. The sales reports walk
 * matching tickets through pos.db's select-first/select-next cursor, let pos.trans compute each
 * ticket's totals, and add them into this instance's integer counters, which reportTotals prints.
 * The width must be set before generation because every layout branch reads it, and the counters
 * are only ever added to, so one instance serves one run.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

/**
 * Follows the AsyncTask lifecycle: onPreExecute and onPostExecute run on the UI thread, and
 * doInBackground runs on a worker thread and returns the Integer status that onPostExecute
 * interprets.
 */
public class PrintReport extends AsyncTask<String, Void, Integer>
{
    /**
     * Built in the constructor so it already exists when onPreExecute shows it; onPostExecute
     * dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Shared activity that supplies string resources, preferences, the database cursor holder (db)
     * and the totals calculator (trans); the report methods write query parameters into db.ticket
     * and db.ticketline and read the loaded rows back from the same objects.
     */
    private MainActivity pos;
    /**
     * width is characters per printed line: 42 unless doInBackground picks a 26- or 32-column
     * built-in printer. Every layout branch tests for exactly 26 or 32 and treats any other value
     * like 42. report selects the title and body (1 to 6), and operator_id filters the operator
     * reports.
     */
    private int width, report, operator_id;
    /**
     * CR is appended between blocks to leave a blank line; operator_name is printed centred under
     * the title only when it is not null.
     */
    private String CR = "\n", operator_name;
    /**
     * Read only by the clock report (report 5) and must be assigned before the task runs that
     * report, because iterating a null list in a for-each loop throws NullPointerException.
     */
    List<HostClock.Clock> clockList;

    /**
     * Running totals in the integer units returned by pos.trans.amountToInt. Each matching ticket
     * adds to them, and reportTotals prints them. They start at zero and are never reset, which
     * matches the rule that an AsyncTask instance can be executed only once.
     */
    int count = 0;
    int subtotal = 0;
    int tax = 0;
    int tip = 0;
    int grand = 0;
    int cash = 0;
    int check = 0;
    int credit = 0;
    int debit = 0;
    int gift = 0;
    int loyalty = 0;
    int etransfer = 0;
    int room = 0;
    int gift_card = 0;
    int gift_card_load = 0;
    int account= 0;
    int account_payment = 0;
    int points = 0;

    /**
     * Only stores its arguments, defaults to the 42-column layout and builds the dialog themed
     * with the pos activity; nothing prints until the task is executed.
     */
    public PrintReport(MainActivity pos, int report, int operator_id, String operator_name)
    {
        this.pos = pos;
        this.width = 42;
        this.report = report;
        this.operator_id = operator_id;
        this.operator_name = operator_name;
        this.dialog = new ProgressDialog( pos, R.style.AlertDialogStyle );
    }

    /**
     * The dialog cannot be cancelled by the back button or by an outside tap, so it stays up until
     * onPostExecute dismisses it.
     */
    protected void onPreExecute()
    {
        this.dialog.setMessage( this.pos.getString(R.string.printer_progress) );
        this.dialog.setCancelable( false );
        this.dialog.setCanceledOnTouchOutside( false );
        this.dialog.show();
    }

    protected void onPostExecute( final Integer status )
    {
        // Any exception from dismiss is ignored, so the status handling below still runs even if
        // the dialog can no longer be dismissed.
        if ( this.dialog.isShowing() )
        {
            try
            {
                this.dialog.dismiss();
            }
            catch ( Exception e ) {}
        }
        // Status 0 means success; every other value is logged as an error and mapped to a user
        // message below.
        if ( status == 0 ) pos.syslog( "Print success" );
        else
        {
            pos.syslog("Print error");
            switch ( status )
            {
                // -100 is what doInBackground returns when no printer address is configured, so it
                // is logged without an alert.
                case -100:
                    break;
                case -20:
                    this.pos.alert( this.pos.getString(R.string.printer_error_paper) );
                    break;
                case -10:
                    this.pos.alert( this.pos.getString(R.string.printer_error_cover) );
                    break;
                case -2:
                    this.pos.alert( this.pos.getString(R.string.printer_error_send) );
                    break;
                // Besides the connection alert, this case also calls networkStatus(true) on the
                // activity.
                case -1:
                    pos.networkStatus(true);
                    this.pos.alert( this.pos.getString(R.string.printer_error_connect) );
                    break;
                // Any code not listed, including positive non-zero values, gets the generic
                // printer error.
                default:
                    this.pos.alert( this.pos.getString(R.string.printer_error) );
                    break;
            }
        }
    }

    protected Integer doInBackground( final String... strings )
    {
        // Starts at the connection-error code, but every path below either returns directly or
        // assigns a status before the final return.
        int status = -1;

        String iface = pos.preferences.getString("PRINTER_RCT", "0");
        // "0" means the built-in printer. The device checks run in order and the first match wins,
        // so a Belvino never reaches the Elo or PAX tests. If none match, execution falls through to
        // the configured network printer with the primary settings.
        if ( iface.equals("0") )
        {
            // The first matching built-in device wins. The Belvino uses the narrowest layout, and
            // width is set before generateReport because every column layout reads it.
            if ( Build.MODEL.contains("Belvino") )
            {
                this.width = 26;
                PrinterBelvino printer = new PrinterBelvino(this.pos);
                return printer.print( "", this.generateReport(printer), 0 );
            }
            // The first model test is a substring match and the second an exact match; both print
            // over Star raster USB at the default 42 columns.
            if ( Build.MODEL.contains("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15") )
            {
                PrinterStarRasterUSB printer = new PrinterStarRasterUSB(this.pos);
                return printer.print( "USB:", this.generateReport(printer), 0 );
            }
            // Any device with apiAdapter set that did not match the models above prints through
            // PrinterElo at 32 columns, so the A920 test below is reached only when apiAdapter is
            // null.
            if ( pos.apiAdapter != null )
            {
                this.width = 32;
                PrinterElo printer = new PrinterElo(this.pos);
                return printer.print("", this.generateReport(printer), 0);
            }
            // An A920 also gets the 32-column layout; if this test fails too, control falls
            // through to the network printer settings.
            if( Build.MODEL.equals("A920") )
            {
                this.width = 32;
                PrinterPAX printer = new PrinterPAX(pos);
                return printer.print("", this.generateReport(printer), 0);
            }
        }
        final String target;
        final String device;
        // Only "2" selects the alternate address and model; "0" with no built-in match, "1" and
        // any other value use the primary settings.
        if ( iface.equals("2") )
        {
            pos.syslog("Alternate receipt printer");
            target = pos.preferences.getString("CFG_PRT_RCT2", "");
            device = pos.preferences.getString("CFG_PRT_MDR2", "");
        }
        else
        {
            pos.syslog("Primary receipt printer");
            target = pos.preferences.getString("CFG_PRT_RCT", "");
            device = pos.preferences.getString("CFG_PRT_MDR", "");
        }
        // An empty address skips printing and yields -100, which onPostExecute handles without an
        // alert.
        if ( !target.equals("") )
        {
            // The model string picks a subclass that generateReport receives as a Printer, so that
            // subclass's justification helpers shape the text. An empty or unrecognised model
            // falls back to the base Printer.
            if ( device.equals("STAR_RASTER") )
            {
                PrinterStarRaster printer = new PrinterStarRaster(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
            else if ( device.equals("STAR") )
            {
                PrinterStar printer = new PrinterStar(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
            else if ( device.equals("BIXOLON") )
            {
                PrinterBixolon printer = new PrinterBixolon(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
            else if ( device.equals("EPSON") )
            {
                PrinterEpson printer = new PrinterEpson(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
            else if ( device.equals("VIRTUAL") )
            {
                PrinterVirtual printer = new PrinterVirtual(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
            else
            {
                Printer printer = new Printer(this.pos);
                status = printer.print(target, this.generateReport(printer), 0);
            }
        }
        else status = -100;
        return status;
    }

    /**
     * Assembles the header, the body and the footer. The header is the centred title, the optional
     * operator name, a blank line, then the date on the left and the time on the right. The footer
     * is a blank line and a centred upper-case end marker. report drives both switches, so a new
     * report number must be added to both.
     */
    private String generateReport(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();
        text.setLength( 0 );

        String title = null;
        switch ( this.report )
        {
            case 1:
                title = pos.getString(R.string.report_sales_summary);
                break;
            case 2:
                title = pos.getString(R.string.report_sales_detail);
                break;
            case 3:
                title = pos.getString(R.string.report_operator_sales_summary);
                break;
            case 4:
                title = pos.getString(R.string.report_operator_sales_detail);
                break;
            case 5:
                title = pos.getString(R.string.report_operator_clock);
                break;
            case 6:
                title = pos.getString(R.string.report_operator_order_printer);
                break;
        }
        text.append( printer.justifyCenter(title, this.width) );
        if ( operator_name != null )
            text.append( printer.justifyCenter(operator_name, this.width) );
        text.append( this.CR );

        final Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; the hour uses %2d, so 9:05:07 prints as "
        // 9:05:07", while minutes and seconds are zero-padded.
        text.append( printer.justifyLeftRight(String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH) ), String.format("%2d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND) ), this.width) );
        text.append( this.CR );

        String body = null;
        switch ( this.report )
        {
            case 1:
                body = this.reportSalesSummary(printer);
                break;
            case 2:
                body = this.reportSalesDetail(printer);
                break;
            case 3:
                body = this.reportOperatorSalesSummary(printer);
                break;
            case 4:
                body = this.reportOperatorSalesDetail(printer);
                break;
            case 5:
                body = this.reportOperatorClock(printer);
                break;
            case 6:
                body = this.reportOperatorOrderPrinter(printer);
                break;
        }
        text.append( body );
        text.append( this.CR );

        text.append( printer.justifyCenter(pos.getString(R.string.report_end).toUpperCase(), this.width) );
        return text.toString();
    }

    /**
     * Adds the tender totals currently held by pos.trans. The result is meaningful only after
     * calculateTotalExtended has run for the ticket just loaded, which every caller does first.
     */
    private void sumTenders()
    {
        this.cash += pos.trans.amountToInt(pos.trans.totalCash);
        this.check += pos.trans.amountToInt(pos.trans.totalCheck);
        this.credit += pos.trans.amountToInt(pos.trans.totalCredit);
        this.debit += pos.trans.amountToInt(pos.trans.totalDebit);
        this.gift += pos.trans.amountToInt(pos.trans.totalGift);
        this.loyalty += pos.trans.amountToInt(pos.trans.totalLoyalty);
        this.etransfer += pos.trans.amountToInt(pos.trans.totalETransfer);
        this.room += pos.trans.amountToInt(pos.trans.totalRoom);
        this.gift_card += pos.trans.amountToInt(pos.trans.totalGiftCard);
        this.gift_card_load += pos.trans.amountToInt(pos.trans.totalGiftCardLoad);
        this.account += pos.trans.amountToInt(pos.trans.totalAccount);
        this.account_payment += pos.trans.amountToInt(pos.trans.totalAccountPayment);
        this.points += pos.trans.amountToInt(pos.trans.totalPoints);
    }

    /**
     * Totals all tickets with status 1; the status field on pos.db.ticket serves as the query
     * parameter for selectTicketWhereStatus.
     */
    private String reportSalesSummary(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        ( pos.db.ticket ).status = 1;
        // A return of 0 means a ticket was loaded into pos.db.ticket. The first row is handled
        // before the loop because this select already loads it, and selectTicketNext loads each
        // further match. With no match, nothing is added and reportTotals prints a count of 0 and
        // zero amounts.
        if ( pos.db.selectTicketWhereStatus() == 0 )
        {
            // Must run before the totals are read, since pos.trans otherwise still holds the
            // previous ticket's figures.
            pos.trans.calculateTotalExtended();
            ++this.count;
            this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
            this.tax += pos.trans.amountToInt(pos.trans.totalTax);
            this.tip += pos.trans.amountToInt(pos.trans.totalTip);
            this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
            this.sumTenders();
            while ( pos.db.selectTicketNext() == 0 )
            {
                pos.trans.calculateTotalExtended();
                ++this.count;
                this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
                this.tax += pos.trans.amountToInt(pos.trans.totalTax);
                this.tip += pos.trans.amountToInt(pos.trans.totalTip);
                this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
                this.sumTenders();
            }
        }
        text.append( this.reportTotals(printer) );
        return text.toString();
    }

    /**
     * Lists every status-1 ticket with its id, date, time, amount, tax, tip and total, then prints
     * the same totals block as the summary; the counters are added to exactly as in
     * reportSalesSummary.
     */
    private String reportSalesDetail(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        // The 26-column layout spreads the header over four lines; "%-10s%8s%8s" fills 10+8+8 = 26
        // columns.
        if ( this.width == 26 )
        {
            text.append( printer.justifyLeft(pos.getString(R.string.receipt_trans), this.width) );
            text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time), this.width) );
            text.append( printer.justifyLeft(String.format("%-10s%8s%8s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip)), this.width) );
            text.append( printer.justifyLeft(pos.getString(R.string.receipt_payment_total), this.width) );
        }
        else if ( this.width == 32 )
        {
            // Two header lines fit 32 columns: 10+11+11 = 32 and 8+8+8+8 = 32.
            text.append( printer.justifyLeft(String.format("%-10s%11s%11s", pos.getString(R.string.receipt_trans), pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time)), this.width) );
            text.append( printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total)), this.width) );
        }
        else
        {
            // Two header lines fit 42 columns: 10+16+16 = 42 and 10+10+10+12 = 42. Format widths
            // are minimums, so a longer label is padded by nothing and not shortened here.
            text.append( printer.justifyLeft(String.format("%-10s%16s%16s", pos.getString(R.string.receipt_trans), pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time)), this.width) );
            text.append( printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total)), this.width) );
        }
        text.append( this.CR );

        String date, time;
        ( pos.db.ticket ).status = 1;
        if ( pos.db.selectTicketWhereStatus() == 0 )
        {
            pos.trans.calculateTotalExtended();
            ++this.count;
            this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
            this.tax += pos.trans.amountToInt(pos.trans.totalTax);
            this.tip += pos.trans.amountToInt(pos.trans.totalTip);
            this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
            this.sumTenders();
            // The stored date and time are compact digit strings: a date like "YYYYMMDD" becomes
            // "YYYY-MM-DD", and a time "143005" becomes "14:30:05". A date shorter than 6
            // characters or a time shorter than 4 throws StringIndexOutOfBoundsException.
            date = pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6);
            time = pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4);
            if ( this.width == 26 )
            {
                text.append(printer.justifyLeft(String.format("%s", pos.db.ticket.id), this.width));
                text.append(printer.justifyLeftRight(date, time, this.width));
                // Detail rows print the amount strings as pos.trans holds them, while the totals
                // block prints the integer sums converted back by intToAmount.
                text.append(printer.justifyLeft(String.format("%-10s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip), this.width));
                text.append(printer.justifyLeft(pos.trans.totalGrand, this.width));
            }
            else if ( this.width == 32 )
            {
                // %-10d requires ticket.id to be an integer type; the 26-column branch formats it
                // with %s on a line of its own.
                text.append(printer.justifyLeft(String.format("%-10d%11s%11s", pos.db.ticket.id, date, time), this.width));
                text.append(printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
            }
            else
            {
                text.append(printer.justifyLeft(String.format("%-10d%16s%16s", pos.db.ticket.id, date, time), this.width));
                text.append(printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
            }
            // The loop body repeats the first-row code, so a change to either copy must also be
            // made to the other.
            while ( pos.db.selectTicketNext() == 0 )
            {
                pos.trans.calculateTotalExtended();
                ++this.count;
                this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
                this.tax += pos.trans.amountToInt(pos.trans.totalTax);
                this.tip += pos.trans.amountToInt(pos.trans.totalTip);
                this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
                this.sumTenders();
                // Appending CR before each later ticket leaves a blank line between tickets but
                // none after the last; the CR after the loop supplies the gap before the totals.
                text.append( this.CR );
                date = pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6);
                time = pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4);
                if ( this.width == 26 )
                {
                    text.append(printer.justifyLeft(String.format("%s", pos.db.ticket.id), this.width));
                    text.append(printer.justifyLeftRight(date, time, this.width));
                    text.append(printer.justifyLeft(String.format("%-10s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip), this.width));
                    text.append(printer.justifyLeft(pos.trans.totalGrand, this.width));
                }
                else if ( this.width == 32 )
                {
                    text.append(printer.justifyLeft(String.format("%-10d%11s%11s", pos.db.ticket.id, date, time), this.width));
                    text.append(printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
                }
                else
                {
                    text.append(printer.justifyLeft(String.format("%-10d%16s%16s", pos.db.ticket.id, date, time), this.width));
                    text.append(printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
                }
            }
        }
        text.append( this.CR );
        text.append( this.reportTotals(printer) );

        return text.toString();
    }

    /**
     * Same totals as reportSalesSummary but limited to one operator; both status and operator_id
     * must be set on pos.db.ticket before the select because it filters on both.
     */
    private String reportOperatorSalesSummary(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        ( pos.db.ticket ).status = 1;
        ( pos.db.ticket ).operator_id = this.operator_id;
        if ( pos.db.selectTicketWhereOperatorIdAndStatus() == 0 )
        {
            pos.trans.calculateTotalExtended();
            ++this.count;
            this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
            this.tax += pos.trans.amountToInt(pos.trans.totalTax);
            this.tip += pos.trans.amountToInt(pos.trans.totalTip);
            this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
            this.sumTenders();
            while ( pos.db.selectTicketNext() == 0 )
            {
                pos.trans.calculateTotalExtended();
                ++this.count;
                this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
                this.tax += pos.trans.amountToInt(pos.trans.totalTax);
                this.tip += pos.trans.amountToInt(pos.trans.totalTip);
                this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
                this.sumTenders();
            }
        }
        text.append( this.reportTotals(printer) );
        return text.toString();
    }

    /**
     * Same layout and accumulation as reportSalesDetail, but only this operator's status-1 tickets
     * are listed and totalled.
     */
    private String reportOperatorSalesDetail(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        if ( this.width == 26 )
        {
            text.append( printer.justifyLeft(pos.getString(R.string.receipt_trans), this.width) );
            text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time), this.width) );
            text.append( printer.justifyLeft(String.format("%-10s%8s%8s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip)), this.width) );
            text.append( printer.justifyLeft(pos.getString(R.string.receipt_payment_total), this.width) );
        }
        else if ( this.width == 32 )
        {
            text.append( printer.justifyLeft(String.format("%-10s%11s%11s", pos.getString(R.string.receipt_trans), pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time)), this.width) );
            text.append( printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total)), this.width) );
        }
        else
        {
            text.append( printer.justifyLeft(String.format("%-10s%16s%16s", pos.getString(R.string.receipt_trans), pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_time)), this.width) );
            text.append( printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tax), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total)), this.width) );
        }
        text.append( this.CR );

        String date, time;
        ( pos.db.ticket ).status = 1;
        ( pos.db.ticket ).operator_id = this.operator_id;
        // Both filter fields are set just above; the first loaded ticket is handled here and the
        // rest in the loop below.
        if ( pos.db.selectTicketWhereOperatorIdAndStatus() == 0 )
        {
            pos.trans.calculateTotalExtended();
            ++this.count;
            this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
            this.tax += pos.trans.amountToInt(pos.trans.totalTax);
            this.tip += pos.trans.amountToInt(pos.trans.totalTip);
            this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
            this.sumTenders();
            date = pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6);
            time = pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4);
            if ( this.width == 26 )
            {
                text.append(printer.justifyLeft(String.format("%s", pos.db.ticket.id), this.width));
                text.append(printer.justifyLeftRight(date, time, this.width));
                text.append(printer.justifyLeft(String.format("%-10s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip), this.width));
                text.append(printer.justifyLeft(pos.trans.totalGrand, this.width));
            }
            else if ( this.width == 32 )
            {
                text.append(printer.justifyLeft(String.format("%-10d%11s%11s", pos.db.ticket.id, date, time), this.width));
                text.append(printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
            }
            else
            {
                text.append(printer.justifyLeft(String.format("%-10d%16s%16s", pos.db.ticket.id, date, time), this.width));
                text.append(printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
            }
            // The loop body mirrors the first-row handling above, including the CR separator
            // between tickets.
            while ( pos.db.selectTicketNext() == 0 )
            {
                pos.trans.calculateTotalExtended();
                ++this.count;
                this.subtotal += pos.trans.amountToInt(pos.trans.totalSubtotal);
                this.tax += pos.trans.amountToInt(pos.trans.totalTax);
                this.tip += pos.trans.amountToInt(pos.trans.totalTip);
                this.grand += pos.trans.amountToInt(pos.trans.totalGrand);
                this.sumTenders();
                text.append( this.CR );
                date = pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6);
                time = pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4);
                if ( this.width == 26 )
                {
                    text.append(printer.justifyLeft(String.format("%s", pos.db.ticket.id), this.width));
                    text.append(printer.justifyLeftRight(date, time, this.width));
                    text.append(printer.justifyLeft(String.format("%-10s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip), this.width));
                    text.append(printer.justifyLeft(pos.trans.totalGrand, this.width));
                }
                else if ( this.width == 32 )
                {
                    text.append(printer.justifyLeft(String.format("%-10d%11s%11s", pos.db.ticket.id, date, time), this.width));
                    text.append(printer.justifyLeft(String.format("%-8s%8s%8s%8s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
                }
                else
                {
                    text.append(printer.justifyLeft(String.format("%-10d%16s%16s", pos.db.ticket.id, date, time), this.width));
                    text.append(printer.justifyLeft(String.format("%-10s%10s%10s%12s", pos.trans.totalSubtotal, pos.trans.totalTax, pos.trans.totalTip, pos.trans.totalGrand), this.width));
                }
            }
        }
        text.append( this.CR );
        text.append( this.reportTotals(printer) );

        return text.toString();
    }

    /**
     * Always prints the ticket count and the amount, tax, tip and grand total lines. After a blank
     * line it prints each tender only when its sum is non-zero, so unused tenders are left out
     * while negative sums still appear.
     */
    private String reportTotals(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        // The count prints as a plain number; the amounts go through intToAmount, the reverse of
        // the amountToInt conversion used while summing.
        text.append( printer.justifyLeftRight(pos.getString(R.string.report_count), String.valueOf(this.count), this.width) );
        text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_payment_amount), pos.trans.intToAmount(this.subtotal), this.width) );
        text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_payment_tax), pos.trans.intToAmount(this.tax), this.width) );
        text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_payment_tip), pos.trans.intToAmount(this.tip), this.width) );
        text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_payment_total), pos.trans.intToAmount(this.grand), this.width) );
        text.append( this.CR );
        if ( this.cash != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_cash), pos.trans.intToAmount(this.cash), this.width) );
        if ( this.check != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_check), pos.trans.intToAmount(this.check), this.width) );
        if ( this.credit != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_credit), pos.trans.intToAmount(this.credit), this.width) );
        if ( this.debit != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_debit), pos.trans.intToAmount(this.debit), this.width) );
        if ( this.gift != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_gift), pos.trans.intToAmount(this.gift), this.width) );
        if ( this.loyalty != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_loyalty), pos.trans.intToAmount(this.loyalty), this.width) );
        if ( this.etransfer != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_etransfer), pos.trans.intToAmount(this.etransfer), this.width) );
        if ( this.room != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_room), pos.trans.intToAmount(this.room), this.width) );
        if ( this.gift_card != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_gift_card), pos.trans.intToAmount(this.gift_card), this.width) );
        if ( this.gift_card_load != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_gift_card_load), pos.trans.intToAmount(this.gift_card_load), this.width) );
        if ( this.account != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_account), pos.trans.intToAmount(this.account), this.width) );
        if ( this.account_payment != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_account_payment), pos.trans.intToAmount(this.account_payment), this.width) );
        if ( this.points != 0 ) text.append( printer.justifyLeftRight(pos.getString(R.string.tender_points), pos.trans.intToAmount(this.points), this.width) );

        return text.toString();
    }

    /**
     * Lists the entries of clockList in list order rather than querying the database, with the
     * clock-in and clock-out times shown in 12-hour form.
     */
    private String reportOperatorClock(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();

        if ( this.width == 26 )
        {
            // At 26 columns the date takes its own line and the times take 8+8+10 = 26. At 32
            // columns they take 10+10+12 = 32. Otherwise everything shares one line of 12+10+10+10
            // = 42.
            text.append( printer.justifyLeft(String.format("%-12s", pos.getString(R.string.receipt_date)), this.width) );
            text.append( printer.justifyLeft(String.format("%-8s%8s%10s", pos.getString(R.string.receipt_clock_in), pos.getString(R.string.receipt_clock_out), pos.getString(R.string.receipt_hours)), this.width) );
        }
        else if ( this.width == 32 )
        {
            text.append( printer.justifyLeft(String.format("%-12s", pos.getString(R.string.receipt_date)), this.width) );
            text.append( printer.justifyLeft(String.format("%-10s%10s%12s", pos.getString(R.string.receipt_clock_in), pos.getString(R.string.receipt_clock_out), pos.getString(R.string.receipt_hours)), this.width) );
        }
        else
        {
            text.append( printer.justifyLeft(String.format("%-12s%10s%10s%10s", pos.getString(R.string.receipt_date), pos.getString(R.string.receipt_clock_in), pos.getString(R.string.receipt_clock_out), pos.getString(R.string.receipt_hours)), this.width) );
        }
        text.append( this.CR );

        // clock_in and clock_out must be "H:M" strings for formatTime, while date and hours are
        // printed as stored.
        for ( HostClock.Clock clock : this.clockList )
        {
            if ( this.width == 26 )
            {
                text.append(printer.justifyLeft(String.format("%-12s", clock.date), this.width));
                text.append(printer.justifyLeft(String.format("%-8s%8s%10s", formatTime(clock.clock_in), formatTime(clock.clock_out), clock.hours), this.width));
            }
            else if ( this.width == 32 )
            {
                text.append(printer.justifyLeft(String.format("%-12s", clock.date), this.width));
                text.append(printer.justifyLeft(String.format("%-10s%10s%12s", formatTime(clock.clock_in), formatTime(clock.clock_out), clock.hours), this.width));
            }
            else
            {
                text.append(printer.justifyLeft(String.format("%-12s%10s%10s%10s", clock.date, formatTime(clock.clock_in), formatTime(clock.clock_out), clock.hours), this.width));
            }
            // A CR follows every entry, including the last one.
            text.append(this.CR);
        }
        return text.toString();
    }

    /**
     * For one operator's status-1 tickets, sums each ticket line's amount under the order printer
     * it was routed to. It then prints each bucket's share of the whole as a percentage and an
     * amount, followed by the grand total.
     */
    private String reportOperatorOrderPrinter(final Printer printer)
    {
        final StringBuilder text = new StringBuilder();
        // Every line amount is added to total and to exactly one bucket, so printer0 to printer3
        // always add up to total.
        int total = 0;
        int printer1 = 0;
        int printer2 = 0;
        int printer3 = 0;
        int printer0 = 0;
        int amountline;
        int percent;

        // Sum each ticket line's amount under the order printer it was sent to
        ( pos.db.ticket ).status = 1;
        ( pos.db.ticket ).operator_id = this.operator_id;
        // Nested cursors: for each loaded ticket, ticketline.ticket_id is set to that ticket's id
        // before its lines are selected, and the next ticket is fetched only after all of the
        // current ticket's lines are summed.
        if ( pos.db.selectTicketWhereOperatorIdAndStatus() == 0 )
        {
            (pos.db.ticketline).ticket_id = pos.db.ticket.id;
            if ( pos.db.selectTicketlineWhereTicketId() == 0 )
            {
                // A line's amount is its price in integer units times its unit count; for example,
                // a price of 250 units with 3 units adds 750 to total and to one bucket.
                amountline = pos.trans.amountToInt(pos.db.ticketline.price) * (pos.db.ticketline).units;
                total += amountline;
                // Returns of 1, 2 or 3 pick those buckets, and any other value falls into
                // printer0.
                switch ( pos.db.selectTicketlinePrinterWhereTicketlineId() )
                {
                    case 1:
                        printer1 += amountline;
                        break;
                    case 2:
                        printer2 += amountline;
                        break;
                    case 3:
                        printer3 += amountline;
                        break;
                    default:
                        printer0 += amountline;
                }
                while ( pos.db.selectTicketlineNext() == 0 )
                {
                    amountline = pos.trans.amountToInt(pos.db.ticketline.price) * (pos.db.ticketline).units;
                    total += amountline;
                    switch ( pos.db.selectTicketlinePrinterWhereTicketlineId() )
                    {
                        case 1:
                            printer1 += amountline;
                            break;
                        case 2:
                            printer2 += amountline;
                            break;
                        case 3:
                            printer3 += amountline;
                            break;
                        default:
                            printer0 += amountline;
                    }
                }
            }

            // Each further ticket goes through the same line-summing steps as the first one above.
            while ( pos.db.selectTicketNext() == 0 )
            {
                (pos.db.ticketline).ticket_id = pos.db.ticket.id;
                if ( pos.db.selectTicketlineWhereTicketId() == 0 )
                {
                    amountline = pos.trans.amountToInt(pos.db.ticketline.price) * (pos.db.ticketline).units;
                    total += amountline;
                    switch ( pos.db.selectTicketlinePrinterWhereTicketlineId() )
                    {
                        case 1:
                            printer1 += amountline;
                            break;
                        case 2:
                            printer2 += amountline;
                            break;
                        case 3:
                            printer3 += amountline;
                            break;
                        default:
                            printer0 += amountline;
                    }
                    while ( pos.db.selectTicketlineNext() == 0 )
                    {
                        amountline = pos.trans.amountToInt(pos.db.ticketline.price) * (pos.db.ticketline).units;
                        total += amountline;
                        switch ( pos.db.selectTicketlinePrinterWhereTicketlineId() )
                        {
                            case 1:
                                printer1 += amountline;
                                break;
                            case 2:
                                printer2 += amountline;
                                break;
                            case 3:
                                printer3 += amountline;
                                break;
                            default:
                                printer0 += amountline;
                        }
                    }
                }
            }
        }

        // Integer division truncates: printer1 = 333 of total = 1000 gives 33, so the four
        // percentages can sum to less than 100. A zero total prints 0% instead of dividing by
        // zero, which would throw ArithmeticException.
        if ( total != 0 ) percent = ( printer1 * 100 ) / total; else percent = 0;
        // %% prints one literal percent sign. The columns fill 11+5+1+9 = 26, 16+5+1+10 = 32 or
        // 20+10+1+11 = 42 characters.
        if ( this.width == 26 )
            text.append(printer.justifyLeft(String.format("%-11s%5d%%%9s", pos.getString(R.string.report_order_printer_1), percent, pos.trans.intToAmount(printer1)), this.width));
        else if ( this.width == 32 )
            text.append(printer.justifyLeft(String.format("%-16s%5d%%%10s", pos.getString(R.string.report_order_printer_1), percent, pos.trans.intToAmount(printer1)), this.width));
        else
            text.append(printer.justifyLeft(String.format("%-20s%10d%%%11s", pos.getString(R.string.report_order_printer_1), percent, pos.trans.intToAmount(printer1)), this.width));

        // Same calculation and layout for the second order printer.
        if ( total != 0 ) percent = ( printer2 * 100 ) / total; else percent = 0;
        if ( this.width == 26 )
            text.append(printer.justifyLeft(String.format("%-11s%5d%%%9s", pos.getString(R.string.report_order_printer_2), percent, pos.trans.intToAmount(printer2)), this.width));
        else if ( this.width == 32 )
            text.append(printer.justifyLeft(String.format("%-16s%5d%%%10s", pos.getString(R.string.report_order_printer_2), percent, pos.trans.intToAmount(printer2)), this.width));
        else
            text.append(printer.justifyLeft(String.format("%-20s%10d%%%11s", pos.getString(R.string.report_order_printer_2), percent, pos.trans.intToAmount(printer2)), this.width));

        // Same calculation and layout for the third order printer.
        if ( total != 0 ) percent = ( printer3 * 100 ) / total; else percent = 0;
        if ( this.width == 26 )
            text.append(printer.justifyLeft(String.format("%-11s%5d%%%9s", pos.getString(R.string.report_order_printer_3), percent, pos.trans.intToAmount(printer3)), this.width));
        else if ( this.width == 32 )
            text.append(printer.justifyLeft(String.format("%-16s%5d%%%10s", pos.getString(R.string.report_order_printer_3), percent, pos.trans.intToAmount(printer3)), this.width));
        else
            text.append(printer.justifyLeft(String.format("%-20s%10d%%%11s", pos.getString(R.string.report_order_printer_3), percent, pos.trans.intToAmount(printer3)), this.width));

        // printer0 collects lines not routed to printers 1 to 3, and it is printed last.
        if ( total != 0 ) percent = ( printer0 * 100 ) / total; else percent = 0;
        if ( this.width == 26 )
            text.append(printer.justifyLeft(String.format("%-11s%5d%%%9s", pos.getString(R.string.report_order_printer_0), percent, pos.trans.intToAmount(printer0)), this.width));
        else if ( this.width == 32 )
            text.append(printer.justifyLeft(String.format("%-16s%5d%%%10s", pos.getString(R.string.report_order_printer_0), percent, pos.trans.intToAmount(printer0)), this.width));
        else
            text.append(printer.justifyLeft(String.format("%-20s%10d%%%11s", pos.getString(R.string.report_order_printer_0), percent, pos.trans.intToAmount(printer0)), this.width));

        // The grand total is the sum of all four buckets, converted back to an amount string.
        text.append( printer.justifyLeftRight(pos.getString(R.string.receipt_payment_total), pos.trans.intToAmount(total), this.width) );

        return text.toString();
    }

    // Converts "HH:MM" into 12-hour form with AM/PM
    private String formatTime(String time)
    {
        // Splits on ":" and parses the first two fields, so extra fields such as seconds are
        // ignored. A value with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric
        // field throws NumberFormatException.
        int hh = Integer.parseInt(time.split(":")[0]);
        int mm = Integer.parseInt(time.split(":")[1]);
        // Hour 0 is shown as 12 AM: "00:15" becomes "12:15 AM".
        if ( hh == 0 ) return String.format("12:%02d AM", mm);
        // Must come before the >= 12 test, otherwise "12:40" would print as "0:40 PM".
        if ( hh == 12 ) return String.format("12:%02d PM", mm);
        // "17:05" becomes "5:05 PM"; the hour is not padded, while minutes always take two digits.
        if ( hh >= 12 ) return String.format("%d:%02d PM", hh - 12, mm);
        // "09:30" becomes "9:30 AM".
        return String.format("%d:%02d AM", hh, mm);
    }
}
