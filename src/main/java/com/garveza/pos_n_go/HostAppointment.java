/*
 * Assembles appointment commands from the fields of appointment and sends them through HostTask's
 * request. It turns the reply's payload into Appointment or AppointmentCustomer lists, splitting
 * records on RS and their units on US. The refresh after a change is a second appointmentget
 * request in the same run, so the grid gets the day's list as the host holds it after the change.
 */
package com.garveza.pos_n_go;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one appointment request on the host off the UI thread. A create, update or delete then
 * reads the appointments of appointmentDate again for the grid, unless appointmentDate is "".
 * The results go to pos.schedule: appointmentGetDone for the day's appointments,
 * appointmentCustomerDone for a customer's appointments and for the free slots of a search.
 */
public class HostAppointment extends HostTask {
    /**
     * Holds one appointment, both as the values sent in a request and as a record read back by
     * parseAppointments.
     */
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

        /**
         * Returns a shallow copy of the three strings, or null if cloning fails.
         */
        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Input for the create, update, delete, customer and available requests.
     */
    public Appointment appointment;
    /**
     * The day reloaded after a request. With "" the reload is skipped, except for appointmentget
     * itself, which always sends it.
     */
    public String appointmentDate;
    List<Appointment> appointmentList;
    List<AppointmentCustomer> appointmentCustomerList;

    public HostAppointment(MainActivity pos, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.appointment_progress, "Appointment");
        appointment = new Appointment();
        appointmentDate = "";
        appointmentList = new ArrayList<>();
        appointmentCustomerList = new ArrayList<>();
    }

    @Override
    protected void done(int result, String message) {
        if (operation.equals("appointmentcustomer") || operation.equals("appointmentavailable"))
            pos.schedule.appointmentCustomerDone(result, message, appointmentCustomerList);
        // With no refresh date (the appointment paid from the order screen) only a failure is shown.
        else if (result != 0 || operation.equals("appointmentget") || !appointmentDate.equals(""))
            pos.schedule.appointmentGetDone(result, message, appointmentList);
    }

    @Override
    protected int requests() {
        int status;
        String request;

        switch (operation) {
            // A null request means nothing is sent before the reload, so appointmentget consists
            // only of the refresh below.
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
            // Any other operation sends nothing and reports success.
            default : return 0;
        }

        if (request != null) {
            status = request(request, 2, true);
            if (status != 0)
                return status;
            if (operation.equals("appointmentcustomer") || operation.equals("appointmentavailable"))
                parseAppointmentCustomers(payload);
        }

        // appointmentget always reaches this request; other operations reach it only when a day is
        // set. Example: appointmentdelete with appointmentDate "" sends only the delete, and done
        // then reports only a failure.
        if (request == null || !appointmentDate.equals("")) {
            status = request("appointmentget" + FS + appointmentDate, 2, true);
            if (status != 0)
                return status;
            parseAppointments(payload);
        }

        return 0;
    }

    /**
     * Appointment records carry 13 units: appointment_id, operator_id, operator_name, customer_id,
     * customer_name, customer_reference, date, type, status, start, end, note, ticketlines.
     */
    private void parseAppointments(String s) {
        String[] units;
        Appointment a;

        // An empty payload means no appointments. Splitting it would give one empty record whose
        // first unit cannot be parsed as an int.
        if (s.length() == 0)
            return;
        for (String record : s.split(String.valueOf(RS), -1)) {
            // -1 keeps trailing empty units, so a record whose note and ticketlines are both empty
            // still has all 13 units.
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

        // Same empty-payload guard as in parseAppointments.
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
