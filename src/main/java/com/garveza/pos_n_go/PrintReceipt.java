/*
 * Prints a sales receipt off the UI thread. onPreExecute shows a progress dialog that cannot be
 * dismissed by the user. doInBackground picks a printer and either opens its cash drawer or
 * renders and sends the receipt. onPostExecute turns the integer result into a log entry and an
 * alert, then calls pos.printReceiptDone. Printers built into the device are checked first, by
 * Build.MODEL and pos.apiAdapter, before the PRINTER_RCT preference and the external address and
 * model settings. generateReceipt walks the current ticket's lines, modifiers, taxes and payments
 * through pos.db cursors and lays them out for the shared width field, so any change to width must
 * happen before it runs.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

//*****************************************************************************
// PrintReceipt Class
//*****************************************************************************
public class PrintReceipt extends AsyncTask<String, Void, Integer> {
    /**
     * Activity that supplies strings, preferences, the pos.db record cursors, the pos.trans money
     * helpers and the callbacks that report the outcome.
     */
    private MainActivity pos;
    private ProgressDialog dialog;
    /**
     * drawer chooses the action: 2 only opens a cash drawer and prints nothing, and 1 is passed
     * with the print request and also triggers a separate built-in drawer call when an external
     * printer is chosen. screen is handed back untouched to printReceiptDone. width is the column
     * count every layout call uses.
     */
    private int drawer, screen, width;
    /**
     * Separator appended between receipt sections; a plain newline rather than the platform line
     * separator.
     */
    private String CR = "\n";

    public PrintReceipt(MainActivity pos, int drawer, int screen) {
        this.pos = pos;
        // 42 columns is the default layout; doInBackground narrows it for some built-in printers
        // before rendering.
        width = 42;
        this.drawer = drawer;
        this.screen = screen;
        // The dialog is only created here; onPreExecute shows it.
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.printer_progress));
        // Neither the back key nor a touch outside can close the dialog, so it stays up until
        // onPostExecute dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            // Any exception from dismiss is swallowed so that the result handling and
            // printReceiptDone below still run.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        // Zero is success. Every other code is logged as an error and then mapped to an alert,
        // with -1 also calling pos.networkStatus(true) and -100 raising no alert at all.
        if (result == 0) {
            pos.syslog("Print success");
        } else {
            pos.syslog("Print error");
            switch (result) {
                case -1:
                    pos.networkStatus(true);
                    pos.alert(pos.getString(R.string.printer_error_connect));
                    break;
                case -100:
                    // No receipt printer configured
                    break;
                case -2:
                    pos.alert(pos.getString(R.string.printer_error_send));
                    break;
                case -20:
                    pos.alert(pos.getString(R.string.printer_error_paper));
                    break;
                case -10:
                    pos.alert(pos.getString(R.string.printer_error_cover));
                    break;
                default:
                    pos.alert(pos.getString(R.string.printer_error));
                    break;
            }
        }
        // Called after every outcome, including -100, so the caller always gets its screen value
        // back.
        pos.printReceiptDone(screen);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Receipt printer selection: "0" (also the default when unset) means the device's built-in
        // printer, "2" means the alternate external printer, and any other value means the primary
        // external printer.
        String rctPrinter = pos.preferences.getString("PRINTER_RCT", "0");

        int result;
        String model;
        String address;

        // Built-in Belvino printer
        if (Build.MODEL.contains("Belvino")) {
            // Each built-in branch takes the same three steps. Drawer 2 returns the drawer call's
            // code without printing. With "0" selected, the receipt is printed there and that
            // result ends the method. Otherwise drawer 1 opens the built-in drawer and control
            // falls through to the external printer.
            if (drawer == 2) {
                return new PrinterBelvino(pos).drawer("");
            }
            if (rctPrinter.equals("0")) {
                // width is a field, so the width set here is used by generateReceipt: 26 for
                // Belvino, 32 for the Elo API and PAX. Every other path keeps 42.
                width = 26;
                PrinterBelvino printerBelvino = new PrinterBelvino(pos);
                // The built-in print result becomes the task result directly, so the
                // external-printer code below is skipped.
                return printerBelvino.print("", generateReceipt(printerBelvino, false), drawer);
            }
            if (drawer == 1) {
                new PrinterBelvino(pos).drawer("");
            }
        }

        // Built-in Elo PayPoint printer
        if (Build.MODEL.contains("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
            // These two model strings select the USB raster driver at the "USB:" address and keep
            // 42 columns. This branch and the apiAdapter branch exclude each other through the
            // else-if, but the model checks before and after still run when nothing has returned.
            if (drawer == 2) {
                return new PrinterStarRasterUSB(pos).drawer("USB:");
            }
            if (rctPrinter.equals("0")) {
                PrinterStarRasterUSB printerStarRasterUSB = new PrinterStarRasterUSB(pos);
                return printerStarRasterUSB.print("USB:", generateReceipt(printerStarRasterUSB, false), drawer);
            }
            if (drawer == 1) {
                new PrinterStarRasterUSB(pos).drawer("USB:");
            }
        } else if (pos.apiAdapter != null) {
            // Built-in Elo API printer
            if (drawer == 2) {
                // A non-null pos.apiAdapter selects this built-in printer only when the model is
                // not one of the two above.
                return new PrinterElo(pos).drawer("");
            }
            if (rctPrinter.equals("0")) {
                width = 32;
                PrinterElo printerElo = new PrinterElo(pos);
                return printerElo.print("", generateReceipt(printerElo, false), drawer);
            }
            if (drawer == 1) {
                new PrinterElo(pos).drawer("");
            }
        }

        // Built-in PAX A920 printer
        if (Build.MODEL.equals("A920")) {
            // The A920 check is reached only when no earlier built-in branch returned.
            if (drawer == 2) {
                return new PrinterPAX(pos).drawer("");
            }
            if (rctPrinter.equals("0")) {
                width = 32;
                PrinterPAX printerPAX = new PrinterPAX(pos);
                return printerPAX.print("", generateReceipt(printerPAX, false), drawer);
            }
            if (drawer == 1) {
                new PrinterPAX(pos).drawer("");
            }
        }

        // From here on only external printers are used. Address and model preferences come in
        // pairs: CFG_PRT_RCT2 with CFG_PRT_MDR2 for the alternate, and CFG_PRT_RCT with
        // CFG_PRT_MDR for the primary, both defaulting to empty.
        if (rctPrinter.equals("2")) {
            pos.syslog("Alternate receipt printer");
            address = pos.preferences.getString("CFG_PRT_RCT2", "");
            model = pos.preferences.getString("CFG_PRT_MDR2", "");
        } else {
            pos.syslog("Primary receipt printer");
            address = pos.preferences.getString("CFG_PRT_RCT", "");
            model = pos.preferences.getString("CFG_PRT_MDR", "");
        }

        // For a drawer-only request to an external printer, the drawer call's return value is
        // ignored and the task reports 0, even with no address configured. A VIRTUAL model skips
        // the drawer call entirely.
        if (drawer == 2) {
            if (!address.equals("")) {
                if (model.equals("STAR_RASTER")) {
                    new PrinterStarRaster(pos).drawer(address);
                } else if (model.equals("STAR")) {
                    new PrinterStar(pos).drawer(address);
                } else if (model.equals("BIXOLON")) {
                    new PrinterBixolon(pos).drawer(address);
                } else if (model.equals("EPSON")) {
                    new PrinterEpson(pos).drawer(address);
                } else {
                    if (model.equals("VIRTUAL")) {
                        return 0;
                    }
                    // Any unrecognised model, including an empty one, falls back to the generic
                    // Printer driver.
                    new Printer(pos).drawer(address);
                }
            }
            return 0;
        }

        // The second argument to generateReceipt is the locking flag. It is true for STAR,
        // BIXOLON, EPSON and the generic driver, and false for STAR_RASTER, VIRTUAL and every
        // built-in path above.
        if (!address.equals("")) {
            if (model.equals("STAR_RASTER")) {
                PrinterStarRaster printerStarRaster = new PrinterStarRaster(pos);
                result = printerStarRaster.print(address, generateReceipt(printerStarRaster, false), drawer);
            } else if (model.equals("STAR")) {
                PrinterStar printerStar = new PrinterStar(pos);
                result = printerStar.print(address, generateReceipt(printerStar, true), drawer);
            } else if (model.equals("BIXOLON")) {
                PrinterBixolon printerBixolon = new PrinterBixolon(pos);
                result = printerBixolon.print(address, generateReceipt(printerBixolon, true), drawer);
            } else if (model.equals("EPSON")) {
                PrinterEpson printerEpson = new PrinterEpson(pos);
                // EPSON and VIRTUAL are always given a drawer value of 0, so they never receive a
                // drawer 1 request.
                result = printerEpson.print(address, generateReceipt(printerEpson, true), 0);
            } else {
                if (model.equals("VIRTUAL")) {
                    PrinterVirtual printerVirtual = new PrinterVirtual(pos);
                    result = printerVirtual.print(address, generateReceipt(printerVirtual, false), 0);
                } else {
                    Printer printer = new Printer(pos);
                    result = printer.print(address, generateReceipt(printer, true), drawer);
                }
            }
        } else {
            // No receipt printer configured
            result = -100;
        }

        return result;
    }

    /**
     * Renders the whole receipt as one string using the given driver's layout helpers. It reads
     * pos.db.ticket and pos.db.operator as they stand, so those records must already be loaded
     * when the task runs. With locking true, seat headings are wrapped in printer.bold, and the
     * transaction and total rows are bolded and laid out at width / 2.
     */
    private String generateReceipt(Printer printer, boolean locking) {
        int priorSeat = 1, lineAmount, seat;
        int subtotal = 0, total, amount, tip;
        boolean isRoomCharge = false;
        boolean printCode, printNote, printMod, printTip;
        String line, amountText;

        // A seat heading prints whenever a line's seat differs from priorSeat. Starting at 1 hides
        // the heading while the first lines are on seat 1. When CFG_GUI_SEA is "T" it starts at 0,
        // so a first line on seat 1 gets a heading too.
        if (pos.preferences.getString("CFG_GUI_SEA", "").equals("T")) priorSeat = 0;

        StringBuilder receipt = new StringBuilder();

        receipt.setLength(0);

        // Four header lines come from preferences, upper-cased and centred; an unset header still
        // goes through justifyCenter as an empty string.
        receipt.append(printer.justifyCenter(pos.preferences.getString("HEADER1", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("HEADER2", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("HEADER3", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("HEADER4", "").toUpperCase(), width));
        receipt.append(CR);
        // Date and time are split by position. The date's characters 0-3, 4-5 and the rest are
        // joined by dashes, and the time's 0-1, 2-3 and the rest by colons. A date shorter than
        // six characters or a time shorter than four makes substring throw.
        receipt.append(printer.justifyLeftRight(pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6), pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4), width));
        receipt.append(CR);

        line = String.valueOf(pos.db.ticket.id);
        if (locking) {
            // At 42 columns the bold transaction row spreads its label and id over 21 columns.
            receipt.append(printer.bold(printer.justifyLeftRight(pos.getString(R.string.receipt_transaction), line, width / 2)));
        } else {
            receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_transaction), line, width));
        }

        line = pos.preferences.getString("TERMINAL", "");
        receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_terminal), line, width));

        line = String.valueOf(pos.db.operator.name);
        receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_operator), line, width));

        // Only the first line of a multi-line customer name is shown, and an empty name prints no
        // row. Billing and shipping text is appended as stored, without justification.
        line = String.valueOf(pos.db.ticket.customer_name.split("\n")[0]);
        if (line.length() > 0) {
            receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_customer), line, width));
        }
        if (pos.db.ticket.customer_bill.length() > 0) {
            receipt.append(CR);
            receipt.append(pos.db.ticket.customer_bill);
        }
        if (pos.db.ticket.customer_ship.length() > 0) {
            receipt.append(CR);
            receipt.append(pos.db.ticket.customer_ship);
        }
        receipt.append(CR);

        // Item codes print unless CFG_PRT_ITM is "F". Notes and modifiers print only when their
        // setting is exactly "T". So with these preferences unset, codes are on but notes and
        // modifiers are off.
        printCode = !pos.preferences.getString("CFG_PRT_ITM", "").equals("F");
        printNote = pos.preferences.getString("CFG_PRT_NOT", "").equals("T");
        printMod = pos.preferences.getString("CFG_PRT_MOD", "").equals("T");

        // Column widths add up to the receipt width: 15+12+15=42, 8+8+10=26 and 10+10+12=32.
        // String.format pads but never truncates, so a longer translated heading pushes the row
        // past that width.
        line = String.format("%-15s%12s%15s", pos.getString(R.string.receipt_ticketline_qty), pos.getString(R.string.receipt_ticketline_price), pos.getString(R.string.receipt_ticketline_amount));
        if (width == 26) {
            line = String.format("%-8s%8s%10s", pos.getString(R.string.receipt_ticketline_qty), pos.getString(R.string.receipt_ticketline_price), pos.getString(R.string.receipt_ticketline_amount));
        } else if (width == 32) {
            line = String.format("%-10s%10s%12s", pos.getString(R.string.receipt_ticketline_qty), pos.getString(R.string.receipt_ticketline_price), pos.getString(R.string.receipt_ticketline_amount));
        }
        receipt.append(printer.justifyLeft(line, width));
        receipt.append(printer.line(width));

        // The key field is set on the record before the select that uses it. Each select or next
        // call returning 0 means the record holds another row. The first row is rendered here and
        // the rest in the loop below with the same steps, so a change to one copy must be made in
        // both.
        pos.db.ticketline.ticket_id = pos.db.ticket.id;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            seat = pos.db.ticketline.seat;
            if (seat != priorSeat) {
                priorSeat = seat;
                line = String.format("%s %d", pos.getString(R.string.receipt_seat), priorSeat);
                receipt.append(CR);
                if (locking) {
                    receipt.append(printer.bold(printer.justifyLeft(line, width)));
                } else {
                    receipt.append(printer.justifyLeft(line, width));
                }
            }

            // Line amount = price * units
            lineAmount = pos.trans.amountToInt(pos.db.ticketline.price) * pos.db.ticketline.units;
            // If amountToInt turns the price into 250 and units is 3, lineAmount is 750.
            // intToAmount formats it back for the amount column, and the integer is added to
            // subtotal.
            amountText = pos.trans.intToAmount(lineAmount);
            subtotal = subtotal + lineAmount;
            if (printCode) {
                receipt.append(printer.justifyLeft(pos.db.ticketline.code, width));
            }
            // The name is cut to the full width before justification so that it fits on one row.
            receipt.append(printer.justifyLeft(Printer.truncate(pos.db.ticketline.name, width), width));

            // itemAttribute comes from the driver; an empty result adds no row.
            line = printer.itemAttribute(width);
            if (line.length() > 0) {
                receipt.append(printer.justifyLeft(line, width));
            }

            // Item rows use 12+15+15=42, 6+10+10=26 or 8+12+12=32 columns for units, the stored
            // unit price and the computed amount.
            line = String.format("%-12d%15s%15s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
            if (width == 26) {
                line = String.format("%-6d%10s%10s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
            } else if (width == 32) {
                line = String.format("%-8d%12s%12s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
            }
            receipt.append(printer.justifyLeft(line, width));

            if (printNote) {
                if ((pos.db.ticketline.note != null) && (!pos.db.ticketline.note.equals(""))) {
                    // Notes and modifiers are indented by six spaces (a %-6s of an empty string)
                    // and truncated to width - 6, for example 36 characters at width 42, so the
                    // row still fits.
                    line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketline.note, width - 6));
                    receipt.append(printer.justifyLeft(line, width));
                }
            }
            if (printMod) {
                // Modifiers for the current line are read through their own record, keyed by
                // ticketline.id, and each mod_name gets its own indented row.
                pos.db.ticketlineMod.ticketline_id = pos.db.ticketline.id;
                if (pos.db.selectTicketlineModWhereTicketlineId() == 0) {
                    line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));
                    receipt.append(printer.justifyLeft(line, width));
                    while (pos.db.selectTicketlineModNext() == 0) {
                        line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));
                        receipt.append(printer.justifyLeft(line, width));
                    }
                }
            }

            // Each further ticket line repeats the first row's steps, including the seat heading
            // check and the running subtotal.
            while (pos.db.selectTicketlineNext() == 0) {
                seat = pos.db.ticketline.seat;
                if (seat != priorSeat) {
                    priorSeat = seat;
                    line = String.format("%s %d", pos.getString(R.string.receipt_seat), priorSeat);
                    receipt.append(CR);
                    if (locking) {
                        receipt.append(printer.bold(printer.justifyLeft(line, width)));
                    } else {
                        receipt.append(printer.justifyLeft(line, width));
                    }
                }

                lineAmount = pos.trans.amountToInt(pos.db.ticketline.price) * pos.db.ticketline.units;
                amountText = pos.trans.intToAmount(lineAmount);
                subtotal = subtotal + lineAmount;
                if (printCode) {
                    receipt.append(printer.justifyLeft(pos.db.ticketline.code, width));
                }
                receipt.append(printer.justifyLeft(Printer.truncate(pos.db.ticketline.name, width), width));
                line = printer.itemAttribute(width);
                if (line.length() > 0) {
                    receipt.append(printer.justifyLeft(line, width));
                }

                line = String.format("%-12d%15s%15s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
                if (width == 26) {
                    line = String.format("%-6d%10s%10s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
                } else if (width == 32) {
                    line = String.format("%-8d%12s%12s", pos.db.ticketline.units, pos.db.ticketline.price, amountText);
                }
                receipt.append(printer.justifyLeft(line, width));
                if (printNote) {
                    if ((pos.db.ticketline.note != null) && (pos.db.ticketline.note.length() > 0)) {
                        line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketline.note, width - 6));
                        receipt.append(printer.justifyLeft(line, width));
                    }
                }
                if (printMod) {
                    pos.db.ticketlineMod.ticketline_id = pos.db.ticketline.id;
                    if (pos.db.selectTicketlineModWhereTicketlineId() == 0) {
                        line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));
                        receipt.append(printer.justifyLeft(line, width));
                        while (pos.db.selectTicketlineModNext() == 0) {
                            line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));
                            receipt.append(printer.justifyLeft(line, width));
                        }
                    }
                }
            }
        }

        receipt.append(printer.line(width));
        receipt.append(CR);

        total = subtotal;
        // The subtotal row appears only when tax is not included.
        if (!pos.trans.taxIncluded) {
            receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_subtotal), pos.trans.intToAmount(subtotal), width));
            receipt.append(CR);
        }

        // Every tax line's amount is added to total, but a line whose text is exactly "0.00" is
        // not printed. For example, a subtotal of 1000 with tax lines converting to 80 and 0 gives
        // 1080 and one printed tax row.
        pos.db.taxline.ticket_id = pos.db.ticket.id;
        if (pos.db.selectTaxlineWhereTicketId() == 0) {
            total = total + pos.trans.amountToInt(pos.db.taxline.amount);
            if (!pos.db.taxline.amount.equals("0.00")) {
                receipt.append(printer.justifyLeftRight(pos.db.taxline.name, pos.db.taxline.amount, width));
            }
            while (pos.db.selectTaxlineNext() == 0) {
                total = total + pos.trans.amountToInt(pos.db.taxline.amount);
                if (!pos.db.taxline.amount.equals("0.00")) {
                    receipt.append(printer.justifyLeftRight(pos.db.taxline.name, pos.db.taxline.amount, width));
                }
            }
        }
        receipt.append(CR);
        // With tax included, the tax lines are still listed, but total is reset to subtotal, so
        // the printed total leaves them out.
        if (pos.trans.taxIncluded) total = subtotal;
        if (locking) {
            // Like the transaction row, the bold total is justified at half width, 21 columns when
            // width is 42.
            receipt.append(printer.bold(printer.justifyLeftRight(pos.getString(R.string.receipt_total), pos.trans.intToAmount(total), width / 2)));
        } else {
            receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_total), pos.trans.intToAmount(total), width));
        }
        receipt.append(CR);

        // Tip columns print unless CFG_PRT_TIP is "F".
        printTip = !pos.preferences.getString("CFG_PRT_TIP", "").equals("F");

        pos.db.payment.ticket_id = pos.db.ticket.id;
        // The payment heading prints only when the ticket has at least one payment. Layouts are
        // 10+8+8 or 16+10 at 26 columns, 12+10+10 or 20+12 at 32, and 12+10+10+10 or 32+10 at 42.
        // Only the 42-column tip layout also shows the amount before the tip.
        if (pos.db.selectPaymentWhereTicketId() == 0) {
            if (width == 26) {
                if (printTip) {
                    line = String.format("%-10s%8s%8s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total));
                } else {
                    line = String.format("%-16s%10s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_total));
                }
            } else if (width == 32) {
                if (printTip) {
                    line = String.format("%-12s%10s%10s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total));
                } else {
                    line = String.format("%-20s%12s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_total));
                }
            } else {
                if (printTip) {
                    line = String.format("%-12s%10s%10s%10s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_amount), pos.getString(R.string.receipt_payment_tip), pos.getString(R.string.receipt_payment_total));
                } else {
                    line = String.format("%-32s%10s", pos.getString(R.string.receipt_payment_name), pos.getString(R.string.receipt_payment_total));
                }
            }
            receipt.append(printer.justifyLeft(line, width));
            amount = pos.trans.amountToInt(pos.db.payment.amount);
            tip = pos.trans.amountToInt(pos.db.payment.tip);
            // total is reused here as the per-payment sum of amount and tip, after the ticket
            // total has been printed. For an amount of 1000 and a tip of 150, the last column
            // shows 1150, while the tip column shows the stored tip text.
            total = amount + tip;
            // Any payment named "room" switches on the signature block after the payments.
            if (pos.db.payment.name.equals("room")) {
                isRoomCharge = true;
            }

            // paymentName supplies the label printed in the first column.
            line = pos.trans.paymentName(pos.db.payment.name);
            if (width == 26) {
                if (printTip) {
                    line = String.format("%-10s%8s%8s", line, pos.db.payment.tip, pos.trans.intToAmount(total));
                } else {
                    line = String.format("%-16s%10s", line, pos.trans.intToAmount(total));
                }
            } else if (width == 32) {
                if (printTip) {
                    line = String.format("%-12s%10s%10s", line, pos.db.payment.tip, pos.trans.intToAmount(total));
                } else {
                    line = String.format("%-20s%12s", line, pos.trans.intToAmount(total));
                }
            } else {
                if (printTip) {
                    line = String.format("%-12s%10s%10s%10s", line, pos.db.payment.amount, pos.db.payment.tip, pos.trans.intToAmount(total));
                } else {
                    line = String.format("%-32s%10s", line, pos.trans.intToAmount(total));
                }
            }
            receipt.append(printer.justifyLeft(line, width));
            // Further payments are laid out exactly like the first.
            while (pos.db.selectPaymentNext() == 0) {
                amount = pos.trans.amountToInt(pos.db.payment.amount);
                tip = pos.trans.amountToInt(pos.db.payment.tip);
                total = amount + tip;
                if (pos.db.payment.name.equals("room")) {
                    isRoomCharge = true;
                }

                line = pos.trans.paymentName(pos.db.payment.name);
                if (width == 26) {
                    if (printTip) {
                        line = String.format("%-10s%8s%8s", line, pos.db.payment.tip, pos.trans.intToAmount(total));
                    } else {
                        line = String.format("%-16s%10s", line, pos.trans.intToAmount(total));
                    }
                } else if (width == 32) {
                    if (printTip) {
                        line = String.format("%-12s%10s%10s", line, pos.db.payment.tip, pos.trans.intToAmount(total));
                    } else {
                        line = String.format("%-20s%12s", line, pos.trans.intToAmount(total));
                    }
                } else {
                    if (printTip) {
                        line = String.format("%-12s%10s%10s%10s", line, pos.db.payment.amount, pos.db.payment.tip, pos.trans.intToAmount(total));
                    } else {
                        line = String.format("%-32s%10s", line, pos.trans.intToAmount(total));
                    }
                }
                receipt.append(printer.justifyLeft(line, width));
            }
        }

        receipt.append(CR);
        if (isRoomCharge) {
            receipt.append(CR);
            receipt.append(CR);
            line = pos.getString(R.string.receipt_gratuity);
            // Each blank fills the rest of the row: the label, three spaces, then width - label
            // length - 3 underscores. An 8-character label at width 42 gets 31 underscores, so the
            // row is exactly 42 wide.
            receipt.append(printer.justifyLeft(line + "   " + printer.line('_', width - line.length() - 3), width));
            receipt.append(CR);
            line = pos.getString(R.string.receipt_grand_total);
            receipt.append(printer.justifyLeft(line + "   " + printer.line('_', width - line.length() - 3), width));
            receipt.append(CR);
            line = pos.getString(R.string.receipt_room);
            receipt.append(printer.justifyLeft(line + "   " + printer.line('_', width - line.length() - 3), width));
            receipt.append(CR);
            line = pos.getString(R.string.receipt_name);
            receipt.append(printer.justifyLeft(line + "   " + printer.line('_', width - line.length() - 3), width));
            receipt.append(CR);
        }

        // Four footer lines close the receipt the same way as the header, with no newline added
        // after the last one.
        receipt.append(printer.justifyCenter(pos.preferences.getString("FOOTER1", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("FOOTER2", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("FOOTER3", "").toUpperCase(), width));
        receipt.append(printer.justifyCenter(pos.preferences.getString("FOOTER4", "").toUpperCase(), width));

        return receipt.toString();
    }

}
