// Stand-in for the Elo device SDK: the built-in receipt printer and its cash drawer, one per
// process as on the device. It keeps each job it is sent and counts the drawer openings, so they
// can be read back.
package com.elo.device.peripherals;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static Printer instance;
    private final List<String> jobs = new ArrayList<>();
    private int drawerOpenings;

    public static synchronized Printer getInstance() {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    public synchronized void print(String text) {
        jobs.add(text);
    }

    public synchronized void openCashDrawer() {
        drawerOpenings++;
    }

    public synchronized List<String> getJobs() {
        return new ArrayList<>(jobs);
    }

    public synchronized int getDrawerOpenings() {
        return drawerOpenings;
    }
}
