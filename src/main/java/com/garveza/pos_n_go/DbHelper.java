/*
 * Runs through SQLiteOpenHelper, which calls onCreate only when the database file does not exist
 * yet. onCreate then builds every table in one pass. onUpgrade does nothing, so a table or column
 * added to onCreate appears only in a newly created database. Because Db extracts columns by
 * position, a new column placed before existing ones shifts every column that Db reads after it.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local SQLite database behind Db and creates its tables. Db reads most tables with
 * "select *" and extracts the columns by position, so each table lists its columns in the order
 * Db's extract methods read them. Amounts, codes, dates and times are text, so values such as
 * "1.50", "0042" or "093000" come back as they were stored. Ticket line, tax line and payment ids
 * are assigned by the database; every other table takes the id Db gives it.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "posngo.db";
    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * leaves their tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each _id integer primary key column is an alias for SQLite's rowid, so inserting an id
        // that is already present fails with a constraint error.
        database.execSQL("create table operator (_id integer primary key, login text, password text, name text, access integer)");
        // Each day's start and end come as a pair, Monday first and Sunday last, and Db reads them
        // by position in that order.
        database.execSQL("create table schedule (_id integer primary key, operator_id integer, operator_name text, " +
                         "mon_start text, mon_end text, tue_start text, tue_end text, wed_start text, wed_end text, " +
                         "thu_start text, thu_end text, fri_start text, fri_end text, sat_start text, sat_end text, " +
                         "sun_start text, sun_end text, schedule_order integer)");
        database.execSQL("create table category (_id integer primary key, name text, id_parent integer, printer integer, " +
                         "category_order integer, category_color text)");
        database.execSQL("create table product (_id integer primary key, code text, name text, buy text, sell text, " +
                         "category_id integer, tax_type_id integer, product_order integer)");
        // The link tables have no _id: their extracts read the first column as the link, and the
        // mod group join selects _id and name unqualified.
        database.execSQL("create table product_attribute (product_id integer, attribute integer)");
        database.execSQL("create table product_mod_group (product_id integer, mod_group_id integer)");
        database.execSQL("create table mod_group (_id integer primary key, name text, max integer, mod_group_order integer)");
        database.execSQL("create table mod (_id integer primary key, name text, product_id integer, mod_group_id integer, mod_order integer)");
        // Code, name and tax type of a discount come from its product through a join, so the
        // discount table holds none of them.
        database.execSQL("create table discount (_id integer primary key, product_id integer, amount text, percent text)");
        // discount_category has no key, so a discount linked to several categories has one row per
        // category, and a repeated pair is stored twice.
        database.execSQL("create table discount_category (discount_id integer, category_id integer)");
        database.execSQL("create table screen_group (_id integer primary key, screen_group_color text, screen_group_order integer)");
        database.execSQL("create table screen_group_product (screen_group_id integer, product_id integer)");
        database.execSQL("create table tax_type (_id integer primary key, name text)");
        database.execSQL("create table tax (_id integer primary key, name text, rate text, rate_cascade integer, rate_order integer, " +
                         "tax_type_id integer, id_parent integer)");
        // status and state are separate integers. GroupPay lists an operator's invoices by status
        // 0 and sets bit 2 of state after each group payment.
        database.execSQL("create table ticket (_id integer primary key, operator_id integer, status integer, customer_id integer, " +
                         "date text, time text, customer_name text, customer_reference text, customer_email text, " +
                         "customer_bill text, customer_ship text, operator_override integer, seats integer, options text, " +
                         "state integer, section integer, stand integer)");
        // Autoincrement keeps line ids from being reused after the table is emptied, so rows that
        // still name an old line id never attach to a new line.
        database.execSQL("create table ticketline (_id integer primary key autoincrement, ticket_id integer, product_id integer, " +
                         "tax_type_id integer, units integer, price text, code text, name text, note text, " +
                         "ticketline_id_parent integer, seat integer, printed integer, state integer)");
        // Tax lines and payments hang on ticket_id, and because of autoincrement their ids are
        // never reused either.
        database.execSQL("create table taxline (_id integer primary key autoincrement, ticket_id integer, tax_id integer, " +
                         "base text, amount text, name text)");
        // GroupPay inserts one row here for each invoice it pays, with the tip as text and the
        // tender's name in name.
        database.execSQL("create table payment (_id integer primary key autoincrement, ticket_id integer, name text, " +
                         "amount text, tip text, reference text)");
        // Attributes and mods are keyed by ticketline_id alone, so one line can have several rows,
        // one per attribute or mod.
        database.execSQL("create table ticketline_attribute (ticketline_id integer, attribute integer, value text)");
        database.execSQL("create table ticketline_mod (ticketline_id integer, mod_name text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
