/*
 * Plain data holder for one order. clone returns a shallow copy that shares the String fields, or
 * null if super.clone throws.
 */
package com.garveza.pos_n_go;

/**
 * One open order on a restaurant stand, as Restaurant's shared order list holds it. Orders read
 * from the local database get terminal id 0 and an empty terminal name. time is HHmmss.
 */
public class Order implements Cloneable {
    int    terminal_id;
    int    ticket_id;
    String terminal_name;
    String operator_name;
    String customer_name;
    String time;
    int    seats;
    int    state;
    int    section;
    int    stand;

    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }
}
