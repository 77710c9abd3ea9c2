// Placeholder: the appointment host requests belong to issue 10 and are not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostAppointment extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public Appointment appointment;
    public String appointmentDate;

    public HostAppointment(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        appointment = new Appointment();
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostAppointment.doInBackground: not there yet");
        return null;
    }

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

        @Override
        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
