/*
 * Runs as a background print task: doInBackground picks a printer object and sets width for it,
 * then generate builds the text, and head and footer wrap it in the shop headers, date, terminal,
 * operator and footers. The content comes from the ticket that the shared pos.db has loaded,
 * walked with its cursor-style select calls. Subclasses override only generate and reuse head and
 * footer, so the width chosen first applies to every line they build.
 */
package com.garveza.pos_n_go;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Prints a gift receipt of the current ticket: its lines without prices, totals or payments. The
 * progress dialog, the alerts and printReceiptDone(screen) are PrintReceipt's; the drawer is never
 * opened. PrintGift and PrintAccount print their slips the same way and replace only generate.
 */
public class PrintReceiptGift extends PrintReceipt {
    protected MainActivity pos;
    /**
     * Characters per line: 42 by default, and set to 26 or 32 by doInBackground for some built-in
     * printers before generate runs.
     */
    protected int width;
    protected String CR = "\n";

    public PrintReceiptGift(MainActivity pos, int screen) {
        super(pos, 0, screen);
        this.pos = pos;
        width = 42;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The receipt printer is chosen as in PrintReport: the built-in one when PRINTER_RCT is
        // "0" and the device has one, else the alternate ("2") or the primary configured printer.
        String rctPrinter = pos.preferences.getString("PRINTER_RCT", "0");
        // The model checks run in this order and the first match prints. With "0" on a device that
        // matches none of them, control falls through to the primary configured printer below.
        if (rctPrinter.equals("0")) {
            if (Build.MODEL.contains("Belvino")) {
                // width must be set before generate runs, since generate, head and footer read it;
                // generate is called as the argument to print, after this line.
                width = 26;
                PrinterBelvino printer = new PrinterBelvino(pos);
                return printer.print("", generate(printer, false), 0);
            }
            if (Build.MODEL.contains("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
                PrinterStarRasterUSB printer = new PrinterStarRasterUSB(pos);
                // "USB:" is passed as the address, but PrinterStarRasterUSB's send ignores it and
                // searches the attached USB devices.
                return printer.print("USB:", generate(printer, false), 0);
            }
            if (pos.apiAdapter != null) {
                width = 32;
                PrinterElo printer = new PrinterElo(pos);
                return printer.print("", generate(printer, false), 0);
            }
            if (Build.MODEL.equals("A920")) {
                width = 32;
                PrinterPAX printer = new PrinterPAX(pos);
                return printer.print("", generate(printer, false), 0);
            }
        }

        String address, model;
        if (rctPrinter.equals("2")) {
            pos.syslog("Alternate receipt printer");
            address = pos.preferences.getString("CFG_PRT_RCT2", "");
            model = pos.preferences.getString("CFG_PRT_MDR2", "");
        } else {
            pos.syslog("Primary receipt printer");
            address = pos.preferences.getString("CFG_PRT_RCT", "");
            model = pos.preferences.getString("CFG_PRT_MDR", "");
        }
        // No receipt printer configured
        if (address.equals("")) return -100;

        // locking (bold at half width) is off for STAR_RASTER and VIRTUAL, as in PrintReceipt
        Printer printer;
        boolean locking = true;
        // Above, only the address is checked, so a set address with an empty or unknown model
        // still prints through the generic Printer; model names match exactly, including case.
        if (model.equals("STAR_RASTER")) {
            printer = new PrinterStarRaster(pos);
            locking = false;
        } else if (model.equals("STAR")) {
            printer = new PrinterStar(pos);
        } else if (model.equals("BIXOLON")) {
            printer = new PrinterBixolon(pos);
        } else if (model.equals("EPSON")) {
            printer = new PrinterEpson(pos);
        } else if (model.equals("VIRTUAL")) {
            printer = new PrinterVirtual(pos);
            locking = false;
        } else {
            printer = new Printer(pos);
        }
        // Every print call in doInBackground passes flag 0, which is how the drawer stays shut.
        return printer.print(address, generate(printer, locking), 0);
    }

    protected String generate(Printer printer, boolean locking) {
        StringBuilder receipt = new StringBuilder();
        String line;

        // ticket.date is cut as yyyyMMdd digits and ticket.time as HHmmss into yyyy-MM-dd and
        // HH:mm:ss; both must hold at least six characters, or substring throws.
        receipt.append(head(printer, locking, pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6), pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4), pos.getString(R.string.receipt_gift)));
        receipt.append(printer.justifyLeftRight(pos.getString(R.string.receipt_transaction), String.valueOf(pos.db.ticket.id), width));
        receipt.append(CR);

        // Same settings as the receipt: item codes unless CFG_PRT_ITM is "F", notes and modifiers
        // when CFG_PRT_NOT and CFG_PRT_MOD are "T".
        boolean printCode = !pos.preferences.getString("CFG_PRT_ITM", "").equals("F");
        boolean printNote = pos.preferences.getString("CFG_PRT_NOT", "").equals("T");
        boolean printMod = pos.preferences.getString("CFG_PRT_MOD", "").equals("T");

        receipt.append(printer.line(width));

        // The select reads ticket_id from pos.db.ticketline, so it is set first. select returns 0
        // when a row is loaded, and the do-while prints that row before asking for the next. The
        // if guards the whole do-while, so a ticket with no lines prints only the two rules.
        pos.db.ticketline.ticket_id = pos.db.ticket.id;
        if (pos.db.selectTicketlineWhereTicketId() == 0) do {
            if (printCode) {
                receipt.append(printer.justifyLeft(pos.db.ticketline.code, width));
            }
            // Units left-aligned in six columns, then the name: 2 and "Soap" give "2     Soap",
            // which justifyLeft cuts to width.
            line = String.format("%-6d%s", pos.db.ticketline.units, pos.db.ticketline.name);
            receipt.append(printer.justifyLeft(line, width));
            // itemAttribute reads pos.db.ticketline.id, so it must run while the current line is
            // still loaded.
            line = printer.itemAttribute(width);
            if (line.length() > 0) {
                receipt.append(printer.justifyLeft(line, width));
            }
            if (printNote && pos.db.ticketline.note != null && pos.db.ticketline.note.length() > 0) {
                // Six blank columns line the note up under the name, and truncating to width - 6
                // keeps the indented line within width.
                receipt.append(printer.justifyLeft(String.format("%-6s%s", "", Printer.truncate(pos.db.ticketline.note, width - 6)), width));
            }
            if (printMod) {
                pos.db.ticketlineMod.ticketline_id = pos.db.ticketline.id;
                if (pos.db.selectTicketlineModWhereTicketlineId() == 0) do {
                    receipt.append(printer.justifyLeft(String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6)), width));
                } while (pos.db.selectTicketlineModNext() == 0);
            }
        } while (pos.db.selectTicketlineNext() == 0);

        receipt.append(printer.line(width));
        receipt.append(CR);
        receipt.append(footer(printer));
        return receipt.toString();
    }

    /**
     * The top of a receipt or slip: the headers, date and time, terminal, operator and the title,
     * in bold at half width under locking.
     */
    protected String head(Printer printer, boolean locking, String date, String time, String title) {
        StringBuilder head = new StringBuilder();
        head.append(printer.justifyCenter(pos.preferences.getString("HEADER1", "").toUpperCase(), width));
        head.append(printer.justifyCenter(pos.preferences.getString("HEADER2", "").toUpperCase(), width));
        head.append(printer.justifyCenter(pos.preferences.getString("HEADER3", "").toUpperCase(), width));
        head.append(printer.justifyCenter(pos.preferences.getString("HEADER4", "").toUpperCase(), width));
        head.append(CR);
        head.append(printer.justifyLeftRight(date, time, width));
        head.append(printer.justifyLeftRight(pos.getString(R.string.receipt_terminal), pos.preferences.getString("TERMINAL", ""), width));
        head.append(printer.justifyLeftRight(pos.getString(R.string.receipt_operator), String.valueOf(pos.db.operator.name), width));
        head.append(CR);
        if (locking) {
            // Halved because the bold command also doubles the character width: a width of 42
            // centres the title in 21 columns.
            head.append(printer.bold(printer.justifyCenter(title.toUpperCase(), width / 2)));
        } else {
            head.append(printer.justifyCenter(title.toUpperCase(), width));
        }
        head.append(CR);
        return head.toString();
    }

    // The top of a slip printed now rather than at the ticket's time.
    protected String head(Printer printer, boolean locking, String title) {
        // One Calendar reading feeds both formats, so the date and time come from the same
        // instant.
        Calendar c = Calendar.getInstance();
        return head(printer, locking, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), new SimpleDateFormat("HH:mm:ss").format(c.getTime()), title);
    }

    protected String footer(Printer printer) {
        return printer.justifyCenter(pos.preferences.getString("FOOTER1", "").toUpperCase(), width)
                + printer.justifyCenter(pos.preferences.getString("FOOTER2", "").toUpperCase(), width)
                + printer.justifyCenter(pos.preferences.getString("FOOTER3", "").toUpperCase(), width)
                + printer.justifyCenter(pos.preferences.getString("FOOTER4", "").toUpperCase(), width);
    }
}
