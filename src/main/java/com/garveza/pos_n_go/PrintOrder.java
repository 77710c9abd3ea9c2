/*
 * Prints the current ticket in the background, either as a customer receipt or as order slips,
 * while a modal progress dialog blocks the screen. doInBackground picks a printer from
 * Build.MODEL, the adapter on MainActivity and stored preferences, and sets the column width. It
 * then has generateOrder build the text from the ticket and ticketline rows loaded through pos.db,
 * and passes that text to the printer's print method. For order slips, up to three configured
 * printers run in turn, and each successful print is followed by updateTicketlines marking the
 * lines that printer logged. onPostExecute turns the integer status into a log entry and an alert,
 * then calls printOrderDone.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The String parameters are never read; the Integer result is a printer status where 0 means
 * success and negative values are mapped to alerts in onPostExecute.
 */
public class PrintOrder extends AsyncTask<String, Void, Integer> {

	private MainActivity pos;
	private ProgressDialog dialog;
    /**
     * Characters per printed line; it starts at 42 and is lowered to 26 or 32 for built-in devices
     * before generateOrder reads it, so it must be set before the text is built.
     */
    private int width;
    /**
     * A value of 1 takes the receipt path in doInBackground; any other value prints to the order
     * printers.
     */
    private int destination;
    private int screen;
    private String CR = "\n";
	/**
	 * Filled by generateOrder with the ticketline ids a printer is responsible for marking, then
	 * read by updateTicketlines; it is cleared before each printer so ids never carry over from
	 * one printer to the next.
	 */
	private List<Integer> printed_list_order = null;

	public PrintOrder(MainActivity pos, int destination, int screen) {
		this.pos = pos;
		width = 42;
        this.destination = destination;
        this.screen = screen;

        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
		printed_list_order = new ArrayList<Integer>();
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(pos.getString(R.string.printer_progress));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(Integer status) {
		// Any exception from dismiss is swallowed so the status is still reported and
		// printOrderDone still runs.
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
            }
		}

		if (status.intValue() == 0) {
			pos.syslog("Print success");
		} else {
			pos.syslog("Print error");
			switch (status.intValue()) {
				case -10:
					pos.alert(pos.getString(R.string.printer_error_cover));
					break;
				case -20:
					pos.alert(pos.getString(R.string.printer_error_paper));
					break;
				case -1:
					// A connection failure (-1) also updates the network indicator before the
					// alert is shown.
					pos.networkStatus(true);
					pos.alert(pos.getString(R.string.printer_error_connect));
					break;
				case -2:
					pos.alert(pos.getString(R.string.printer_error_send));
					break;
				default:
					pos.alert(pos.getString(R.string.printer_error));
					break;
			}
		}
        // Runs for every status, success or failure, so the caller is always told the task ended.
        pos.printOrderDone(screen);
	}
	
	@Override
	protected Integer doInBackground(String... nothing) {

		int status = 0;


		printed_list_order.clear();

        if (destination == 1) {

            String printer_rcts = pos.preferences.getString("PRINTER_RCT", "0");

            // "0" means use a built-in printer if the device matches one; the checks run in order
            // and the first match prints and returns its status directly.
            if (printer_rcts.equals("0")) {

                if (Build.MODEL.contains("Belvino")) {
                    width = 26;
                    PrinterBelvino usb = new PrinterBelvino(pos);
                    return usb.print("", generateOrder(usb, 0, false, printed_list_order), 0);
                }

                if (Build.MODEL.contains("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
                    PrinterStarRasterUSB usb = new PrinterStarRasterUSB(pos);
                    return usb.print("USB:", generateOrder(usb, 0, false, printed_list_order), 0);
                }

                if (pos.apiAdapter != null) {
                    width = 32;
                    PrinterElo usb = new PrinterElo(pos);
                    return usb.print("", generateOrder(usb, 0, false, printed_list_order), 0);
                }

                if (Build.MODEL.equals("A920")) {
                    width = 32;
                    PrinterPAX usb = new PrinterPAX(pos);
                    return usb.print("", generateOrder(usb, 0, false, printed_list_order), 0);
                }
            }

            // Reached when PRINTER_RCT is not "0" or when no built-in device matched; "2" selects
            // the alternate printer keys and any other value selects the primary keys.
            String ip;
            String model;
            if (printer_rcts.equals("2")) {
                pos.syslog("Alternate receipt printer");
                ip = pos.preferences.getString("CFG_PRT_RCT2", "");
                model = pos.preferences.getString("CFG_PRT_MDR2", "");
            }
            else {
                pos.syslog("Primary receipt printer");
                ip = pos.preferences.getString("CFG_PRT_RCT", "");
                model = pos.preferences.getString("CFG_PRT_MDR", "");
            }

            // With an empty address nothing is printed and the method still returns 0. Receipts
            // never call updateTicketlines, so the printed counts are left untouched.
            if (!ip.equals("")) { //rcts
                // The locking argument is false for STAR_RASTER and VIRTUAL and true for every
                // other model; it makes generateOrder print headers and main lines in bold at half
                // width.
                if (model.equals("STAR_RASTER")) {
                    PrinterStarRaster ether = new PrinterStarRaster(pos);
                    status = ether.print(ip, generateOrder(ether, 0, false, printed_list_order), 0);
                }
                else if (model.equals("STAR")) {
                    PrinterStar ether = new PrinterStar(pos);
                    status = ether.print(ip, generateOrder(ether, 0, true, printed_list_order), 0);
                }
                else if (model.equals("BIXOLON")) {
                    PrinterBixolon ether = new PrinterBixolon(pos);
                    status = ether.print(ip, generateOrder(ether, 0, true, printed_list_order), 0);
                }
                else if (model.equals("EPSON")) {
                    PrinterEpson ether = new PrinterEpson(pos);
                    status = ether.print(ip, generateOrder(ether, 0, true, printed_list_order), 0);
                }
                else if (model.equals("VIRTUAL")) {
                    PrinterVirtual ether = new PrinterVirtual(pos);
                    status = ether.print(ip, generateOrder(ether, 0, false, printed_list_order), 0);
                }
                else {
                    Printer ether = new Printer(pos);
                    status = ether.print(ip, generateOrder(ether, 0, true, printed_list_order), 0);
                }
                if (status != 0)
                    return status;
            }

            return 0;
        }

        // Order slips go to up to three printers in the fixed order 1, 2, 3, and each printer is
        // skipped when its address is empty.
        String ip = pos.preferences.getString("CFG_PRT_ORD","");
		String model = pos.preferences.getString("CFG_PRT_MDO","");
		String buzzS = pos.preferences.getString("CFG_PRT_BUZ","");
		int buzz = 0;
		// Only the exact value "T" turns the buzzer on.
		if (buzzS.equals("T")) buzz = 1;

		if (!ip.equals("")) { //ords
			printed_list_order.clear();
			if (model.equals("STAR_RASTER")) {
				PrinterStarRaster ether = new PrinterStarRaster(pos);
				status = ether.print(ip, generateOrder(ether, 1, false, printed_list_order), buzz);
			}
			else if (model.equals("STAR")) {
				PrinterStar ether = new PrinterStar(pos);
				status = ether.print(ip, generateOrder(ether, 1, true, printed_list_order), buzz);
			}
			else if (model.equals("BIXOLON")) {
				PrinterBixolon ether = new PrinterBixolon(pos);
				status = ether.print(ip, generateOrder(ether, 1, true, printed_list_order), buzz);
			}
			else if (model.equals("EPSON")) {
				PrinterEpson ether = new PrinterEpson(pos);
				// EPSON printers always get 0 for the buzzer, whatever CFG_PRT_BUZ holds.
				status = ether.print(ip, generateOrder(ether, 1, true, printed_list_order), 0);
			}
			else {
				Printer ether = new Printer(pos);
				status = ether.print(ip, generateOrder(ether, 1, true, printed_list_order), buzz);
			}
			// A failure returns at once, so later printers are skipped and this printer's lines
			// are not marked.
			if (status != 0) 
				return status;
			else
				updateTicketlines(printed_list_order);
		}

		// The second order printer is handled the same way, with its own keys and type 2.
		ip = pos.preferences.getString("CFG_PRT_ORD2","");
		model = pos.preferences.getString("CFG_PRT_MDO2","");
		buzzS = pos.preferences.getString("CFG_PRT_BUZ2","");
		buzz = 0;
		if (buzzS.equals("T")) buzz = 1;

		if (!ip.equals("")) { //ords2
			printed_list_order.clear();
			if (model.equals("STAR_RASTER")) {
				PrinterStarRaster ether = new PrinterStarRaster(pos);
				status = ether.print(ip, generateOrder(ether, 2, false, printed_list_order), buzz);
			}
			else if (model.equals("STAR")) {
				PrinterStar ether = new PrinterStar(pos);
				status = ether.print(ip, generateOrder(ether, 2, true, printed_list_order), buzz);
			}
			else if (model.equals("BIXOLON")) {
				PrinterBixolon ether = new PrinterBixolon(pos);
				status = ether.print(ip, generateOrder(ether, 2, true, printed_list_order), buzz);
			}
			else if (model.equals("EPSON")) {
				PrinterEpson ether = new PrinterEpson(pos);
				status = ether.print(ip, generateOrder(ether, 2, true, printed_list_order), 0);
			}
			else {
				Printer ether = new Printer(pos);
				status = ether.print(ip, generateOrder(ether, 2, true, printed_list_order), buzz);
			}
			if (status != 0) 
				return status;
			else
				updateTicketlines(printed_list_order);
		}

		// The third order printer is handled the same way, with type 3.
		ip = pos.preferences.getString("CFG_PRT_ORD3","");
		model = pos.preferences.getString("CFG_PRT_MDO3","");
		buzzS = pos.preferences.getString("CFG_PRT_BUZ3","");
		buzz = 0;
		if (buzzS.equals("T")) buzz = 1;

		if (!ip.equals("")) { //ords3
			printed_list_order.clear();
			if (model.equals("STAR_RASTER")) {
				PrinterStarRaster ether = new PrinterStarRaster(pos);
				status = ether.print(ip, generateOrder(ether, 3, false, printed_list_order), buzz);
			}
			else if (model.equals("STAR")) {
				PrinterStar ether = new PrinterStar(pos);
				status = ether.print(ip, generateOrder(ether, 3, true, printed_list_order), buzz);
			}
			else if (model.equals("BIXOLON")) {
				PrinterBixolon ether = new PrinterBixolon(pos);
				status = ether.print(ip, generateOrder(ether, 3, true, printed_list_order), buzz);
			}
			else if (model.equals("EPSON")) {
				PrinterEpson ether = new PrinterEpson(pos);
				status = ether.print(ip, generateOrder(ether, 3, true, printed_list_order), 0);
			}
			else {
				Printer ether = new Printer(pos);
				status = ether.print(ip, generateOrder(ether, 3, true, printed_list_order), buzz);
			}
			if (status != 0) 
				return status;
			else
				updateTicketlines(printed_list_order);
		}

		return 0;
	}

    /**
     * Returns the full slip text, or null when no line passes the printer filter. For a voided
     * ticket it returns just the header and the void banner, and adds no ids to the list.
     */
    private String generateOrder(Printer printer, int type, boolean locking, List<Integer> printed_list_order) {
        StringBuilder builder = new StringBuilder();
        boolean printed_something = false;
        boolean ampl;
        int currSeat = 0;
        boolean removed = false;

        // sublines, notes and modifiers are printed bold only when enabled
        if (locking && pos.preferences.getString("CFG_PRT_LMD", "").equals("T")) ampl = true;
        else ampl = false;

        builder.setLength(0); //print order heading

        builder.append(printer.feed());

        if (locking) {
            // With locking, the bold transaction line is justified into width/2 columns, for
            // example 21 of 42.
            builder.append(printer.bold(printer.justifyLeftRight(pos.getString(R.string.receipt_transaction), String.valueOf(pos.db.ticket.id), width/2)));
        }
        else builder.append(printer.justifyLeftRight(pos.getString(R.string.receipt_transaction), String.valueOf(pos.db.ticket.id), width));
        builder.append(CR);

        // When CFG_PRT_TIM is "T" the current clock is printed. Otherwise the stored ticket date
        // and time are sliced into yyyy-MM-dd and HH:mm:ss, which requires date to have at least 6
        // characters and time at least 4.
        if (pos.preferences.getString("CFG_PRT_TIM", "").equals("T")) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            builder.append(printer.justifyLeftRight(date.format(c.getTime()), time.format(c.getTime()), width));
        }
        else
            builder.append(printer.justifyLeftRight(pos.db.ticket.date.substring(0,4)+"-"+pos.db.ticket.date.substring(4,6)+"-"+pos.db.ticket.date.substring(6), pos.db.ticket.time.substring(0,2)+":"+pos.db.ticket.time.substring(2,4)+":"+pos.db.ticket.time.substring(4),width));

        builder.append(printer.justifyLeftRight(pos.getString(R.string.receipt_operator), String.valueOf(pos.db.operator.name), width));

        // Only the first line of a multi-line customer name is printed; an empty name gives an
        // empty first element, so the customer row is skipped.
        String cust_name = String.valueOf(pos.db.ticket.customer_name.split("\n")[0]);
        if (cust_name.length()>0)
            builder.append(printer.justifyLeftRight(pos.getString(R.string.receipt_customer), cust_name, width));

        if (pos.db.ticket.stand != 0) {
            String table = pos.preferences.getString("CFG_GUI_TBL", "");
            // Takes the section name from a comma list indexed by ticket.section, keeping only the
            // part before ':'. For example, "Patio:10,Bar:5" with section 1 gives "Bar". The
            // section must index an existing entry.
            table = table.split(",")[pos.db.ticket.section].split(":")[0];
            builder.append(printer.justifyLeftRight(pos.getString(R.string.receipt_section), table, width));
            builder.append(printer.justifyLeftRight(pos.getString(R.string.receipt_stand), String.valueOf(pos.db.ticket.stand), width));
        }

        if (pos.db.ticket.status == 2) {
            pos.syslog("Order voided");
            builder.append(CR);
            builder.append(printer.line('*', width));
            builder.append(printer.bold(printer.justifyCenter(pos.getString(R.string.receipt_void), width/2)));
            builder.append(printer.line('*', width));
            return builder.toString();
        }

        if (!pos.db.ticket.options.equals("")) {
            builder.append(CR);
            builder.append(printer.bold(printer.justifyCenter("*** "+ pos.db.ticket.options.toUpperCase() + " ***", width / 2)));
        }

        builder.append(CR);
        // The ticketline record doubles as the query parameter, so ticket_id must be set before
        // the select.
        pos.db.ticketline.ticket_id = pos.db.ticket.id;

        int found;
        if (type == 0)
            found = pos.db.selectTicketlineWhereTicketId();
        else
            found = pos.db.selectTicketlineWhereTicketIdAndNotPrintedAndNotHold(); //print only lines with qty out

        // A return of 0 means a row was loaded into pos.db.ticketline; the loop advances with
        // selectTicketlineNext until it returns non-zero.
        if (found == 0) do { //check for contents

            boolean print = false;
            boolean print_log = false;
            // The code's digits name the target printers: 12 means printers 1 and 2, and 123 means
            // all three.
            int printerCode = pos.db.selectTicketlinePrinterWhereTicketlineId();

            switch (type) {
                case 0 : //receipts
                    print = true;
                    break;
                case 1 : //ord
                    print = (printerCode == 1) || (printerCode == 12) || (printerCode == 13) || (printerCode == 123);
                    print_log = (printerCode == 1);
                    break;
                case 2 : //ord2
                    print = (printerCode == 2) || (printerCode == 12) || (printerCode == 23) || (printerCode == 123);
                    // An id is logged only by the last printer in the 1, 2, 3 order whose set
                    // includes the code. For example, code 12 is printed by printer 1 but logged
                    // only by printer 2, and code 123 is logged only by printer 3.
                    print_log = (printerCode == 2) || (printerCode == 12);
                    break;
                case 3 : //ord 3
                    print = (printerCode == 3) || (printerCode == 13) || (printerCode == 23) || (printerCode == 123);
                    print_log = (printerCode == 3) || (printerCode == 13) || (printerCode == 23) || (printerCode == 123);
                    break;
            }

            if (print) {

                // The type check never changes the outcome, because print_log stays false for
                // receipts.
                if ((type != 0) && print_log) printed_list_order.add(new Integer(pos.db.ticketline.id));

                // currSeat starts at 0, so a seat heading appears before the first line with a
                // non-zero seat and again each time the seat changes.
                if (pos.db.ticketline.seat != currSeat) { //print on seat change
                    currSeat = pos.db.ticketline.seat;
                    String seat = String.format("%s %d", pos.getString(R.string.receipt_seat), currSeat);
                    builder.append(CR);
                    if (locking) builder.append(printer.bold(printer.justifyLeft(seat, width)));
                    else builder.append(printer.justifyLeft(seat, width));
                    builder.append(CR);
                }

                if (pos.db.ticketline.ticketline_id_parent == 0) {
                    String line;
                    // When printed exceeds units the line is a removal and gets a REMOVE banner.
                    // The next non-removed line gets a blank line first, to separate it from the
                    // removals.
                    if ((pos.db.ticketline.units - pos.db.ticketline.printed) < 0) { //removed
                        builder.append(CR);
                        String text = "*** " + pos.getString(R.string.receipt_remove) + " ***";
                        builder.append(printer.bold(printer.justifyCenter(text, width / 2)));
                        removed = true;
                    }
                    else {
                        if (removed) builder.append(CR);
                        removed = false;
                    }
                    // Receipts show the full quantity; order slips show only the unprinted
                    // difference. For example, units 3 and printed 1 gives "2-name", and units 1
                    // and printed 3 gives "-2-name" under the removal banner.
                    if (type == 0)
                        line = String.format("%d-%s", pos.db.ticketline.units, pos.db.ticketline.name);
                    else
                        line = String.format("%d-%s", pos.db.ticketline.units - pos.db.ticketline.printed, pos.db.ticketline.name);
                    if (locking) builder.append(printer.bold(printer.justifyLeft(Printer.truncate(line, width / 2), width)));
                    else builder.append(printer.justifyLeft(Printer.truncate(line, width), width));
                }
                else {
                    String line;
                    // Sublines, notes and modifiers are indented. With width 42 and ampl, the
                    // result is 3 spaces plus at most 18 characters, or 21 in total; without ampl
                    // it is 6 spaces plus at most 36 characters, filling all 42.
                    if (ampl)
                        line = String.format("%-3s%s", "", Printer.truncate(pos.db.ticketline.name, (width / 2) - 3));
                    else
                        line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketline.name, width - 6));
                    if (ampl) builder.append(printer.bold(printer.justifyLeft(line, width)));
                    else builder.append(printer.justifyLeft(line, width));
                }

                String note = pos.db.ticketline.note;
                if (note != null && !note.equals("")) {
                    String line;
                    if (ampl)
                        line = String.format("%-3s%s", "", Printer.truncate(note, (width / 2) - 3));
                    else
                        line = String.format("%-6s%s", "", Printer.truncate(note, width - 6));
                    if (ampl) builder.append(printer.bold(printer.justifyLeft(line, width)));
                    else builder.append(printer.justifyLeft(line, width));
                }

                // Modifiers are queried by ticketline id; the first row is loaded by the select
                // and the rest by selectTicketlineModNext.
                pos.db.ticketlineMod.ticketline_id = pos.db.ticketline.id;

                if (pos.db.selectTicketlineModWhereTicketlineId() == 0) {
                    String line;
                    if (ampl)
                        line = String.format("%-3s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, (width / 2) - 3));
                    else
                        line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));

                    if (ampl) builder.append(printer.bold(printer.justifyLeft(line, width)));
                    else builder.append(printer.justifyLeft(line, width));

                    while (pos.db.selectTicketlineModNext() == 0) {
                        if (ampl)
                            line = String.format("%-3s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, (width / 2) - 3));
                        else
                            line = String.format("%-6s%s", "", Printer.truncate(pos.db.ticketlineMod.mod_name, width - 6));

                        if (ampl) builder.append(printer.bold(printer.justifyLeft(line, width)));
                        else builder.append(printer.justifyLeft(line, width));
                    }
                }

                printed_something = true;
            }
        } while (pos.db.selectTicketlineNext() == 0);

        // Reached when the ticket has no rows or every row was filtered out for this printer type.
        if (!printed_something) {
            pos.syslog("No ticketlines to print");
            return null;
        }
        return builder.toString();
    }

    /**
     * For each logged id, sets printed equal to units, so later order runs compute units - printed
     * as 0 for that line. It overwrites the shared pos.db.ticketline fields, which is why it runs
     * only after generateOrder has finished iterating.
     */
    private void updateTicketlines(List<Integer> list) {
        for (Integer id : list) {
            int val = id.intValue();
            pos.db.ticketline.id = val;
            // Reloads the row by id, so units is the stored value rather than whatever the last
            // loop iteration left in the record.
            pos.db.selectTicketlineWhereId();

            pos.syslog("Mark ticketline printed " + val);

            pos.db.ticketline.printed = pos.db.ticketline.units;
            pos.db.updateTicketlinePrintedWhereId();
        }
    }
}
