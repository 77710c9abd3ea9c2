/*
 * Runs the appointment schedule screen inside the POS activity. It loads operator schedule rows
 * from the local Db, asks the host for one day's appointments through HostAppointment tasks, and
 * hands both lists to ScheduleView for drawing. The selected day lives in the year/month/day
 * fields, which the navigation buttons, host requests and new-appointment form all share. While an
 * appointment is open, its values sit in private fields and the form is rebuilt after every
 * prompt. Its ticket lines are mirrored into Db ticket 0 so the order screen can edit them, and
 * saveTicketlines turns them back into a GS/TAB string. Host replies arrive through
 * appointmentGetDone and appointmentCustomerDone.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps the grid state and the appointment being edited in instance fields. The same instance must
 * therefore serve the grid, the form, the prompts and the host callbacks, or values set in one
 * step will not carry over to the next.
 */
public class Schedule {

    // Control characters
    public final char GS = (char) 29; // Group separator
    /**
     * GS splits a ticketlines string into product lines, and TAB splits each line into exactly
     * four fields: product id, units, price and note. appointmentGetDone, loadTicketlines,
     * saveTicketlines and the Pay button all depend on this layout.
     */
    public final char TAB = (char) 9; // Tab character


    /**
     * The owning activity. Every view lookup, Db query, preference, string resource and host task
     * goes through it, and its setContentView replaces the whole screen.
     */
    private MainActivity pos;

    /**
     * Fetched once in the constructor and used only by clickSound.
     */
    AudioManager audioManager;

    /**
     * Alias of this, passed to ScheduleView.show on every redraw in displaySchedule.
     */
    private Schedule self = this;

    public Schedule (MainActivity parent) {

        // Initialize pos
        pos = parent;

        // getSystemService returns a generic Object, so the result is cast to AudioManager for
        // playSoundEffect.
        audioManager = (AudioManager) pos.getSystemService(Context.AUDIO_SERVICE);

    }


    // **** Schedule Grid

    private int year, month, day;
    /**
     * Read from preferences in showScheduleDate with defaults of 4 columns and 12 rows. The header
     * selectors limit columns to 1–12 and rows to multiples of 4 from 4 to 48.
     */
    private int columns, rows;
    /**
     * Set to -1 on each full reload in showScheduleDate. Otherwise they hold the last values given
     * to offsets, columnHeader, rowHeader, appointmentNew or appointmentEdit, and displaySchedule
     * passes them to ScheduleView.show.
     */
    private int columnOffset, rowOffset;
    /**
     * 0 or 1. cornerHeader persists it under SCHEDULE_SCROLL_DISABLE, and showScheduleDate reads
     * it back.
     */
    private int scroll_disabled;

    /**
     * One cloned Db.Schedule per row returned by selectSchedule, in query order. It is rebuilt
     * from scratch on each showScheduleDate.
     */
    private List<Db.Schedule> schedule_list;

    /**
     * Resets the selected day to today before a full reload. The Cancel button on a new
     * appointment and the error paths of the customer lookup also return here.
     */
    public void showSchedule() {

        // Initialize day
        Calendar calendar = Calendar.getInstance();
        // month holds Calendar's zero-based month. Every string sent to the host or shown on the
        // form adds 1, so index 0 becomes "01".
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Refresh schedule
        showScheduleDate();

    }

    /**
     * Full reload: it rereads the grid preferences and schedule rows for the current
     * year/month/day, draws the grid, then starts the host request for that day's appointments.
     */
    public void showScheduleDate() {

        // Preference defaults apply only when the key has never been written. columnHeader,
        // rowHeader and cornerHeader write these keys.
        columns = pos.preferences.getInt("SCHEDULE_COLUMNS",4);
        rows = pos.preferences.getInt("SCHEDULE_ROWS",12);
        scroll_disabled = pos.preferences.getInt("SCHEDULE_SCROLL_DISABLE",0);

        // A fresh list on each call keeps rows from an earlier load from piling up.
        schedule_list = new ArrayList<Db.Schedule>();

        // Cursor pattern: a 0 return means a row has been loaded into the shared pos.db.schedule
        // object. Each row is cloned because the next selectScheduleNext call reuses that object.
        // Without the clone, the list would hold the same object many times.
        if (pos.db.selectSchedule() == 0) {

            Db.Schedule schedule = (Db.Schedule)pos.db.schedule.clone();
            schedule_list.add(schedule);

            while(pos.db.selectScheduleNext() == 0) {

                schedule = (Db.Schedule) pos.db.schedule.clone();
                schedule_list.add(schedule);

            }

        }

        // -1 marks a fresh load. Offsets remembered from the previous screen are discarded here,
        // not in displaySchedule, so ordinary redraws keep them.
        columnOffset = -1;
        rowOffset = -1;

        // The grid is drawn before the appointments arrive. It shows appointment_list as it stands
        // (null on the first show, or the previous day's list) until appointmentGetDone stores the
        // reply and draws again.
        displaySchedule();

        appointmentGet();

    }

    /**
     * Rebuilds the whole grid screen from the current fields. Because setContentView inflates new
     * views, every listener has to be attached again on each call, which is why refreshes go
     * through this method.
     */
    private void displaySchedule() {

        // Scanning is stopped before the layout is replaced by the schedule screen.
        pos.stopScan();

        pos.setContentView(R.layout.schedule);

        Button btnCancel = pos.findViewById(R.id.cancel);

        // Leaves the schedule for the invoice screen. No schedule state is cleared, so the fields
        // still hold the last day and appointment.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pos.showInvoices();
            }
        });

        // Opens the dialog that offers the availability search and the customer appointment
        // lookup.
        Button btnAppointment = pos.findViewById(R.id.appointment_functions);
        btnAppointment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptAppointmentFunctions();

            }
        });

        Button btnPage = pos.findViewById(R.id.page);
        // Paging is handled entirely by ScheduleView. This class only forwards the tap to the view
        // currently in the layout.
        btnPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ScheduleView schedule = pos.findViewById(R.id.schedule);

                schedule.page();

            }
        });

        Button btnNext = pos.findViewById(R.id.next);
        // Next moves one day forward. Each of the five navigation buttons follows the same
        // pattern: rebuild a Calendar from the fields, shift it, copy the fields back, relabel the
        // date button and request that day's appointments.
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                // Calendar.add normalises month and year boundaries, so the last day of a month
                // moves into the next month, and of the last month into the next year. The time
                // fields do not affect the day arithmetic.
                cal.set(year,month,day,0,0);
                cal.add(Calendar.DAY_OF_YEAR, 1);

                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                // Date
                Date newDate = cal.getTime();
                // The pattern gives the abbreviated weekday, abbreviated month and two-digit day
                // in the default locale. The same pattern is used in every place a date label is
                // built.
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                String date_text = format.format(newDate);
                Button btnDate = pos.findViewById(R.id.date);
                // Only the label changes at once. The grid keeps the old day's appointments until
                // appointmentGetDone redraws it, and if pos.login is null appointmentGet sends
                // nothing and the grid stays as it was.
                btnDate.setText(date_text);

                // Refresh
                appointmentGet();

            }
        });

        Button btnPrev = pos.findViewById(R.id.prev);
        // Prev moves one day back with the same steps as Next.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day,0,0);
                cal.add(Calendar.DAY_OF_YEAR, -1);

                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                // Date
                Date newDate = cal.getTime();
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                String date_text = format.format(newDate);
                Button btnDate = pos.findViewById(R.id.date);
                btnDate.setText(date_text);

                // Refresh
                appointmentGet();

            }
        });

        Button btnNext7 = pos.findViewById(R.id.next7);
        // Moves forward seven days, crossing month or year ends as needed.
        btnNext7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day,0,0);
                cal.add(Calendar.DAY_OF_YEAR, 7);

                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                // Date
                Date newDate = cal.getTime();
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                String date_text = format.format(newDate);
                Button btnDate = pos.findViewById(R.id.date);
                btnDate.setText(date_text);

                // Refresh
                appointmentGet();

            }
        });

        Button btnPrev7 = pos.findViewById(R.id.prev7);
        // Moves back seven days.
        btnPrev7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day,0,0);
                cal.add(Calendar.DAY_OF_YEAR, -7);

                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                // Date
                Date newDate = cal.getTime();
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                String date_text = format.format(newDate);
                Button btnDate = pos.findViewById(R.id.date);
                btnDate.setText(date_text);

                // Refresh
                appointmentGet();

            }
        });

        Button btnToday = pos.findViewById(R.id.today);
        // Today reads the current date directly, so no Calendar arithmetic on the fields is
        // needed.
        btnToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();

                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                // Date
                Date newDate = cal.getTime();
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                String date_text = format.format(newDate);
                Button btnDate = pos.findViewById(R.id.date);
                btnDate.setText(date_text);

                // Refresh
                appointmentGet();

            }
        });

        // Date
        Calendar cal = Calendar.getInstance();
        // Builds the initial date label from the fields, so every redraw shows the day the grid is
        // on.
        cal.set(year,month,day,0,0);
        Date newDate = cal.getTime();
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
        String date_text = format.format(newDate);
        Button btnDate = pos.findViewById(R.id.date);
        btnDate.setText(date_text);
        // The date button opens a picker preset to the selected day. OK jumps straight to the
        // chosen day.
        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Dialog dialog = new PosngoDialog(pos);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.prompt_date);

                final DatePicker picker = dialog.findViewById(R.id.date);
                // DatePicker uses the same zero-based month as Calendar, so the fields are passed
                // through without adjustment.
                picker.updateDate(year, month, day);

                Button no_button = dialog.findViewById(R.id.cancel);
                no_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button ok_button = dialog.findViewById(R.id.ok);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Reading the picker overwrites the grid day. Only the label and
                        // appointments refresh here; schedule rows are not reloaded.
                        year = picker.getYear();
                        month = picker.getMonth();
                        day = picker.getDayOfMonth();

                        // Date
                        Calendar cal = Calendar.getInstance();
                        cal.set(year,month,day,0,0);
                        Date newDate = cal.getTime();
                        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
                        String date_text = format.format(newDate);
                        Button btnDate = pos.findViewById(R.id.date);
                        btnDate.setText(date_text);

                        // Refresh
                        appointmentGet();

                    }
                });

                // Set Window Size
                dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

                // Back presses and outside touches are blocked, so the dialog closes only through
                // Cancel or OK.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                dialog.show();

            }
        });

        // Refresh schedule
        ScheduleView schedule = pos.findViewById(R.id.schedule);
        // Everything the view needs is passed in on every redraw. appointment_list may be null or
        // belong to the previous day, as described at showScheduleDate.
        schedule.show(self, columns, rows, scroll_disabled, year, month, day, schedule_list, appointment_list, columnOffset, rowOffset);

    }


    // **** Appointments

    // **** Appointment Get
    private List<HostAppointment.Appointment> appointment_list;

    /**
     * Requests appointments for the selected day only while pos.login is set. The date goes out as
     * year-month-day with month+1, so month field 0 and day 5 give a string ending in "-01-05".
     */
    private void appointmentGet() {

        if(pos.login !=null) {

            HostAppointment hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentget");
            hostAppointment.appointmentDate = String.format("%d-%02d-%02d", year, month + 1, day);
            // THREAD_POOL_EXECUTOR lets the task run in parallel, instead of queueing behind other
            // AsyncTasks on the default serial executor.
            hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * On a non-zero code it only shows the message; appointment_list and the screen are left
     * unchanged. On success it stores the list, fills ticketline_first and ticketline_units on
     * each appointment, and redraws the grid.
     */
    public void appointmentGetDone(int code, String message, List<HostAppointment.Appointment> list) {

        // Display message on non-zero return code
        if (code != 0) {

            pos.confirmation(message);

            return;
        }

        // The list is kept by reference, and the loop below writes the derived fields into the
        // same appointment objects that ScheduleView receives.
        appointment_list = list;
        for (int i = 0; i < list.size(); i++) {

            HostAppointment.Appointment appointment = list.get(i);

            // An empty ticketlines string leaves ticketline_first and ticketline_units as the host
            // sent them.
            if (appointment.ticketlines.length() > 0) {

                // A TAB after the first character marks the GS/TAB layout. Anything else,
                // including a plain comma list, takes the older branch below.
                if (appointment.ticketlines.indexOf(TAB) > 0) {

                    appointment.ticketline_first = "";
                    appointment.ticketline_units = 0;
                    // The -1 limit keeps trailing empty strings, so a line with an empty note
                    // still splits into four fields.
                    String[] productlines = appointment.ticketlines.split(String.valueOf(GS), -1);

                    for (String productline : productlines) {
                        String[] product = productline.split(String.valueOf(TAB), -1);

                        // Lines without exactly four fields are skipped. They add neither a name
                        // nor units.
                        if(product.length == 4) {

                            if(appointment.ticketline_first.equals("")) {
                                // selectProductWhereId reads its key from pos.db.product.id and
                                // loads the result into pos.db.product. The name is taken only for
                                // the first valid line.
                                pos.db.product.id = Integer.parseInt(product[0]);
                                pos.db.selectProductWhereId();

                                appointment.ticketline_first = pos.db.product.name;
                            }
                            // Units add up across lines. For example, "12 TAB 2 TAB 5.00 TAB" GS
                            // "7 TAB 1 TAB 3.00 TAB x" yields the name of product 12 and 3 units.
                            appointment.ticketline_units = appointment.ticketline_units + Integer.parseInt(product[1]);

                        }

                    }

                } else {

                    // Upgrade Old Style

                    String[] products = appointment.ticketlines.split(",");

                    // In the comma layout, the first id names the appointment and each id counts
                    // as one unit. For example, "4,4,9" gives the name of product 4 and 3 units.
                    pos.db.product.id = Integer.parseInt(products[0]);
                    pos.db.selectProductWhereId();

                    appointment.ticketline_first = pos.db.product.name;
                    appointment.ticketline_units = products.length;

                }
            }
        }

        // Refresh Schedule
        displaySchedule();

    }


    // **** Offsets
    public void offsets(int column, int row) {

        // Only records the offsets. They take effect on the next displaySchedule, and the next
        // showScheduleDate resets them to -1.
        columnOffset = column;
        rowOffset = row;

    }


    // **** Schedule Options

    public void cornerHeader(int column, int row) {

        // Asks whether grid scrolling should be disabled. Either answer stores 0 or 1, persists it
        // and redraws the grid.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_scroll_disable);

        Button no_button = dialog.findViewById(R.id.no);
        no_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                scroll_disabled = 0;
                SharedPreferences.Editor editor = pos.preferences.edit();
                editor.putInt("SCHEDULE_SCROLL_DISABLE", scroll_disabled);
                // commit writes synchronously, so the value is stored before the redraw and before
                // any later showScheduleDate reads it.
                editor.commit();

                // Refresh Schedule
                displaySchedule();

            }
        });

        Button yes_button = dialog.findViewById(R.id.yes);
        yes_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                scroll_disabled = 1;
                SharedPreferences.Editor editor = pos.preferences.edit();
                editor.putInt("SCHEDULE_SCROLL_DISABLE", scroll_disabled);
                editor.commit();

                // Refresh Schedule
                displaySchedule();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        // This dialog is not marked non-cancelable, so Back or an outside touch closes it with the
        // setting unchanged.
        dialog.show();

    }

    public void columnHeader(int column, int row) {

        // The tapped header position is stored first, so the redraw after a choice keeps the same
        // offsets.
        columnOffset = column;
        rowOffset = row;

        List<SelectorItem> items = new ArrayList<SelectorItem>();

        // Offers 1 to 12 columns; each item's id is the column count it sets.
        for(int i = 1; i <= 12; i++) {

            SelectorItem item = new SelectorItem();
            item.id = i;
            item.name = String.valueOf(i);

            items.add(item);
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.appointment_columns));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem item = (SelectorItem) parent.getItemAtPosition(position);

                // The chosen count is persisted before the redraw, so later full reloads in
                // showScheduleDate read the same value.
                columns = item.id;

                SharedPreferences.Editor editor = pos.preferences.edit();
                editor.putInt("SCHEDULE_COLUMNS", columns);
                editor.commit();

                // Refresh Schedule
                displaySchedule();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }

    public void rowHeader(int column, int row) {

        columnOffset = column;
        rowOffset = row;

        List<SelectorItem> items = new ArrayList<SelectorItem>();

        // Offers row counts in steps of four. For example, i = 3 gives id 12, the default, and i =
        // 12 gives 48.
        for(int i = 1; i <= 12; i++) {

            SelectorItem item = new SelectorItem();
            item.id = i*4;
            item.name = String.valueOf(item.id);

            items.add(item);
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.appointment_rows));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem item = (SelectorItem) parent.getItemAtPosition(position);

                // Persisted under SCHEDULE_ROWS like the column count, then the grid is redrawn
                // with the current offsets.
                rows = item.id;

                SharedPreferences.Editor editor = pos.preferences.edit();
                editor.putInt("SCHEDULE_ROWS", rows);
                editor.commit();

                // Refresh Schedule
                displaySchedule();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Timecell Selected

    public void clickSound() {

        // Plays the system key-click effect through the AudioManager obtained in the constructor.
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

    }

    // **** Create New Appointment

    private int appointment_id;
    /**
     * The fields from appointment_id to ticketlines hold the working copy of the open appointment.
     * appointmentNew or appointmentEdit fills them, each prompt changes one field and calls
     * showAppointment, and the confirm button sends them to the host. An appointment_id of 0 marks
     * an appointment not yet created.
     */
    private int operator_id;
    private String operator_name;
    /**
     * -1 means no customer has been chosen yet. customerDone replaces it when the Customer screen
     * reports back.
     */
    private int customer_id;
    private String customer_name, customer_reference;
    /**
     * Kept as a year-month-day string, separate from the grid's year/month/day fields. promptDate
     * changes only this string.
     */
    private String date;
    /**
     * Type ids match promptType and getTypeName. -1 on a new appointment shows an empty type name,
     * and 0 or 100 and above hide the customer line on the form.
     */
    private int type;
    /**
     * 1 means invoiced. showAppointment disables most controls for that status, and the Pay button
     * sends 1 to the host.
     */
    private int status;
    /**
     * Both are 24-hour "HH:mm" strings. end is always recomputed from start and duration after a
     * time or duration change.
     */
    private String start, end;
    private String duration;
    private String note;
    /**
     * Either the GS/TAB layout or an older comma list of product ids. It is empty for a new
     * appointment.
     */
    private String ticketlines;

    /**
     * Starts a new appointment on the tapped schedule row and time cell. The operator comes from
     * the row, the date from the grid day, and everything else from defaults.
     */
    public void appointmentNew(Db.Schedule schedule, int hour, int minute, int col_offset, int row_offset) {

        // Stores the caller's offsets so the grid reopens at the same place after the form is
        // left.
        columnOffset = col_offset;
        rowOffset = row_offset;

        pos.syslog("Schedule New appointment");

        // 0 makes the form show Create, hide Pay, and turn Delete into Cancel.
        appointment_id = 0;

        operator_id = schedule.operator_id;
        operator_name = schedule.operator_name;

        customer_id = -1;
        customer_name = "";
        customer_reference = "";

        // %4d pads the year to four characters and month+1 converts Calendar's zero-based month.
        date = String.format("%4d-%02d-%02d", year, month+1, day);

        type = -1;

        status = 0;

        // For example, hour 9 and minute 30 give start "09:30" and, with the default 15 minutes,
        // end "09:45".
        start = String.format("%02d:%02d", hour, minute);
        duration = "00:15";

        end = endFromDuration(start,duration);

        note = "";

        ticketlines = "";

        showAppointment();

    }

    // **** Edit Existing Appointment

    public void appointmentEdit(Db.Schedule schedule, HostAppointment.Appointment appointment, int col_offset, int row_offset) {

        // Copies the tapped appointment into the working fields. The form's duration is derived
        // from start and end rather than stored.
        columnOffset = col_offset;
        rowOffset = row_offset;

        pos.syslog("Schedule Edit appointment");

        appointment_id = appointment.appointment_id;

        operator_id = appointment.operator_id;
        operator_name = appointment.operator_name;

        customer_id = appointment.customer_id;
        customer_name = appointment.customer_name;
        customer_reference = appointment.customer_reference;

        date = appointment.date;

        type = appointment.type;
        status = appointment.status;

        start = appointment.start;
        end = appointment.end;
        // For example, start 09:30 and end 10:15 give duration 00:45, which endFromDuration turns
        // back into the same end.
        duration = durationFromEnd(start,end);

        note = appointment.note;

        ticketlines = appointment.ticketlines;

        showAppointment();

    }


    /**
     * Rebuilds the appointment form from the working fields and rewires every control. On each
     * call it also rebuilds Db ticket 0 from ticketlines and lists those rows, so every prompt
     * that ends here shows current data.
     */
    private void showAppointment() {

        pos.setContentView(R.layout.appointment);

        Button btnConfirm = pos.findViewById(R.id.done);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                HostAppointment hostAppointment;

                // An id of 0 sends a create request, and any other id sends an update. The same
                // field set goes out either way.
                if (appointment_id == 0) {

                    hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentcreate");

                } else {

                    hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentupdate");

                }

                // Appointment definition
                hostAppointment.appointment.appointment_id = appointment_id;
                hostAppointment.appointment.operator_id = operator_id;
                hostAppointment.appointment.customer_id = customer_id;
                hostAppointment.appointment.date = date;
                hostAppointment.appointment.type = type;
                hostAppointment.appointment.status = status;
                hostAppointment.appointment.start = start;
                hostAppointment.appointment.end = end;
                hostAppointment.appointment.note = note;
                hostAppointment.appointment.ticketlines = ticketlines;

                // Refresh Date
                hostAppointment.appointmentDate = String.format("%d-%02d-%02d", year, month + 1, day);

                // This handler changes no screen itself. It only starts the background request.
                hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        if(appointment_id == 0) {
            btnConfirm.setText(pos.getString(R.string.create));
        }

        Button btnInvoiceItems = pos.findViewById(R.id.invoice_items);
        btnInvoiceItems.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The order screen edits Db ticket 0, which loadTicketlines filled from this
                // appointment. saveTicketlines turns those rows back into the ticketlines string.
                pos.trans.orderMode = Trans.OrderMode.ORDER_MODE_SCHEDULE;

                pos.db.ticket.id = 0;
                pos.db.ticket.customer_name = "";
                pos.db.ticket.options = "";

                pos.showOrder();

            }
        });
        // Invoiced appointments (status 1) cannot have their items changed. The same rule disables
        // operator, date, time, duration and note below.
        if(status==1) { btnInvoiceItems.setEnabled(false); }

        Button btnPay = pos.findViewById(R.id.appointment_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // While pos.trans reports disabled, payment is refused with a message and nothing
                // is sent to the host.
                if (pos.trans.isDisabled()) {

                    String disable_message = pos.getString(R.string.daily_batch_sync);

                    pos.confirmation(disable_message);

                    return;

                }

                // Start Order
                if(ticketlines.indexOf(TAB) > 0) {

                    // The GS/TAB layout passes full lines with units, price and note to
                    // newTicketOrder. The comma layout goes to newTicketSchedule with just the
                    // ids.
                    pos.trans.newTicketOrder(customer_id, customer_name, customer_reference, "", operator_id, ticketlines);

                } else {

                    pos.trans.newTicketSchedule(customer_id, customer_name, operator_id, ticketlines);

                }

                // Show order
                pos.showOrder();

                // Update appointment as invoiced
                HostAppointment hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentupdate");

                // Appointment definition
                hostAppointment.appointment.appointment_id = appointment_id;
                // The update sends status 1 to mark the appointment invoiced. The local status
                // field stays unchanged, and the order screen is already shown.
                hostAppointment.appointment.operator_id = operator_id;
                hostAppointment.appointment.customer_id = customer_id;
                hostAppointment.appointment.date = date;
                hostAppointment.appointment.type = type;
                hostAppointment.appointment.status = 1;  // Status 1 = invoiced
                hostAppointment.appointment.start = start;
                hostAppointment.appointment.end = end;
                hostAppointment.appointment.note = note;
                hostAppointment.appointment.ticketlines = ticketlines;

                hostAppointment.appointmentDate = "";

                hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
        // A new appointment has nothing to invoice yet, so Pay is hidden until it has been
        // created.
        if(appointment_id == 0) {
            btnPay.setVisibility(View.GONE);
        }
        if(status==1) { btnPay.setEnabled(false); }

        Button btnDelete = pos.findViewById(R.id.appointment_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // For a new appointment this acts as Cancel and returns to the grid through
                // showSchedule, which also resets the day to today. Existing appointments go
                // through a confirmation first.
                if(appointment_id == 0) {
                    showSchedule();
                } else {
                    confirmDelete();
                }

            }
        });
        if(appointment_id == 0) {
            btnDelete.setText(pos.getString(R.string.cancel));
        }

        TextView txtOperator = pos.findViewById(R.id.appointment_operator);
        txtOperator.setText(operator_name);
        txtOperator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // false makes promptOperator return to this form instead of the availability
                // search.
                promptOperator(false);

            }
        });
        if(status==1) { txtOperator.setEnabled(false); }

        TextView txtType = pos.findViewById(R.id.appointment_type);
        txtType.setText(getTypeName(type));
        txtType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptType();

            }
        });

        TextView txtCustomer = pos.findViewById(R.id.appointment_customer);
        txtCustomer.setText(customer_name + "\n" + customer_reference);
        txtCustomer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Confirm that an existing customer
                if(appointment_id == 0) {

                    // New appointments pick a customer through the search prompt. Existing ones
                    // fetch their current customer by id. Both set CUSTOMER_MODE_SCHEDULE first.
                    pos.trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_SCHEDULE;

                    pos.customer.promptCustomer();

                } else {

                    pos.trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_SCHEDULE;

                    pos.customer.customerGet(customer_id);

                }

            }
        });
        // Together with the check after the status line, this hides the customer line when type is
        // 0 or at least 100, e.g. the types 100 and 101 offered in promptType.
        if(type==0 || type>100) { txtCustomer.setVisibility(View.GONE); }

        TextView txtStatus = pos.findViewById(R.id.appointment_status);
        txtStatus.setText(getStatusName(status));
        txtStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptStatus();

            }
        });
        if(type==0 || type>=100) { txtCustomer.setVisibility(View.GONE); }

        TextView txtDate = pos.findViewById(R.id.appointment_date);
        txtDate.setText(date);
        txtDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptDate();

            }
        });
        if(status==1) { txtDate.setEnabled(false); }

        TextView txtTime = pos.findViewById(R.id.appointment_time);
        // start is stored in 24-hour form; formatTime shows it in 12-hour form with AM or PM.
        txtTime.setText(formatTime(start));
        txtTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptTime();

            }
        });
        if(status==1) { txtTime.setEnabled(false); }

        TextView txtDuration = pos.findViewById(R.id.appointment_duration);
        txtDuration.setText(duration);
        txtDuration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptDuration(false);

            }
        });
        if(status==1) { txtDuration.setEnabled(false); }

        TextView txtNote = pos.findViewById(R.id.appointment_note);
        txtNote.setText(note);
        txtNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptNote();

            }
        });
        if(status==1) { txtNote.setEnabled(false); }

        // Show ticketlines
        loadTicketlines();
        // loadTicketlines has just rebuilt Db ticket 0 from the string, so the list shows exactly
        // the appointment's items.
        showOrderDetails();

    }


    // ****
    // Called by Customer
    public void customerDone(HostCustomer.Customer customer) {

        // Update Customer
        if(customer != null) {
            // A null customer keeps the previous customer fields, but the form is rebuilt either
            // way.
            customer_id = customer.customer_id;
            customer_name = customer.name;
            customer_reference = customer.reference;
        }

        showAppointment();

    }

    // ****

    public void confirmDelete() {

        // Confirms deletion of an existing appointment. OK sends a delete request for
        // appointment_id along with the grid's selected day.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        TextView txtMessage =  dialog.findViewById(R.id.confirm);
        txtMessage.setText(pos.getString(R.string.confirm_delete_appointment));

        Button btnCancel = dialog.findViewById((R.id.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        Button btnOK = dialog.findViewById(R.id.ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

                HostAppointment hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentdelete");
                hostAppointment.appointment.appointment_id = appointment_id;

                // Like the other host requests, the date is built from the grid fields with
                // month+1, not from the appointment's own date string.
                hostAppointment.appointmentDate = String.format("%d-%02d-%02d", year, month + 1, day);

                hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Order Details

    public void showOrderDetails() {

        // Collects ticket 0's rows. As with schedule rows, each one is cloned because
        // pos.db.ticketline is reused by selectTicketlineNext.
        List<Db.Ticketline> ticketlines = new ArrayList<>();

        // ticket_id and seat set on the shared ticketline object are the query inputs for
        // selectTicketlineWhereTicketId.
        pos.db.ticketline.ticket_id = 0;
        pos.db.ticketline.seat = 0;

        if(pos.db.selectTicketlineWhereTicketId()==0) {

            Db.Ticketline ticketline = (Db.Ticketline) pos.db.ticketline.clone();
            ticketlines.add(ticketline);

            while (pos.db.selectTicketlineNext() == 0) {

                ticketline = (Db.Ticketline) pos.db.ticketline.clone();
                ticketlines.add(ticketline);

            }

        }

        // Display the data
        ListView lsv = pos.findViewById(R.id.list_details);
        lsv.setAdapter(new DetailAdapter(pos, ticketlines));

        // Tapping any row opens the order screen, not an editor for that single line.
        lsv.setOnItemClickListener(new OnItemClickListenerDetail());

    }

    /**
     * Prepares and opens the order screen for Db ticket 0 in schedule mode, with the same steps as
     * the Invoice Items button. The tapped position is not used.
     */
    private class OnItemClickListenerDetail implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            pos.trans.orderMode = Trans.OrderMode.ORDER_MODE_SCHEDULE;

            pos.db.ticket.id = 0;
            pos.db.ticket.customer_name = "";
            pos.db.ticket.options = "";

            pos.showOrder();

        }

    }

    // **** Ticketline functions

    public void clearTicketlines() {

        // Delete Child Records
        pos.db.deleteTaxlineWhereTicketId(0);
        // Together with the taxline delete above, this removes the child rows of ticket 0 before
        // its ticketlines, leaving the ticket empty for loadTicketlines to refill.
        pos.db.deleteTicketlineModWhereTicketId(0);
        pos.db.deleteTicketlineAttributeWhereTicketId(0);

        // Delete Ticketlines
        pos.db.deleteTicketlineWhereTicketId(0);

    }

    /**
     * Empties Db ticket 0, then inserts one ticketline per product in the ticketlines field.
     * Because it clears first, calling it on every showAppointment never duplicates lines.
     */
    public void loadTicketlines() {

        // Clear existing ticketlines
        clearTicketlines();

        // Uses the same layout test as appointmentGetDone: a TAB after the first character means
        // the GS/TAB layout.
        if(ticketlines.indexOf(TAB) > 0) {

            String[] productlines = ticketlines.split(String.valueOf(GS), -1);

            for (String productline : productlines) {
                String[] product = productline.split(String.valueOf(TAB), -1);

                if(product.length == 4) {

                    // The product lookup supplies the tax type, code and name. Units, price and
                    // note come from the stored line, so the saved price is kept even if the
                    // product's sell price differs.
                    pos.db.product.id = Integer.parseInt(product[0]);
                    pos.db.selectProductWhereId();

                    pos.db.ticketline.ticket_id = 0;
                    pos.db.ticketline.product_id = pos.db.product.id;
                    pos.db.ticketline.tax_type_id = pos.db.product.tax_type_id;
                    pos.db.ticketline.units = Integer.parseInt(product[1]);
                    pos.db.ticketline.price = product[2];
                    pos.db.ticketline.code = pos.db.product.code;
                    pos.db.ticketline.name = pos.db.product.name;
                    pos.db.ticketline.note = product[3];
                    pos.db.ticketline.ticketline_id_parent = 0;
                    pos.db.ticketline.seat = 1;
                    pos.db.ticketline.printed = 0;
                    pos.db.ticketline.state = 0;

                    pos.db.insertTicketline();

                }

            }

        } else {

            // An empty string inserts nothing and leaves ticket 0 empty.
            if(ticketlines.length() > 0) {

                // In the comma layout, each id becomes one unit at the product's current sell
                // price with an empty note. A repeated id becomes separate lines.
                String[] products = ticketlines.split(String.valueOf(','),-1);

                for (String product : products) {

                    pos.db.product.id = Integer.parseInt(product);

                    pos.db.selectProductWhereId();

                    pos.db.ticketline.ticket_id = 0;
                    pos.db.ticketline.product_id = pos.db.product.id;
                    pos.db.ticketline.tax_type_id = pos.db.product.tax_type_id;
                    pos.db.ticketline.units = 1;
                    pos.db.ticketline.price = pos.db.product.sell;
                    pos.db.ticketline.code = pos.db.product.code;
                    pos.db.ticketline.name = pos.db.product.name;
                    pos.db.ticketline.note = "";
                    pos.db.ticketline.ticketline_id_parent = 0;
                    pos.db.ticketline.seat = 1;
                    pos.db.ticketline.printed = 0;
                    pos.db.ticketline.state = 0;

                    pos.db.insertTicketline();

                }

            }

        }

    }

    /**
     * Serialises ticket 0's rows back into ticketlines, then redraws the form, which reloads Db
     * ticket 0 from the new string.
     */
    public void saveTicketlines() {

        // Starting from an empty string means that when ticket 0 has no rows the result is "",
        // which loadTicketlines treats as no items.
        ticketlines = "";

        // Add Records
        pos.db.ticketline.ticket_id = 0;
        pos.db.ticketline.seat = 0;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {

            // The first row is written without a leading GS. Each later row is prefixed with GS,
            // so separators appear only between lines. For example, two rows give "12 TAB 2 TAB
            // 5.00 TAB" GS "7 TAB 1 TAB 3.00 TAB x".
            ticketlines = ticketlines + pos.db.ticketline.product_id;
            ticketlines = ticketlines + TAB;
            ticketlines = ticketlines + pos.db.ticketline.units;
            ticketlines = ticketlines + TAB;
            ticketlines = ticketlines + pos.db.ticketline.price;
            ticketlines = ticketlines + TAB;
            ticketlines = ticketlines + pos.db.ticketline.note;

            while (pos.db.selectTicketlineNext() == 0) {

                ticketlines = ticketlines + GS;
                ticketlines = ticketlines + pos.db.ticketline.product_id;
                ticketlines = ticketlines + TAB;
                ticketlines = ticketlines + pos.db.ticketline.units;
                ticketlines = ticketlines + TAB;
                ticketlines = ticketlines + pos.db.ticketline.price;
                ticketlines = ticketlines + TAB;
                ticketlines = ticketlines + pos.db.ticketline.note;

            }

        }

        showAppointment();

    }


    // **** Operator
    public void promptOperator(boolean search) {

        // In search mode, a blank entry with id 0 comes first. It matches the operator_id of 0 set
        // when the availability search starts.
        List<SelectorItem> items = new ArrayList<SelectorItem>();

        if(search == true) {
            SelectorItem item = new SelectorItem();
            item.id = 0;
            item.name = "";
            items.add(item);
        }

        // Each schedule row adds one entry with that row's operator id and name, in query order.
        if(pos.db.selectSchedule() == 0) {

            SelectorItem item = new SelectorItem();
            item.id = pos.db.schedule.operator_id;
            item.name = pos.db.schedule.operator_name;

            items.add(item);

            while (pos.db.selectScheduleNext() == 0) {

                item = new SelectorItem();
                item.id = pos.db.schedule.operator_id;
                item.name = pos.db.schedule.operator_name;

                items.add(item);

            }

        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.operator));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selected = (SelectorItem) parent.getItemAtPosition(position);

                // Update Globals
                operator_id = selected.id;
                // The form's operator fields are overwritten in both modes, including by the blank
                // search entry.
                operator_name = selected.name;

                // Update operator appointment
                if(search == true) {
                    // The availability dialog was dismissed when this prompt opened, so it is
                    // reopened here with the new operator.
                    promptAvailable();
                } else {
                    showAppointment();
                }

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Type
    public void promptType() {

        // Offers a fixed list of type ids. They must stay in step with getTypeName, or a chosen
        // type will show an empty name on the form.
        List<SelectorItem> items = new ArrayList<SelectorItem>();

        SelectorItem selectorItem;

        selectorItem = new SelectorItem();
        selectorItem.id = 1;
        selectorItem.name = pos.getString(R.string.type_request);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 2;
        selectorItem.name = pos.getString(R.string.type_phone);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 3;
        selectorItem.name = pos.getString(R.string.type_walk);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 4;
        selectorItem.name = pos.getString(R.string.type_prebook);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 5;
        selectorItem.name = pos.getString(R.string.type_online);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 6;
        selectorItem.name = pos.getString(R.string.type_message);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        // Types 100 and above hide the customer line when the form is redrawn.
        selectorItem.id = 100;
        selectorItem.name = pos.getString(R.string.type_vacation);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 101;
        selectorItem.name = pos.getString(R.string.type_booked);
        items.add(selectorItem);

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.type));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selected = (SelectorItem) parent.getItemAtPosition(position);

                // Update type
                 type = selected.id;

                 // Display appointment
               showAppointment();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Status
    public void promptStatus() {

        // The list order differs from the id order. The ids must match getStatusName, and choosing
        // 1 disables most form controls on the next redraw.
        List<SelectorItem> items = new ArrayList<SelectorItem>();
        SelectorItem selectorItem;

        selectorItem = new SelectorItem();
        selectorItem.id = 0;
        selectorItem.name = pos.getString(R.string.status_scheduled);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 2;
        selectorItem.name = pos.getString(R.string.status_confirmed);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 3;
        selectorItem.name = pos.getString(R.string.status_arrived);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 10;
        selectorItem.name = pos.getString(R.string.status_online);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 4;
        selectorItem.name = pos.getString(R.string.status_canceled);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 5;
        selectorItem.name = pos.getString(R.string.status_no_show);
        items.add(selectorItem);

        selectorItem = new SelectorItem();
        selectorItem.id = 1;
        selectorItem.name = pos.getString(R.string.status_invoiced);
        items.add(selectorItem);

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.status));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selected = (SelectorItem) parent.getItemAtPosition(position);

                // Update Globals
                status = selected.id;

                showAppointment();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Date
    private void promptDate() {

        // The picker starts at the grid's selected day, not at the appointment's date. OK rewrites
        // only the appointment's date string.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_date);

        final DatePicker picker = dialog.findViewById(R.id.date);
        picker.updateDate(year, month, day);

        Button no_button = dialog.findViewById(R.id.cancel);
        no_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok_button = dialog.findViewById(R.id.ok);
        ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Update date globals
                date = String.format("%4d-%02d-%02d", picker.getYear(), picker.getMonth()+1, picker.getDayOfMonth());

                // The grid fields are left alone, so the grid day and the appointment date can
                // differ.
                showAppointment();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }


    // **** Time
    private void promptTime() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_time);

        // Splits the 24-hour start into the pickers. Hour 0 shows as 12, and 13–23 drop by 12. For
        // example, 14:30 shows 2, minute index 2 and PM.
        int hour = Integer.parseInt(start.split(":")[0]);
        int minute = Integer.parseInt(start.split(":")[1]);

        int display_hour;
        if(hour == 0) {
            display_hour = 12;
        } else if(hour > 12) {
            display_hour = hour - 12;
        } else {
            display_hour = hour;
        }

        final NumberPicker hour_picker;
        hour_picker = dialog.findViewById(R.id.hour);
        hour_picker.setWrapSelectorWheel(false);
        hour_picker.setMinValue(1);
        hour_picker.setMaxValue(12);
        hour_picker.setValue(display_hour);

        final String[] minutes = {"00", "15", "30", "45"};

        final NumberPicker minute_picker;
        minute_picker = dialog.findViewById(R.id.minute);
        minute_picker.setWrapSelectorWheel(false);
        minute_picker.setMinValue(0);
        minute_picker.setMaxValue(3);
        minute_picker.setDisplayedValues(minutes);
        // Integer division maps minutes to quarter-hour slots, and an off-quarter minute drops to
        // the quarter below. For example, 50 / 15 = 3, which shows 45.
        minute_picker.setValue(minute/15);

        final String[] types = {"AM", "PM"};

        NumberPicker type_picker;
        type_picker = dialog.findViewById(R.id.ampm);
        type_picker.setWrapSelectorWheel(false);
        type_picker.setMinValue(0);
        type_picker.setMaxValue(1);
        type_picker.setDisplayedValues(types);
        // Hours 0–11 preselect AM, and 12–23 preselect PM.
        type_picker.setValue(hour < 12 ? 0 : 1);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok_button = dialog.findViewById(R.id.ok);
        ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The AM/PM picker is looked up again from the dialog, not through the local used
                // for setup.
                NumberPicker picker;

                // 24 Hour conversion
                int hour = hour_picker.getValue();
                pos.syslog("NumberPicker hour " + hour);

                // Minutes
                int minute = minute_picker.getValue()*15;
                pos.syslog("Selector minute " + minute);

                // AM/PM
                picker = dialog.findViewById(R.id.ampm);
                // Converts back to 24-hour form: 12 PM stays 12, 2 PM becomes 14, 12 AM becomes 0,
                // and other AM hours are unchanged.
                if(picker.getValue()==1) {
                    hour = hour==12 ? 12 : hour + 12;
                } else {
                    hour = hour==12 ? 0 : hour;
                }

                // Update start time
                start = String.format("%02d:%02d", hour, minute);

                // Update end time
                end = endFromDuration(start,duration);

                showAppointment();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }


    // **** Addapt Duration
    private void promptDuration(boolean search) {

        // Builds 96 choices from 00:15 to 24:00 in 15-minute steps. For example, i = 75 gives
        // 01:15, and i = 1440 gives 24:00.
        List<SelectorItem> items = new ArrayList<SelectorItem>();

        int minutes, hours;
        int end_times = 1440;
        int off_set = 15;

        for(int i = off_set; i <= end_times; i=i+off_set) {

            minutes = i%60;
            // minutes is removed before dividing, so hours is exact.
            hours = (i - minutes)/60;

            SelectorItem item = new SelectorItem();
            item.id = 0;
            item.name = String.format("%02d:%02d",hours,minutes);
            items.add(item);

        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.duration));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);
        lsv.setAdapter(new SelectorAdapter(pos,items));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selected = (SelectorItem) parent.getItemAtPosition(position);

                // Update Globals
                duration = selected.name;

                // Return to the availability search or the appointment
                if(search == true) {
                    // In search mode only duration changes. end is recalculated only when
                    // returning to an appointment form.
                    promptAvailable();
                } else {
                    // Update end time
                    end = endFromDuration(start, duration);
                    showAppointment();
                }

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Note
    private void promptNote() {

        // Edits the note in a text dialog preset to the current note. Cancel keeps the old text.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_note);

        Button btnCancel = dialog.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final EditText txtNote = dialog.findViewById(R.id.editNote);
        txtNote.setText(note);
        txtNote.requestFocus();  // Set focus

        Button btnOK = dialog.findViewById(R.id.ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The text replaces the note field, and the form is redrawn to show it.
                note = txtNote.getText().toString();

                // Display appointment
                showAppointment();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Appointment Shortcuts

    public void customerAppointmentsDone(HostCustomer.Customer customer) {

        // Query customer appointment
        if(customer != null) {

            // A null customer means the search ended without a choice, and the grid is reloaded
            // for today. Otherwise the host is asked for that customer's appointments.
            customer_id = customer.customer_id;
            customer_name = customer.name;

            HostAppointment hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentcustomer");
            hostAppointment.appointment.customer_id = customer_id;
            hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            showSchedule();
        }

    }

    // **** Appointment Get Done

    public void appointmentCustomerDone(int code, String message, List<HostAppointment.AppointmentCustomer> list) {

        // Display message on non-zero return code
        if(code != 0) {

            // On failure the message is shown and the grid is reloaded for today, so the screen
            // never stays on the customer search.
            pos.confirmation(message);

            // Refresh Schedule
            showSchedule();

            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header_textview = dialog.findViewById(R.id.selector_header);
        header_textview.setText(pos.getString(R.string.appointments));

        Button cancel_button = dialog.findViewById(R.id.cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

                // Refresh Schedule
                showSchedule();

            }
        });

        ListView lsv = dialog.findViewById(R.id.list_selector);

        // Each reply item is cloned into a new list, and the adapter works on that list.
        List<HostAppointment.AppointmentCustomer> newlist = new ArrayList<>();
        for(HostAppointment.AppointmentCustomer item: list) {
            newlist.add((HostAppointment.AppointmentCustomer) item.clone());
        }

        lsv.setAdapter(new ArrayAdapterAppointments(pos, newlist));
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dialog.dismiss();

                HostAppointment.AppointmentCustomer appointment = (HostAppointment.AppointmentCustomer) parent.getItemAtPosition(position);

                // Update searched appointment
                int appointment_year = Integer.parseInt(appointment.date.split("-")[0]);
                // The appointment date is parsed as year-month-day. The month is lowered by 1 for
                // Calendar, and the result is copied into the grid fields.
                int appointment_month = Integer.parseInt(appointment.date.split("-")[1]);
                int appointment_day = Integer.parseInt(appointment.date.split("-")[2]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(appointment_year,appointment_month-1,appointment_day,0,0);  // Calendar months are zero-based

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                // Refresh Schedule
                showScheduleDate();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }

    /**
     * Lists a customer's appointments, one row each, showing the formatted date, the start time in
     * 12-hour form and the operator name.
     */
    public class ArrayAdapterAppointments extends ArrayAdapter<HostAppointment.AppointmentCustomer> {

        private final Context context;
        private final List<HostAppointment.AppointmentCustomer> list;

        public ArrayAdapterAppointments(Context context, List<HostAppointment.AppointmentCustomer> list) {
            // -1 is passed as the resource because getView inflates its own row layout and never
            // uses one from the superclass.
            super(context, -1, list);

            this.context = context;
            this.list = list;
        }

        /**
         * Parses the row's year-month-day date into a Calendar so it can be shown with the same
         * label pattern as the grid's date button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Update Date variables
            int appointment_year = Integer.parseInt(list.get(position).date.split("-")[0]);
            int appointment_month = Integer.parseInt(list.get(position).date.split("-")[1]);
            int appointment_day = Integer.parseInt(list.get(position).date.split("-")[2]);

            Calendar calendar = Calendar.getInstance();
            calendar.set(appointment_year,appointment_month - 1,appointment_day,0,0);  // Calendar months are zero-based

            // Date
            Date newDate = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd");
            String date_text = format.format(newDate);

            // Appointment Start
            String start = list.get(position).start;
            String operator = list.get(position).operator_name;

            ViewHolderAppointments holder = null;

            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_appointments, parent, false);

                holder = new ViewHolderAppointments();
                holder.textDate = convertView.findViewById(R.id.textDate);
                holder.textTime = convertView.findViewById(R.id.textTime);
                holder.textOperator = convertView.findViewById(R.id.textOperator);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolderAppointments) convertView.getTag();
            }

            holder.textDate.setText(date_text);
            holder.textTime.setText(formatTime(start));
            holder.textOperator.setText(operator);

            return convertView;
        }

    }

    /**
     * Caches the three text views of one appointment row so getView can reuse them.
     */
    static class ViewHolderAppointments {

        private TextView textDate;
        private TextView textTime;
        private TextView textOperator;

    }

    // **** Promt Appointment Functions

    private void promptAppointmentFunctions() {

        // Offers the availability search and a customer's appointment list. Done only closes the
        // dialog.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_appointment_functions);

        Button btnCancel = dialog.findViewById(R.id.done);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnAvailable = dialog.findViewById(R.id.appointment_available);
        btnAvailable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // reset appointment globals
                operator_id = 0;
                // The availability search starts with no operator and a 15-minute duration,
                // whatever the form last held.
                operator_name = "";
                duration = "00:15";

                promptAvailable();

            }
        });

        Button btnCustomer = dialog.findViewById(R.id.appointment_customer);
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The customer mode is set before the prompt. It differs from the one the
                // appointment form uses.
                pos.trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_SCHEDULE_APPOINTMENTS;
                pos.customer.promptCustomer();

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Prompt Available
    private void promptAvailable() {

        // Shows the operator and duration for the search. Tapping either dismisses this dialog and
        // opens the matching prompt in search mode, which reopens it afterwards.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.appointment_search);

        TextView txtOperator = dialog.findViewById(R.id.appointment_operator);
        txtOperator.setText(operator_name);
        txtOperator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                promptOperator(true);

            }
        });

        TextView txtDuration = dialog.findViewById(R.id.appointment_duration);
        txtDuration.setText(duration);
        txtDuration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                promptDuration(true);

            }
        });

        Button btnCancel = dialog.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnOK = dialog.findViewById(R.id.ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Set schedule to today
                Calendar calendar = Calendar.getInstance();
                // The search always starts from today. It also moves the grid fields to today,
                // whatever day the grid was showing.
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                HostAppointment hostAppointment = new HostAppointment(pos, pos.serial, pos.login, "appointmentavailable");
                hostAppointment.appointment.date = String.format("%d-%02d-%02d", year, month+1, day);
                hostAppointment.appointment.operator_id = operator_id;
                // operator_id 0 comes from the blank choice or the reset in
                // promptAppointmentFunctions.
                hostAppointment.appointment.duration = duration;

                hostAppointment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        // Set Window Size
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);

        dialog.show();

    }


    // **** Helper functions

    public String getTypeName(int type_id) {

        // Maps type ids to display names. Ids outside the list, including the -1 of a new
        // appointment, give an empty name.
        String type_name = "";

        switch(type_id) {

            case 1:

                type_name = pos.getString(R.string.type_request);

                break;

            case 2:

                type_name = pos.getString(R.string.type_phone);

                break;

            case 3:

                type_name = pos.getString(R.string.type_walk);

                break;

            case 4:

                type_name = pos.getString(R.string.type_prebook);

                break;

            case 5:

                type_name = pos.getString(R.string.type_online);

                break;

            case 6:

                type_name = pos.getString(R.string.type_message);

                break;

            case 100:

                type_name = pos.getString(R.string.type_vacation);

                break;

            case 101:

                type_name = pos.getString(R.string.type_booked);

                break;

            default:

                type_name = "";

                break;

        }

        return type_name;

    }

    /**
     * Maps status ids to display names. Unknown ids give an empty name, which keeps the form's
     * status text blank.
     */
    private String getStatusName(int status_id) {

        String status_name;

        switch(status_id) {

            case 0:

                status_name = pos.getString(R.string.status_scheduled);

                break;

            case 1:

                status_name = pos.getString(R.string.status_invoiced);

                break;

            case 2:

                status_name = pos.getString(R.string.status_confirmed);

                break;

            case 3:

                status_name = pos.getString(R.string.status_arrived);

                break;

            case 4:

                status_name = pos.getString(R.string.status_canceled);

                break;

            case 5:

                status_name = pos.getString(R.string.status_no_show);

                break;

            case 10:

                status_name = pos.getString(R.string.status_online);

                break;

            default:

                status_name = "";

                break;

        }

        return status_name;

    }

    /**
     * Adds a duration to a start time, both "HH:mm". For example, 09:50 plus 00:45 gives minute
     * 95, which becomes 35 with one carried hour, so the end is 10:35.
     */
    private String endFromDuration(String start, String duration) {

        String end;

        int start_hour = Integer.parseInt(start.split(":")[0]);
        int start_minute = Integer.parseInt(start.split(":")[1]);

        int duration_hour = Integer.parseInt(duration.split(":")[0]);
        int duration_minute = Integer.parseInt(duration.split(":")[1]);

        int end_hour = start_hour;
        int end_minute = start_minute + duration_minute;

        // A single subtraction covers start minutes up to 59 plus the quarter-hour duration
        // minutes the selector offers, since their sum stays below 120.
        if(end_minute >= 60) {
            end_minute = end_minute - 60;
            duration_hour++;
        }

        end_hour = end_hour + duration_hour;

        // Results past midnight are capped at 24:00. For example, 23:30 plus 01:00 gives 24:00,
        // not 24:30.
        if(end_hour >= 24) {
            end_hour = 24;
            end_minute = 0;
        }

        end = String.format("%02d:%02d", end_hour, end_minute);

        pos.syslog("Schedule endFromDuration " + start + " " + duration + " " + end);

        return end;

    }

    /**
     * Subtracts start from end, both "HH:mm", borrowing an hour when minutes go negative. For
     * example, 09:50 to 10:35 gives minute -15, which becomes 45 with the hour lowered to 0, so
     * the result is 00:45.
     */
    private String durationFromEnd(String start, String end) {

        String duration;

        int start_hour = Integer.parseInt(start.split(":")[0]);
        int start_minute = Integer.parseInt(start.split(":")[1]);

        int end_hour = Integer.parseInt(end.split(":")[0]);
        int end_minute = Integer.parseInt(end.split(":")[1]);

        int hour = end_hour - start_hour;
        // Expects end at or after start on the same day. An end of 24:00 from endFromDuration
        // works, e.g. 23:30 to 24:00 gives 00:30.
        int minute = end_minute - start_minute;

        if(minute < 0) {
            minute = minute + 60;
            hour--;
        }


        duration = String.format("%02d:%02d", hour, minute);

        pos.syslog("Schedule durationFromEnd " + start + " " + duration + " " + end);

        return duration;

    }

    /**
     * Turns a 24-hour "HH:mm" string into 12-hour text. Hour 0 becomes 12 AM, hour 12 stays 12 PM,
     * and later hours drop by 12, so "14:05" gives "2:05 PM".
     */
    private String formatTime(String time) {

        String formattedTime;

        int hour = Integer.parseInt(time.split(":")[0]);
        int minute = Integer.parseInt(time.split(":")[1]);

        if(hour==0) {
            formattedTime = String.format("12:%02d AM", minute);
        } else if(hour==12) {
            formattedTime = String.format("12:%02d PM", minute);
        } else if(hour>=12) {
            formattedTime = String.format("%d:%02d PM", hour-12, minute);
        } else {
            formattedTime = String.format("%d:%02d AM", hour, minute);
        }

        return formattedTime;

    }

}
