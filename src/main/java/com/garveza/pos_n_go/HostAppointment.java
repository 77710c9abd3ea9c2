package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one appointment request on the host off the UI thread. A create, update or delete then
 * reads the appointments of appointmentDate again for the grid, unless appointmentDate is "".
 * The results go to pos.schedule: appointmentGetDone for the day's appointments,
 * appointmentCustomerDone for a customer's appointments and for the free slots of a search.
 */
public class HostAppointment extends AsyncTask<String, String, Integer> {
    public class Appointment {
        int appointment_id;
        int operator_id;
        String operator_name;
        int customer_id;
        String customer_name;
        String customer_reference;
        String date;
        int type;
        int status;
        String start;
        String end;
        String duration;
        String note;
        String ticketlines;
        String ticketline_first;
        int ticketline_units;
    }

    public class AppointmentCustomer implements Cloneable {
        String date;
        String start;
        String operator_name;

        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    private MainActivity pos;
    private String serial;
    private String login;
    private String operation;
    private ProgressDialog dialog;
    private Host host;
    private String hostmessage;
    private String payload;
    public Appointment appointment;
    public String appointmentDate;
    List<Appointment> appointmentList;
    List<AppointmentCustomer> appointmentCustomerList;

    public final char FS = (char)28;        // Field Separator
    public final char RS = (char)30;        // Record Separator
    public final char US = (char)31;        // Unit Separator

    public HostAppointment(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        appointment = new Appointment();
        appointmentDate = "";
        appointmentList = new ArrayList<>();
        appointmentCustomerList = new ArrayList<>();
        host = new Host(pos);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.appointment_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try{dialog.dismiss();}catch(Exception ignoreEx){}
        }

        String message;
        switch (result) {
            case 0 : message = ""; break;
            case -1 : message = pos.getString(R.string.host_error_connect); break;
            case -2 : message = pos.getString(R.string.host_error_send); break;
            case -3 : message = pos.getString(R.string.host_error_receive); break;
            case -4 : message = pos.getString(R.string.host_error_invalid); break;
            default : message = hostmessage;
        }

        if (operation.equals("appointmentcustomer") || operation.equals("appointmentavailable"))
            pos.schedule.appointmentCustomerDone(result, message, appointmentCustomerList);
        // With no refresh date (the appointment paid from the order screen) only a failure is shown.
        else if (result != 0 || operation.equals("appointmentget") || !appointmentDate.equals(""))
            pos.schedule.appointmentGetDone(result, message, appointmentList);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int status;
        String request;

        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        status = host.login(serial, login, "0");
        if (status != 0) {
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        switch (operation) {
            case "appointmentget" : request = null; break;
            case "appointmentcreate" :
                request = operation + FS + appointment.operator_id + FS + appointment.customer_id + FS + appointment.date + FS +
                          appointment.type + FS + appointment.status + FS + appointment.start + FS + appointment.end + FS +
                          appointment.note + FS + appointment.ticketlines;
                break;
            case "appointmentupdate" :
                request = operation + FS + appointment.appointment_id + FS + appointment.operator_id + FS + appointment.customer_id + FS +
                          appointment.date + FS + appointment.type + FS + appointment.status + FS + appointment.start + FS +
                          appointment.end + FS + appointment.note + FS + appointment.ticketlines;
                break;
            case "appointmentdelete" : request = operation + FS + appointment.appointment_id; break;
            case "appointmentcustomer" : request = operation + FS + appointment.customer_id; break;
            case "appointmentavailable" :
                request = operation + FS + appointment.date + FS + appointment.operator_id + FS + appointment.duration;
                break;
            default :
                host.disconnect();
                return 0;
        }

        if (request != null) {
            status = exchange(request);
            if (status != 0) {
                host.disconnect();
                return status;
            }
            if (operation.equals("appointmentcustomer") || operation.equals("appointmentavailable"))
                parseAppointmentCustomers(payload);
        }

        if (request == null || !appointmentDate.equals("")) {
            status = exchange("appointmentget" + FS + appointmentDate);
            if (status != 0) {
                host.disconnect();
                return status;
            }
            parseAppointments(payload);
        }

        host.disconnect();
        return 0;
    }

    /**
     * Sends one request and reads its reply, code FS payload. "0" keeps the payload, "100" is
     * success with nothing to parse, any other code is the host's refusal with its text.
     */
    private Integer exchange(String request) {
        String output;
        String[] fields;

        if (host.send(request) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Appointment insufficient fields");
            return -4;
        }

        payload = "";
        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        payload = fields[1];
        return 0;
    }

    /**
     * Appointment records carry 13 units: appointment_id, operator_id, operator_name, customer_id,
     * customer_name, customer_reference, date, type, status, start, end, note, ticketlines.
     */
    private void parseAppointments(String s) {
        String[] units;
        Appointment a;

        if (s.length() == 0)
            return;
        for (String record : s.split(String.valueOf(RS), -1)) {
            units = record.split(String.valueOf(US), -1);
            a = new Appointment();
            a.appointment_id = Integer.parseInt(units[0]);
            a.operator_id = Integer.parseInt(units[1]);
            a.operator_name = units[2];
            a.customer_id = Integer.parseInt(units[3]);
            a.customer_name = units[4];
            a.customer_reference = units[5];
            a.date = units[6];
            a.type = Integer.parseInt(units[7]);
            a.status = Integer.parseInt(units[8]);
            a.start = units[9];
            a.end = units[10];
            a.note = units[11];
            a.ticketlines = units[12];
            appointmentList.add(a);
        }
    }

    // date, start, operator name
    private void parseAppointmentCustomers(String s) {
        String[] units;
        AppointmentCustomer a;

        if (s.length() == 0)
            return;
        for (String record : s.split(String.valueOf(RS), -1)) {
            units = record.split(String.valueOf(US), -1);
            a = new AppointmentCustomer();
            a.date = units[0];
            a.start = units[1];
            a.operator_name = units[2];
            appointmentCustomerList.add(a);
        }
    }
}
