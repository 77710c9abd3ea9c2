/*
 * Synchronises a point-of-sale terminal with a host on a background thread. doInBackground
 * connects, optionally registers to get a login, and logs in. Unless download_only is set, it then
 * uploads the locally stored sales tables in blocks and clears them, and finally downloads each
 * reference table into the local database or shared preferences. The sequence stops at the first
 * nonzero code and disconnects before returning; onPostExecute maps that code to a message for
 * MainActivity.syncDone. Every message uses the FS, RS and US control characters as separators,
 * and all upload methods reuse one shared request buffer and its length counter.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * The String parameters given to execute are never read; all inputs come through the constructor.
 * The Integer result is either a local code from the list below or a numeric code the host sent
 * back, parsed by hostReturnCode.
 */
public class HostSync extends AsyncTask<String, String, Integer> {
    /*
    Return codes:
    0 = Success
    -1 = Error connect
    -2 = Error send
    -3 = Error receive
    -4 = Error invalid data
     */

    private MainActivity pos;
    /**
     * Terminal serial, sent at registration and login.
     */
    private String serial;
    /**
     * Login sent to the host; replaced by the LOGIN preference after a successful registration.
     */
    private String login;
    /**
     * When non-null, doInBackground runs the registration exchange before logging in.
     */
    private String registration;
    /**
     * When true, uploads are skipped, a full update is requested at login, and downloadTable
     * clears each table before requesting it.
     */
    private boolean download_only;

    /**
     * Modal progress dialog; it is created in the constructor, shown in onPreExecute and dismissed
     * in onPostExecute.
     */
    private ProgressDialog dialog;
    /**
     * Running count of product records parsed during this task, used to refresh the dialog every
     * 100 products.
     */
    private int product_count;
    /**
     * Connection to the host, shared by every step of one run; its own hostmessage is also handed
     * to syncDone.
     */
    protected Host host;
    /**
     * Text part of the last host reply that carried a nonzero code; onPostExecute shows it for any
     * code outside 0 to -4.
     */
    private String hostmessage;

    /**
     * Capacity in bytes of the request buffer that each upload block is assembled in.
     */
    private int bufferSize = 8192;
    /**
     * Maximum number of records packed into one upload message before it is sent.
     */
    private int blockSize = 10;
    /**
     * Number of bytes of request filled so far; each upload method resets it to 0 at the start of
     * every block and passes it to host.send as the length.
     */
    private int requestLength;
    private byte[] request = new byte[bufferSize];

    /**
     * FS separates the top-level parts of a message (table name, batch flag, records, or return
     * code and text). RS separates records, and US separates values within a record.
     */
    public final char FS = (char)28;
    // 28 = File Seperator
    public final char RS = (char)30;
    // 30 = Record Seperator
    public final char US = (char)31;
    // 31 = Unit Seperator

    public HostSync(MainActivity pos, String serial, String login, String registration, boolean download_only) {
        // Only stores the arguments; the dialog and the Host are built on the calling thread with
        // the activity as context, before any background work starts.
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.registration = registration;
        this.download_only = download_only;

        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        // Reset so the every-100 progress messages count from the first product of this run.
        product_count = 0;

        host = new Host(pos);
    }

    @Override
    protected void onPreExecute() {
        // Idle handling is paused for the whole sync; onPostExecute restarts it with idleStart.
        pos.idleStop();

        // Registration takes priority over download_only when the dialog text is chosen, so a
        // registration run that only downloads still shows the registration message.
        if (registration != null) {
            dialog.setMessage(pos.getString(R.string.registration_progress));
        } else if (download_only) {
            dialog.setMessage(pos.getString(R.string.download_progress));
        } else {
            dialog.setMessage(pos.getString(R.string.sync_progress));
        }

        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute closes
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Only the first string is used; it is written to the system log and replaces the dialog
        // text.
        pos.syslog(progress[0]);
        dialog.setMessage(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer returncode) {
        String returntext;

        // Idle handling is restarted before anything else so that it resumes even if dismissing
        // the dialog fails.
        pos.idleStart();

        // Any exception from dismiss is ignored so that the result still reaches syncDone.
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        // 0 picks the download or sync success text, and -1 to -4 pick the local error texts. Any
        // other value is a host code, so the host's own text is used. For example, a reply
        // "5<FS>text" makes the task return 5 and show "text". A host code of -1 to -4 is shown
        // with the matching local text instead.
        switch(returncode) {
            case 0:
                if (download_only) {
                   returntext = pos.getString(R.string.download_ok);
                } else {
                    returntext = pos.getString(R.string.sync_ok);
                }
                break;
            case -1:
                returntext = pos.getString(R.string.host_error_connect);
                break;
            case -2:
                returntext = pos.getString(R.string.host_error_send);
                break;
            case -3:
                returntext = pos.getString(R.string.host_error_receive);
                break;
            case -4:
                returntext = pos.getString(R.string.host_error_invalid);
                break;
            default:
                returntext = hostmessage;
        }

        // Passes both the mapped text and the Host object's own hostmessage, along with the mode,
        // so the activity can tell a download from a full sync.
        pos.syncDone(returncode, returntext, host.hostmessage, download_only);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Every early return below calls host.disconnect first, so the connection is closed on
        // each exit path, not only after success.
        int returncode;
        String _db_full;

        // Connect to host
        returncode = host.connect();
        // A nonzero code from connect is returned as is and maps to one of the local messages in
        // onPostExecute.
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }

        // register stores the new login in preferences; the stored value is read back below and
        // replaces the constructor's login.
        if (registration != null) {
            // Send register
            returncode = register(serial, registration);
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
            // register saved LOGIN with apply, which updates the in-memory preferences at once, so
            // this read sees the new value even if the disk write has not finished.
            login = pos.preferences.getString("LOGIN", null);
        }

        // Request a full update when there are no operators yet or when only downloading
        if (pos.db.selectOperatorCount() == 0 || download_only) {
            // A terminal with no operators yet has never loaded its tables, so it asks for
            // everything. A download_only run asks for everything too, because its tables are
            // cleared before each download.
            pos.syslog("Forcing an update");
            // Sent to the host at login: "1" asks for a full update and "0" for the normal one.
            _db_full = "1";
        } else {
            _db_full = "0";
        }

        // The login reply's text is copied into hostmessage so that onPostExecute can show it when
        // the code is not one of the local ones.
        returncode = host.login(serial, login, _db_full);
        if (returncode != 0) {
            hostmessage = host.hostmessage;
            host.disconnect();
            return returncode;
        }

        // In download_only mode, nothing is uploaded and local sales rows stay in place.
        if (!download_only) {
            /*
                Upload sales
             */

            // Remove lines without a ticket first
            pos.db.deleteTaxlineWhereTicketId(0);
            // Rows with ticket id 0 belong to no ticket and are deleted so they are neither
            // uploaded nor left behind after the tables are cleared.
            pos.db.deleteTicketlineModWhereTicketId(0);
            pos.db.deleteTicketlineAttributeWhereTicketId(0);
            pos.db.deleteTicketlineWhereTicketId(0);

            // Table ticket
            publishProgress(pos.getString(R.string.sync_progress_ticket));
            // Tables are uploaded parent first: ticket, ticketline, ticketlineattribute, taxline,
            // payment. uploadTablePayment clears all five tables only after its own upload
            // succeeds. A failure in any earlier step returns before that, so the sales data stays
            // on the device for the next sync.
            returncode = uploadTableTicket();
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
            // Table ticketline
            publishProgress(pos.getString(R.string.sync_progress_ticketline));
            returncode = uploadTableTicketline();
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
            // Table ticketlineattribute
            publishProgress(pos.getString(R.string.sync_progress_ticketline_attribute));
            returncode = uploadTableTicketlineAttribute();
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
            // Table taxline
            publishProgress(pos.getString(R.string.sync_progress_taxline));
            returncode = uploadTableTaxline();
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
            // Table payment
            publishProgress(pos.getString(R.string.sync_progress_payment));
            returncode = uploadTablePayment();
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
        }

        /*
            Download tables
         */
        // Table terminal
        publishProgress(pos.getString(R.string.sync_progress_terminal));
        // Each reference table is requested separately, in a fixed order, over the same
        // connection. A failure in one table stops the run, and the tables after it are not
        // refreshed.
        returncode = downloadTable("terminal");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table operator
        publishProgress(pos.getString(R.string.sync_progress_operator));
        returncode = downloadTable("operator");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table schedule
        publishProgress(pos.getString(R.string.sync_progress_schedule));
        returncode = downloadTable("schedule");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table category
        publishProgress(pos.getString(R.string.sync_progress_category));
        returncode = downloadTable("category");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table product
        publishProgress(pos.getString(R.string.sync_progress_product));
        returncode = downloadTable("product");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table productattribute
        publishProgress(pos.getString(R.string.sync_progress_product_attribute));
        returncode = downloadTable("productattribute");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table productmodgroup
        publishProgress(pos.getString(R.string.sync_progress_mod));
        returncode = downloadTable("productmodgroup");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table modgroup
        publishProgress(pos.getString(R.string.sync_progress_mod));
        returncode = downloadTable("modgroup");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table mod
        publishProgress(pos.getString(R.string.sync_progress_mod));
        returncode = downloadTable("mod");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table discount
        publishProgress(pos.getString(R.string.sync_progress_discount));
        returncode = downloadTable("discount");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table discountcategory
        publishProgress(pos.getString(R.string.sync_progress_discount));
        returncode = downloadTable("discountcategory");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table screengroup
        publishProgress(pos.getString(R.string.sync_progress_screen_group));
        returncode = downloadTable("screengroup");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table screengroupproduct
        publishProgress(pos.getString(R.string.sync_progress_screen_group));
        returncode = downloadTable("screengroupproduct");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table taxtype
        publishProgress(pos.getString(R.string.sync_progress_tax_type));
        returncode = downloadTable("taxtype");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }
        // Table tax
        publishProgress(pos.getString(R.string.sync_progress_tax));
        returncode = downloadTable("");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }

        // All steps succeeded; the connection is closed here and 0 is returned.
        host.disconnect();
        return 0;
    }

    /*
    REGISTER
    */
    protected Integer register(String _serial, String _registration) {
        // Sends one message made of the serial followed by the registration value, then expects a
        // reply of the form code<FS>text.
        String _message;

        // Send registration
        _message = "" + _serial + "" + _registration;
        // A failed send is reported as -2 and a missing reply as -3, matching the codes listed at
        // the top of the class.
        if (host.send(_message) != 0)
            return -2;

        _message = host.receive();
        if (_message == null)
            return -3;
        // The limit -1 keeps trailing empty strings, so a reply "0<FS>" splits into ["0", ""] and
        // passes the two-field check with an empty login.
        String[] fields = _message.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Register insufficient fields");
            return -4;
        }
        // A nonzero code stores the host's text for the user and returns the parsed code; a code
        // that is not a number becomes -4.
        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return hostReturnCode(fields[0]);
        } else {
            // On success, the second field is the login, stored as LOGIN for doInBackground to
            // read back.
            SharedPreferences.Editor editor = pos.preferences.edit();
            editor.putString("LOGIN", fields[1]);
            editor.apply();
            return 0;
        }
    }

    /*
    UPLOAD TICKET
     */
    protected Integer uploadTableTicket() {
        // Sends the ticket table in messages of the form "ticket<FS>flag<FS>rec<RS>rec...", each
        // holding up to blockSize records whose values are joined by US. first_record makes the
        // first select call selectTicket and every later one selectTicketNext. The code treats a 0
        // result as a row loaded into pos.db.ticket. After each block, the host must answer with
        // code 0 before the next block is built.
        boolean more_rows = true;
        boolean has_rows;
        boolean first_record = true;
        int resultcode;
        String _value;

        // Loop to create (multiple) blocks with x records
        while (more_rows) {
            // Reset request string
            requestLength = 0;

            // Set tablename
            _value = "ticket";
            // The table name is plain ASCII, so its character count equals its byte count.
            System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
            requestLength += _value.length();
            // Set FS
            request[requestLength++] = FS;
            // Set batch
            if (first_record) {
                // The batch flag is '1' only in the first block of the table and '0' in every
                // later block.
                request[requestLength++] = '1';
            } else {
                request[requestLength++] = '0';
            }
            // Set FS
            request[requestLength++] = FS;
            // Reset flag for rows
            has_rows = false;
            // Create a block with records
            for (int i=0; i < blockSize; i++) {
                // Find first or next in list
                if (first_record) {
                    // first_record is cleared after the first select, so all later rows, including
                    // those in later blocks, come from selectTicketNext.
                    resultcode = pos.db.selectTicket();
                    first_record = false;
                } else {
                    resultcode = pos.db.selectTicketNext();
                }
                // A 0 result means a row was loaded: its values are appended in the order id,
                // operator_id, customer_id, date, time, status. Each value is followed by US
                // except the last, which is followed by RS.
                if (resultcode == 0) {
                    has_rows = true;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.operator_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.customer_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.date);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.time);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticket.status);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set RS
                    request[requestLength++] = RS;
                } else {
                    // Once a select finds no row, more_rows is cleared, so the while loop ends
                    // after this block; the for loop still runs its remaining iterations.
                    more_rows = false;
                }
            }

            // If there is a set of records
            if (has_rows) {
                // Remove last RS
                requestLength--;

                // Send table
                if (host.send(request, requestLength) != 0)
                    return -2;

                // Response
                resultcode = uploadResponse();
                // After the trailing RS is dropped, a block with two tickets reads
                // "ticket<FS>1<FS>r1<RS>r2". With exactly blockSize tickets, the first block is
                // full and more_rows stays true. The second pass then finds no row, sets has_rows
                // to false and sends nothing.
                if (resultcode != 0) {
                    return resultcode;
                }
            }
        }
        // Finish
        if (host.send("") != 0)
            return -2;

        // Response
        resultcode = uploadResponse();
        // The empty message sent above ends the table and gets its own reply. For an empty table,
        // it is the only message sent.
        if (resultcode != 0) {
            return resultcode;
        }

        return 0;
    }

    /*
    UPLOAD TICKETLINE
    */
    protected Integer uploadTableTicketline() {
        // Same block protocol as uploadTableTicket for the ticketline table. Each record holds id,
        // ticket_id, product_id, units and price, read from pos.db.ticketline.
        boolean more_rows = true;
        boolean has_rows;
        boolean first_record = true;
        int resultcode;
        String _value;

        // Loop to create (multiple) blocks with x records
        while (more_rows) {
            // Reset request string
            requestLength = 0;

            // Set tablename
            _value = "ticketline";
            System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
            requestLength += _value.length();
            // Set FS
            request[requestLength++] = FS;
            // Set batch
            if (first_record) {
                request[requestLength++] = '1';
            } else {
                request[requestLength++] = '0';
            }
            // Set FS
            request[requestLength++] = FS;
            // Reset flag for rows
            has_rows = false;
            // Create a block with records
            for (int i=0; i < blockSize; i++) {
                // Find first or next in list
                if (first_record) {
                    // The first call starts the ticketline scan; later calls, across all blocks,
                    // continue it.
                    resultcode = pos.db.selectTicketline();
                    first_record = false;
                } else {
                    resultcode = pos.db.selectTicketlineNext();
                }
                if (resultcode == 0) {
                    has_rows = true;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketline.id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketline.ticket_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketline.product_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketline.units);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketline.price);
                    // price is the last value, so it ends with RS instead of US; the RS closing
                    // the final record of a block is dropped before sending.
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set RS
                    request[requestLength++] = RS;
                } else {
                    more_rows = false;
                }
            }

            // If there is a set of records
            if (has_rows) {
                // Remove last RS
                requestLength--;

                // Send table
                if (host.send(request, requestLength) != 0)
                    return -2;

                // Response
                resultcode = uploadResponse();
                // A nonzero reply to any block stops the upload of this table at once, so the
                // finishing empty message is never sent.
                if (resultcode != 0) {
                    return resultcode;
                }
            }
        }
        // Finish
        if (host.send("") != 0)
            return -2;

        // Response
        resultcode = uploadResponse();
        if (resultcode != 0) {
            return resultcode;
        }

        return 0;
    }

    /*
    UPLOAD TICKETLINEATTRIBUTE
    */
    protected Integer uploadTableTicketlineAttribute() {
        // Same block protocol for ticketlineattribute. Each record holds ticketline_id and the
        // attribute value.
        boolean more_rows = true;
        boolean has_rows;
        boolean first_record = true;
        int resultcode;
        String _value;
        byte[] _bytes;

        // Loop to create (multiple) blocks with x records
        while (more_rows) {
            // Reset request string
            requestLength = 0;

            // Set tablename
            _value = "ticketlineattribute";
            System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
            requestLength += _value.length();
            // Set FS
            request[requestLength++] = FS;
            // Set batch
            if (first_record) {
                request[requestLength++] = '1';
            } else {
                request[requestLength++] = '0';
            }
            // Set FS
            request[requestLength++] = FS;
            // Reset flag for rows
            has_rows = false;
            // Create a block with records
            for (int i=0; i < blockSize; i++) {
                // Find first or next in list
                if (first_record) {
                    // The first call starts the attribute scan; later calls continue it.
                    resultcode = pos.db.selectTicketlineAttribute();
                    first_record = false;
                } else {
                    resultcode = pos.db.selectTicketlineAttributeNext();
                }
                if (resultcode == 0) {
                    has_rows = true;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketlineAttribute.ticketline_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.ticketlineAttribute.value);
                    // The value is copied using its encoded byte length, so a character that takes
                    // several bytes is copied in full and requestLength stays correct.
                    _bytes = _value.getBytes();
                    System.arraycopy(_bytes, 0, request, requestLength, _bytes.length);
                    requestLength += _bytes.length;
                    // Set RS
                    request[requestLength++] = RS;
                } else {
                    more_rows = false;
                }
            }

            // If there is a set of records
            if (has_rows) {
                // Remove last RS
                requestLength--;

                // Send table
                if (host.send(request, requestLength) != 0)
                    return -2;

                // Response
                resultcode = uploadResponse();
                // A block is answered before the next one is built, so the shared request buffer
                // can be reset and reused.
                if (resultcode != 0) {
                    return resultcode;
                }
            }
        }
        // Finish
        if (host.send("") != 0)
            return -2;

        // Response
        resultcode = uploadResponse();
        if (resultcode != 0) {
            return resultcode;
        }

        return 0;
    }

    /*
    UPLOAD TAXLINE
    */
    protected Integer uploadTableTaxline() {
        // Same block protocol for taxline. Each record holds id, ticket_id, tax_id, base and
        // amount.
        boolean more_rows = true;
        boolean has_rows;
        boolean first_record = true;
        int resultcode;
        String _value;

        // Loop to create (multiple) blocks with x records
        while (more_rows) {
            // Reset request string
            requestLength = 0;

            // Set tablename
            _value = "taxline";
            System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
            requestLength += _value.length();
            // Set FS
            request[requestLength++] = FS;
            // Set batch
            if (first_record) {
                request[requestLength++] = '1';
            } else {
                request[requestLength++] = '0';
            }
            // Set FS
            request[requestLength++] = FS;
            // Reset flag for rows
            has_rows = false;
            // Create a block with records
            for (int i=0; i < blockSize; i++) {
                // Find first or next in list
                if (first_record) {
                    // The first call starts the taxline scan; later calls continue it.
                    resultcode = pos.db.selectTaxline();
                    first_record = false;
                } else {
                    resultcode = pos.db.selectTaxlineNext();
                }
                if (resultcode == 0) {
                    has_rows = true;

                    // Append fields
                    _value = String.valueOf(pos.db.taxline.id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.taxline.ticket_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.taxline.tax_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.taxline.base);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.taxline.amount);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set RS
                    request[requestLength++] = RS;
                } else {
                    more_rows = false;
                }
            }

            // If there is a set of records
            if (has_rows) {
                // Remove last RS
                requestLength--;

                // Send table
                if (host.send(request, requestLength) != 0)
                    return -2;

                // Response
                resultcode = uploadResponse();
                // Any nonzero reply is passed back to doInBackground, which disconnects and skips
                // the payment upload, so no table is cleared.
                if (resultcode != 0) {
                    return resultcode;
                }
            }
        }
        // Finish
        if (host.send("") != 0)
            return -2;

        // Response
        resultcode = uploadResponse();
        if (resultcode != 0) {
            return resultcode;
        }

        return 0;
    }

    /*
    UPLOAD PAYMENT
    */
    protected Integer uploadTablePayment() {
        // Same block protocol for payment. Each record holds id, ticket_id, name, amount, tip and
        // reference. This upload runs last, and after the host accepts the finishing message, it
        // clears all five sales tables.
        boolean more_rows = true;
        boolean has_rows;
        boolean first_record = true;
        int resultcode;
        String _value;
        byte[] _bytes;

        // Loop to create (multiple) blocks with x records
        while (more_rows) {
            // Reset request string
            requestLength = 0;

            // Set tablename
            _value = "payment";
            System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
            requestLength += _value.length();
            // Set FS
            request[requestLength++] = FS;
            // Set batch
            if (first_record) {
                request[requestLength++] = '1';
            } else {
                request[requestLength++] = '0';
            }
            // Set FS
            request[requestLength++] = FS;
            // Reset flag for rows
            has_rows = false;
            // Create a block with records
            for (int i=0; i < blockSize; i++) {
                // Find first or next in list
                if (first_record) {
                    // The first call starts the payment scan; later calls continue it.
                    resultcode = pos.db.selectPayment();
                    first_record = false;
                } else {
                    resultcode = pos.db.selectPaymentNext();
                }
                if (resultcode == 0) {
                    has_rows = true;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.ticket_id);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.name);
                    // name is copied by byte length, like reference below, so characters that take
                    // several bytes are copied in full.
                    _bytes = _value.getBytes();
                    System.arraycopy(_bytes, 0, request, requestLength, _bytes.length);
                    requestLength += _bytes.length;
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.amount);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.tip);
                    System.arraycopy(_value.getBytes(), 0, request, requestLength, _value.length());
                    requestLength += _value.length();
                    // Set US
                    request[requestLength++] = US;

                    // Append fields
                    _value = String.valueOf(pos.db.payment.reference);
                    _bytes = _value.getBytes();
                    System.arraycopy(_bytes, 0, request, requestLength, _bytes.length);
                    requestLength += _bytes.length;
                    // Set RS
                    request[requestLength++] = RS;
                } else {
                    more_rows = false;
                }
            }

            // If there is a set of records
            if (has_rows) {
                // Remove last RS
                requestLength--;

                // Send table
                if (host.send(request, requestLength) != 0)
                    return -2;

                // Response
                resultcode = uploadResponse();
                // A failure here returns before the truncation below, so the uploaded sales rows
                // are kept.
                if (resultcode != 0) {
                    return resultcode;
                }
            }
        }
        // Finish
        if (host.send("") != 0)
            return -2;

        // Response
        resultcode = uploadResponse();
        if (resultcode != 0) {
            return resultcode;
        }

        // Remove data from table
        pos.db.truncatePayment();
        // The tables are cleared only here, after the host accepted the payment table. Because
        // doInBackground stops at the first failed upload, this point is reached only when all
        // five tables were accepted.
        pos.db.truncateTaxline();
        pos.db.truncateTicketlineAttribute();
        pos.db.truncateTicketline();
        pos.db.truncateTicket();
        pos.syslog("Batch uploaded and cleared");

        return 0;
    }

    /**
     * Reads one reply of the form code<FS>text. "0<FS>..." gives 0; "12<FS>text" stores "text" in
     * hostmessage and returns 12. A missing reply gives -3, and a reply without an FS gives -4.
     */
    protected Integer uploadResponse() {
        String _message;

        _message = host.receive();
        if (_message == null) {
            pos.syslog("Upload response: no response");
            return -3;
        }
        String[] fields = _message.split(String.valueOf(FS),-1);
        if (fields.length < 2) {
            pos.syslog("Upload response: insufficient fields");
            return -4;
        }
        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return hostReturnCode(fields[0]);
        }

        return 0;
    }

    /**
     * Turns a host code string into the task's result; a non-numeric code such as "E1" becomes -4,
     * the same as invalid data.
     */
    private int hostReturnCode(String _code) {
        try {
            return Integer.parseInt(_code);
        } catch (NumberFormatException e) {
            return -4;
        }
    }

    /*
    DOWNLOAD TABLES
    */
    protected Integer downloadTable(String _tablename) {
        // Sends the table name, then loops over batches. Each reply is either code<FS>text, with a
        // nonzero code, or 0<FS>flag<FS>records. A flag of "-1" ends the table with 0, and "1"
        // clears the local table before its records are inserted. After each batch, an empty
        // message asks for the next one.
        String _value;
        String[] fields;
        String[] records;
        int resultcode;

        // In download_only mode, the local table is cleared before the request, so the download
        // replaces its contents.
        if (download_only) {
            // Remove all data from tables
            resultcode = resetTable(_tablename);
        }

        // Send
        resultcode = host.send(_tablename);
        if (resultcode != 0) {
            return -2;
        }

        // Loop for every batch
        do {
            // Receive, format = RETURNCODE[FS]MESSAGE or BATCH[FS]RECORDS (separated by RS)
            _value = host.receive();
            if (_value == null)
                return -3;

            // The limit -1 keeps trailing empty fields, so "0<FS>0<FS>" gives three fields with an
            // empty record string.
            fields = _value.split(String.valueOf(FS), -1);
            if (fields.length < 2) {
                pos.syslog("Download table insufficient fields");
                return -4;
            }

            // Check returncode
            if (!fields[0].equals("0")) {
                hostmessage = fields[1];
                pos.syslog(hostmessage);
                return hostReturnCode(fields[0]);
            }

            // Check if done
            if (fields[1].equals("-1")) {
                // "-1" in the flag position marks the end of the table; no records are expected in
                // that reply.
                return 0;
            }

            // Check fields
            if (fields.length < 3) {
                // Every batch other than the end marker must carry a records part.
                pos.syslog("Download table insufficient fields");
                return -4;
            }

            // Check if resetting
            if (fields[1].equals("1")) {
                // Remove all data from table
                resultcode = resetTable(_tablename);
            }

            // Loop through records
            records = fields[2].split(String.valueOf(RS), -1);
            // Loop for every record
            for (String _record : records) {
                // Parse record
                try {
                    // Each record is handed to the parser for this table, and that parser writes
                    // it to the database or to preferences.
                    switch (_tablename) {
                        case "terminal":
                            resultcode = parseTerminal(_record);
                            break;
                        case "operator":
                            resultcode = parseOperator(_record);
                            break;
                        case "schedule":
                            resultcode = parseSchedule(_record);
                            break;
                        case "category":
                            resultcode = parseCategory(_record);
                            break;
                        case "product":
                            resultcode = parseProduct(_record);
                            break;
                        case "productattribute":
                            resultcode = parseProductAttribute(_record);
                            break;
                        case "productmodgroup":
                            resultcode = parseProductModGroup(_record);
                            break;
                        case "modgroup":
                            resultcode = parseModGroup(_record);
                            break;
                        case "mod":
                            resultcode = parseMod(_record);
                            break;
                        case "discount":
                            resultcode = parseDiscount(_record);
                            break;
                        case "discountcategory":
                            resultcode = parseDiscountCategory(_record);
                            break;
                        case "screengroup":
                            resultcode = parseScreenGroup(_record);
                            break;
                        case "screengroupproduct":
                            resultcode = parseScreenGroupProduct(_record);
                            break;
                        case "taxtype":
                            resultcode = parseTaxType(_record);
                            break;
                        case "tax":
                            resultcode = parseTax(_record);
                            break;
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    // A record with too few values or a bad number becomes -4. For example, an
                    // empty records part splits into one empty record, and parsing its first value
                    // with parseInt fails.
                    resultcode = -4;
                }

                // The first bad record stops the table; records already inserted from earlier
                // batches or earlier in this batch stay in the database.
                if (resultcode != 0) {
                    pos.syslog("Download table parse error");
                    return -4;
                }
            }

            // Send next request
            resultcode = host.send("");
        } while (resultcode == 0);

        // Reached only when asking for the next batch fails, so the result is the send error.
        return -2;
    }

    /**
     * Clears the local table that matches the name; an unknown name clears nothing. It always
     * returns 0.
     */
    protected Integer resetTable(String _tablename) {
        switch (_tablename) {
            // Terminal data lives in shared preferences, and parseTerminal overwrites or removes
            // those keys itself.
            case "terminal":
                // Handled in terminal parse function
                break;
            case "operator":
                pos.db.truncateOperator();
                break;
            case "schedule":
                pos.db.truncateSchedule();
                break;
            case "category":
                pos.db.truncateCategory();
                break;
            case "product":
                pos.db.truncateProduct();
                break;
            case "productattribute":
                pos.db.truncateProductAttribute();
                break;
            case "productmodgroup":
                pos.db.truncateProductModGroup();
                break;
            case "modgroup":
                pos.db.truncateModGroup();
                break;
            case "mod":
                pos.db.truncateMod();
                break;
            case "discount":
                pos.db.truncateDiscount();
                break;
            case "discountcategory":
                pos.db.truncateDiscountCategory();
                break;
            case "screengroup":
                pos.db.truncateScreenGroup();
                break;
            case "screengroupproduct":
                pos.db.truncateScreenGroupProduct();
                break;
            case "taxtype":
                pos.db.truncateTaxType();
                break;
            case "tax":
                pos.db.truncateTax();
                break;
        }

        return 0;
    }

    /**
     * Reads one terminal record of at least 15 US-separated values into shared preferences. Values
     * 0 to 8 are the terminal name and the header and footer lines; values 9 to 12 are not read.
     * Value 13 holds the parameters and value 14 the terminal id. All edits go through one editor,
     * so nothing is stored if an index is out of range before the commit.
     */
    protected Integer parseTerminal(String _record) {
        String[] fields;
        String[] values;
        int i;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        pos.syslog("Table terminal: " + fields[0]);

        // Save settings to shared preferences
        SharedPreferences.Editor editor = pos.preferences.edit();
        // Set standard settings
        editor.putString("TERMINAL", fields[0]);
        editor.putString("HEADER1", fields[1]);
        editor.putString("HEADER2", fields[2]);
        editor.putString("HEADER3", fields[3]);
        editor.putString("HEADER4", fields[4]);
        editor.putString("FOOTER1", fields[5]);
        editor.putString("FOOTER2", fields[6]);
        editor.putString("FOOTER3", fields[7]);
        editor.putString("FOOTER4", fields[8]);

        // Remove configuration keys if they exist in preferences
        String[] keys = {"", "", "", "CFG_PRT_NOT", "CFG_PRT_MOD", "",
                "", "CFG_PRT_SMS", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "CFG_PAY_MOD", "CFG_PAY_TRM", "CFG_PAY_TIP",
                "CFG_PAY_CUR", "CFG_PAY_CRD", "", "", "", "", "",
                "", "", "", "CFG_GUI_LOG", "CFG_GUI_SCH", "CFG_GUI_CUS", "CFG_GUI_CID",
                "CFG_GUI_TBL", "CFG_GUI_SEA", "CFG_GUI_IDL", "CFG_GUI_DIS", "CFG_GUI_TIP", "CFG_GUI_PIC", "CFG_GUI_VOD",
                "CFG_GUI_PRI", "CFG_GUI_CHI", "CFG_GUI_FAS", "CFG_GUI_CHG", "CFG_GUI_TYP", "CFG_GUI_OTP", "CFG_GUI_DRW",
                "CFG_GUI_BUT", "CFG_GUI_APO", "CFG_GUI_POR", "CFG_GUI_SHP", "CFG_GUI_LOY", "CFG_GUI_WTL", "CFG_GUI_SOR",
                "CFG_GUI_PPC", "CFG_GUI_CTT", "CFG_GUI_BAD", "CFG_GUI_SAD", "CFG_GUI_DLV", "CFG_GUI_ONL", "CFG_GUI_BST",
                "CFG_GUI_BFS", "CFG_GUI_CUP", "", "CFG_ONL_ERR", "", "", "CFG_TAX_INC",
                "", "CFG_TND_RND", "", "", "", "", "",
                "", "", ""};
        // The listed configuration keys are removed so that a setting the host no longer sends
        // does not keep its old value. The editor applies all removals before puts at commit, so a
        // key that is also in the parameter list below keeps its new value.
        for (String key : keys) {
            editor.remove(key);
        }

        // Parameters as KEY=VALUE separated by '|'
        values = fields[13].split("\\|");
        // The parameter string is split on '|', which is escaped because split takes a regular
        // expression.
        i = 0;
        while (i < values.length) {
            // Only entries with exactly one '=' are stored. "A=B" stores A as "B", while "A=B=C"
            // and "A=" are skipped; split drops the trailing empty part, so "A=" gives one
            // element.
            String[] field = values[i].split("=");
            if (field.length == 2) {
                pos.syslog("Parameter: " + field[0] + "=" + field[1]);
                editor.putString(field[0], field[1]);
            }
            i++;
        }
        editor.putString("TERMINAL_ID", fields[14]);
        // commit writes synchronously on this background thread, so the settings are on disk
        // before the next table is requested.
        editor.commit();
        return 0;
    }

    /**
     * The values are set on the shared pos.db.operator object, and insertOperator then stores it,
     * so all values must be set before the insert. A non-numeric id or access throws, and
     * downloadTable turns that into -4.
     */
    protected Integer parseOperator(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.operator.id = Integer.parseInt(fields[0]);
        pos.db.operator.login = fields[1];
        pos.db.operator.password = fields[2];
        pos.db.operator.name = fields[3];
        pos.db.operator.access = Integer.parseInt(fields[4]);
        // Add to table
        pos.db.insertOperator();

        return 0;
    }

    protected Integer parseSchedule(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.schedule.id = Integer.parseInt(fields[0]);
        // The operator id must be numeric, while the operator name and every weekday start and end
        // value are stored as the strings received.
        pos.db.schedule.operator_id = Integer.parseInt(fields[1]);
        pos.db.schedule.operator_name = fields[2];
        pos.db.schedule.mon_start = fields[3];
        pos.db.schedule.mon_end = fields[4];
        pos.db.schedule.tue_start = fields[5];
        pos.db.schedule.tue_end = fields[6];
        pos.db.schedule.wed_start = fields[7];
        pos.db.schedule.wed_end = fields[8];
        pos.db.schedule.thu_start = fields[9];
        pos.db.schedule.thu_end = fields[10];
        pos.db.schedule.fri_start = fields[11];
        pos.db.schedule.fri_end = fields[12];
        pos.db.schedule.sat_start = fields[13];
        pos.db.schedule.sat_end = fields[14];
        pos.db.schedule.sun_start = fields[15];
        pos.db.schedule.sun_end = fields[16];
        // The eighteenth value is the sort order and must be numeric; a record with fewer values
        // throws and downloadTable reports -4.
        pos.db.schedule.order = Integer.parseInt(fields[17]);
        // Add to table
        pos.db.insertSchedule();

        return 0;
    }

    protected Integer parseCategory(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.category.id = Integer.parseInt(fields[0]);
        pos.db.category.name = fields[1];
        // An empty parent becomes 0 and any other value is parsed, so "" gives 0 and "7" gives 7.
        if (fields[2].equals("")) {
            pos.db.category.id_parent = 0;
        } else {
            pos.db.category.id_parent = Integer.parseInt(fields[2]);
        }
        // The printer value follows the same rule: empty becomes 0, and anything else must be
        // numeric.
        if (fields[3].equals("")) {
            pos.db.category.printer = 0;
        } else {
            pos.db.category.printer = Integer.parseInt(fields[3]);
        }
        pos.db.category.order = Integer.parseInt(fields[4]);
        pos.db.category.color = fields[5];
        // Add to table
        pos.db.insertCategory();

        return 0;
    }

    protected Integer parseProduct(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.product.id = Integer.parseInt(fields[0]);
        pos.db.product.code = fields[1];
        pos.db.product.name = fields[2];
        pos.db.product.buy = fields[3];
        pos.db.product.sell = fields[4];
        pos.db.product.category_id = Integer.parseInt(fields[5]);
        pos.db.product.tax_type_id = Integer.parseInt(fields[6]);
        pos.db.product.order = Integer.parseInt(fields[7]);
        // Add to table
        pos.db.insertProduct();

        // The dialog is refreshed after every hundredth product (100, 200, ...), so large product
        // tables show progress without an update per record.
        product_count++;
        if ((product_count % 100) == 0) {
            // Update dialog
            publishProgress(pos.getString(R.string.sync_progress_product) + " " + String.valueOf(product_count));
        }

        return 0;
    }

    protected Integer parseProductAttribute(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.productAttribute.product_id = Integer.parseInt(fields[0]);
        pos.db.productAttribute.attribute = Integer.parseInt(fields[1]);
        // Add to table
        pos.db.insertProductAttribute();

        return 0;
    }

    protected Integer parseProductModGroup(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.productModGroup.product_id = Integer.parseInt(fields[0]);
        pos.db.productModGroup.mod_group_id = Integer.parseInt(fields[1]);
        // Add to table
        pos.db.insertProductModGroup();

        return 0;
    }

    protected Integer parseModGroup(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.modGroup.id = Integer.parseInt(fields[0]);
        pos.db.modGroup.name = fields[1];
        pos.db.modGroup.max = Integer.parseInt(fields[2]);
        pos.db.modGroup.order = Integer.parseInt(fields[3]);
        // Add to table
        pos.db.insertModGroup();

        return 0;
    }

    protected Integer parseMod(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.mod.id = Integer.parseInt(fields[0]);
        pos.db.mod.name = fields[1];
        // An empty product id becomes 0; any other value must be numeric. mod_group_id and order
        // have no such fallback.
        if (fields[2].equals("")) {
            pos.db.mod.product_id = 0;
        } else {
            pos.db.mod.product_id = Integer.parseInt(fields[2]);
        }
        pos.db.mod.mod_group_id = Integer.parseInt(fields[3]);
        pos.db.mod.order = Integer.parseInt(fields[4]);
        // Add to table
        pos.db.insertMod();

        return 0;
    }

    protected Integer parseDiscount(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.discount.id = Integer.parseInt(fields[0]);
        // amount and percent are stored as the strings received; only id and product_id are
        // parsed.
        pos.db.discount.product_id = Integer.parseInt(fields[1]);
        pos.db.discount.amount = fields[2];
        pos.db.discount.percent = fields[3];
        // Add to table
        pos.db.insertDiscount();

        return 0;
    }

    protected Integer parseDiscountCategory(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.discountCategory.discount_id = Integer.parseInt(fields[0]);
        pos.db.discountCategory.category_id = Integer.parseInt(fields[1]);
        // Add to table
        pos.db.insertDiscountCategory();

        return 0;
    }

    protected Integer parseScreenGroup(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.screenGroup.id = Integer.parseInt(fields[0]);
        pos.db.screenGroup.color = fields[1];
        pos.db.screenGroup.order = Integer.parseInt(fields[2]);
        // Add to table
        pos.db.insertScreenGroup();

        return 0;
    }

    protected Integer parseScreenGroupProduct(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.screenGroupProduct.screen_group_id = Integer.parseInt(fields[0]);
        pos.db.screenGroupProduct.product_id = Integer.parseInt(fields[1]);
        // Add to table
        pos.db.insertScreenGroupProduct();

        return 0;
    }

    protected Integer parseTaxType(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.taxType.id = Integer.parseInt(fields[0]);
        pos.db.taxType.name = fields[1];
        // Add to table
        pos.db.insertTaxType();

        return 0;
    }

    protected Integer parseTax(String _record) {
        String[] fields;

        // Split values
        fields = _record.split(String.valueOf(US), -1);
        // Set table fields values
        pos.db.tax.id = Integer.parseInt(fields[0]);
        pos.db.tax.name = fields[1];
        // rate is stored as the string received.
        pos.db.tax.rate = fields[2];
        // Cascade is 1 when empty
        if (fields[3].equals("")) {
            // Any non-empty cascade value gives 0; the value itself is not parsed.
            pos.db.tax.cascade = 1;
        } else {
            pos.db.tax.cascade = 0;
        }
        pos.db.tax.order = Integer.parseInt(fields[4]);
        pos.db.tax.tax_type_id = Integer.parseInt(fields[5]);
        // Unlike category, id_parent has no empty-string fallback, so an empty value throws and
        // downloadTable ends the table with -4.
        pos.db.tax.id_parent = Integer.parseInt(fields[6]);
        // Add to table
        pos.db.insertTax();

        return 0;
    }
}
