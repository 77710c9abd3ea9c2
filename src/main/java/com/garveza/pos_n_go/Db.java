/*
 * Keeps a point-of-sale SQLite database of operators, weekly schedules, catalog data (categories,
 * products, modifiers, discounts, screen groups, taxes) and sales (tickets with their lines, tax
 * lines, payments, and per-line attributes and mods). Db owns one mutable record object per table,
 * and each call shares it with the caller: callers set fields on it, call an insert, update,
 * delete or select method, and read results back from the same record. Multi-row selects keep
 * their cursor in a per-table field, load the first row and return 0, or return -1 when nothing
 * matches. The matching Next method loads each following row and closes the cursor once it runs
 * past the end. open must succeed before any table method runs, since they all go through the
 * handle it stores.
 */
package com.garveza.pos_n_go;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One instance holds one database handle and one cursor slot per table, so two walks over the same
 * table cannot run at the same time through one Db.
 */
public class Db {
  /**
   * Current operator row. extractOperator fills it, and insertOperator and updateOperatorWhereId
   * read it; its id, login or name is the key that the select and delete methods use.
   */
  public class Operator implements Cloneable {
    int    id;
    String login;
    String password;
    String name;
    int    access;

    /**
     * Shallow field-by-field copy through Object.clone. Every field is a primitive or a String, so
     * the copy stays unchanged when a later select overwrites the shared record, which makes it a
     * snapshot of one row. It returns null only if Object.clone throws.
     */
    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Operator operator;

  /**
   * One operator's weekly hours, held as start and end strings for each weekday, plus a sort
   * position.
   */
  public class Schedule implements Cloneable {
    int    id;
    int    operator_id;
    String operator_name;
    String mon_start;
    String mon_end;
    String tue_start;
    String tue_end;
    String wed_start;
    String wed_end;
    String thu_start;
    String thu_end;
    String fri_start;
    String fri_end;
    String sat_start;
    String sat_end;
    String sun_start;
    String sun_end;
    /**
     * Stored as schedule_order; selectSchedule sorts on it first and breaks ties by operator_name.
     */
    int    order;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Schedule schedule;

  /**
   * Current category row; a category points to its parent through id_parent.
   */
  public class Category implements Cloneable {
    int    id;
    String name;
    /**
     * Holds the parent category's _id; selectCategoryWhereIdParent and
     * selectCategoryCountWhereIdParent find children by this value.
     */
    int    id_parent;
    /**
     * Read per ticket line by selectTicketlinePrinterWhereTicketlineId, through the product's
     * category.
     */
    int    printer;
    int    order;
    String color;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Category category;

  /**
   * Current product row; the buy and sell prices are kept as the strings that are stored.
   */
  public class Product implements Cloneable {
    int    id;
    String code;
    String name;
    String buy;
    String sell;
    int    category_id;
    int    tax_type_id;
    int    order;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Product product;

  /**
   * Link row that pairs a product with one attribute number.
   */
  public class ProductAttribute implements Cloneable {
    int product_id;
    int attribute;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ProductAttribute productAttribute;

  /**
   * Link row between a product and a mod group; selectModGroupWhereProductId joins through this
   * table.
   */
  public class ProductModGroup implements Cloneable {
    int product_id;
    int mod_group_id;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ProductModGroup productModGroup;

  /**
   * Current mod group row; max is stored in a column of the same name and order in
   * mod_group_order.
   */
  public class ModGroup implements Cloneable {
    int    id;
    String name;
    int    max;
    int    order;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ModGroup modGroup;

  /**
   * Current mod row; mods are listed per mod group by selectModWhereModGroupId.
   */
  public class Mod implements Cloneable {
    int    id;
    String name;
    int    product_id;
    int    mod_group_id;
    int    order;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Mod mod;

  /**
   * Current discount row. code, name and tax_type_id come from the product join in the discount
   * selects, not from insertDiscount.
   */
  public class Discount implements Cloneable {
    int    id;
    String name;
    String code;
    int    product_id;
    String amount;
    String percent;
    int    tax_type_id;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Discount discount;

  /**
   * Link row that ties a discount to a category; selectTicketlineWhereTicketIdAndDiscountCategory
   * reads lines through it.
   */
  public class DiscountCategory implements Cloneable {
    int discount_id;
    int category_id;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public DiscountCategory discountCategory;

  /**
   * Screen group row with a color and a sort position.
   */
  public class ScreenGroup implements Cloneable {
    int    id;
    String color;
    int    order;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ScreenGroup screenGroup;

  /**
   * Link row that places a product in a screen group.
   */
  public class ScreenGroupProduct implements Cloneable {
    int screen_group_id;
    int product_id;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ScreenGroupProduct screenGroupProduct;

  /**
   * Not a table row: one result row of the selectScreenProducts join, filled in its select-list
   * order of color, product id and product name.
   */
  public class ScreenProducts implements Cloneable {
    String color;
    int    id;
    String name;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public ScreenProducts screenProducts;

  /**
   * Tax type row: an id and a name.
   */
  public class TaxType implements Cloneable {
    int    id;
    String name;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public TaxType taxType;

  /**
   * Current tax row; cascade and order are stored as rate_cascade and rate_order.
   */
  public class Tax implements Cloneable {
    int    id;
    String name;
    String rate;
    int    cascade;
    int    order;
    int    tax_type_id;
    int    id_parent;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Tax tax;

  /**
   * Current ticket row. insertTicket assigns its id, and status and state are the columns that the
   * update and filter methods target.
   */
  public class Ticket implements Cloneable {
    int    id;
    int    operator_id;
    int    status;
    int    customer_id;
    String date;
    String time;
    String customer_name;
    String customer_reference;
    String customer_email;
    String customer_bill;
    String customer_ship;
    int    operator_override;
    int    seats;
    String options;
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
  };
  public Ticket ticket;

  /**
   * Current ticket line. A child line points at its parent through ticketline_id_parent.
   */
  public class Ticketline implements Cloneable {
    int    id;
    int    ticket_id;
    int    product_id;
    int    tax_type_id;
    int    units;
    String price;
    String code;
    String name;
    String note;
    /**
     * Holds the parent line's _id. Lines with 0 here are the top-level ones returned by
     * selectTicketlineWhereTicketIdAndNotPrintedAndParent, and the ...WhereIdParent methods reach
     * every line whose value equals ticketline.id.
     */
    int    ticketline_id_parent;
    int    seat;
    /**
     * Compared with units in the not-printed selects: a line is listed for as long as printed !=
     * units.
     */
    int    printed;
    int    state;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Ticketline ticketline;

  /**
   * Per-ticket tax row that holds the tax's base, amount and name as strings.
   */
  public class Taxline implements Cloneable {
    int    id;
    int    ticket_id;
    int    tax_id;
    String base;
    String amount;
    String name;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Taxline taxline;

  /**
   * One payment on a ticket; insertPayment sets id to the row id that the database assigns.
   */
  public class Payment implements Cloneable {
    int    id;
    int    ticket_id;
    String name;
    String amount;
    String tip;
    String reference;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public Payment payment;

  /**
   * Attribute value attached to one ticket line.
   */
  public class TicketlineAttribute implements Cloneable {
    int    ticketline_id;
    int    attribute;
    String value;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };
  public TicketlineAttribute ticketlineAttribute;

  /**
   * Mod applied to one ticket line, stored as its name text.
   */
  public class TicketlineMod implements Cloneable {
    int    ticketline_id;
    String mod_name;

    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        return null;
      }
    }
  };

  public  TicketlineMod ticketlineMod;
  /**
   * Output slot for the seat walk: selectTicketlineSeatsWhereTicketId and selectIdNext write the
   * current seat number here.
   */
  public  int           id;
  /**
   * Helper that opens and closes the underlying database.
   */
  private DbHelper      dbHelper;
  /**
   * Null until open runs; every table method dereferences it.
   */
  private SQLiteDatabase database;
  /**
   * One cursor field per table. It holds an open multi-row result between a select and its Next
   * calls; each new select on that table reassigns it.
   */
  private Cursor        cursorOperator;
  private Cursor        cursorSchedule;
  private Cursor        cursorCategory;
  private Cursor        cursorProduct;
  private Cursor        cursorProductAttribute;
  private Cursor        cursorProductModGroup;
  private Cursor        cursorModGroup;
  private Cursor        cursorMod;
  private Cursor        cursorDiscount;
  private Cursor        cursorDiscountCategory;
  private Cursor        cursorScreenGroup;
  private Cursor        cursorScreenGroupProduct;
  private Cursor        cursorScreenProducts;
  private Cursor        cursorTaxType;
  private Cursor        cursorTax;
  private Cursor        cursorTicket;
  private Cursor        cursorTicketline;
  private Cursor        cursorTaxline;
  private Cursor        cursorPayment;
  private Cursor        cursorTicketlineAttribute;
  private Cursor        cursorTicketlineMod;
  /**
   * Cursor for the distinct-seat walk that selectTicketlineSeatsWhereTicketId starts and
   * selectIdNext continues.
   */
  private Cursor        cursorId;

  /******************** Constructor & Managers *******************/
  public Db(Context context) {
    // Only creates the helper here; no database is opened until open is called.
    this.dbHelper = new DbHelper(context);

    // Each record is created once and reused by every later call for its table, so a select
    // overwrites whatever the caller left in it.
    this.operator                         = this.new Operator();
    this.schedule                         = this.new Schedule();
    this.category                         = this.new Category();
    this.product                          = this.new Product();
    this.productAttribute                 = this.new ProductAttribute();
    this.productModGroup                  = this.new ProductModGroup();
    this.modGroup                         = this.new ModGroup();
    this.mod                              = this.new Mod();
    this.discount                         = this.new Discount();
    this.discountCategory                 = this.new DiscountCategory();
    this.screenGroup                      = this.new ScreenGroup();
    this.screenGroupProduct               = this.new ScreenGroupProduct();
    this.screenProducts                   = this.new ScreenProducts();
    this.taxType                          = this.new TaxType();
    this.tax                              = this.new Tax();
    this.ticket                           = this.new Ticket();
    this.ticketline                       = this.new Ticketline();
    this.taxline                          = this.new Taxline();
    this.payment                          = this.new Payment();
    this.ticketlineAttribute              = this.new TicketlineAttribute();
    this.ticketlineMod                    = this.new TicketlineMod();
  }


  public int open() {
    // The handle is kept in database for all later calls; the method returns -1 when none comes
    // back and 0 otherwise.
    this.database = this.dbHelper.getWritableDatabase();
    if (this.database == null)
      return -1;
    else
      return 0;
  }


  public void close() {
    // Closes through the helper. Any later table call needs open to run again first.
    this.dbHelper.close();
  }

  /************************* Operator *******************************/
  public void truncateOperator() {
    // Removes every operator row, which leaves the table empty for a fresh series of
    // insertOperator calls.
    this.database.execSQL("delete from operator");
  }


  public void insertOperator() {
    // _id is written from operator.id, so the caller chooses the key. SQLiteDatabase.insert
    // reports a failure such as a duplicate _id by returning -1, and that result is not kept here.
    ContentValues initialValues = new ContentValues();
    initialValues.put("_id",      this.operator.id);
    initialValues.put("login",    this.operator.login);
    initialValues.put("password", this.operator.password);
    initialValues.put("name",     this.operator.name);
    initialValues.put("access",   this.operator.access);
    this.database.insert("operator", null, initialValues);
  }

  public void updateOperatorWhereId() {
    ContentValues initialValues = new ContentValues();
    // Putting _id with the same value that the where clause uses leaves the key unchanged, so only
    // the other columns change.
    initialValues.put("_id",      this.operator.id);
    initialValues.put("login",    this.operator.login);
    initialValues.put("password", this.operator.password);
    initialValues.put("name",     this.operator.name);
    initialValues.put("access",   this.operator.access);

    // The int key is concatenated straight into the where clause; no bound arguments are needed
    // for a number.
    this.database.update("operator",
                         initialValues,
                         "_id=" + this.operator.id,
                         null);
  }

  public void deleteOperatorWhereId() {
    // Deletes the row keyed by operator.id; no matching row is not treated as an error.
    this.database.delete("operator",
                         "_id=" + this.operator.id,
                         null);
  }

  public void extractOperator(Cursor cursor) {
    // Reads by column position, so indexes 0 to 4 must match the operator table's column order,
    // which a query with a null column list returns.
    this.operator.id       = cursor.getInt(0);
    this.operator.login    = cursor.getString(1);
    this.operator.password = cursor.getString(2);
    this.operator.name     = cursor.getString(3);
    this.operator.access   = cursor.getInt(4);
  }

  public int selectOperatorWhereId() {
    // Single-row lookup. On a hit the row is copied into operator and the cursor closes at once,
    // so no selectOperatorNext call follows it.
    this.cursorOperator = this.database.query("operator",
                                              null,
                                              "_id=" + this.operator.id,
                                              null,
                                              null,
                                              null,
                                              null);
    // On a miss, operator keeps its previous values and only the -1 shows the failure.
    if (this.cursorOperator.getCount() == 0) {
      this.cursorOperator.close();
      return -1;
    }

    this.cursorOperator.moveToFirst();
    this.extractOperator(this.cursorOperator);
    this.cursorOperator.close();

    return 0;
  }

  public int selectOperatorWhereLogin() {
    // The login is bound as an argument, not concatenated. String.valueOf turns a null login into
    // the text null, so that lookup matches only a stored "null".
    this.cursorOperator = this.database.query("operator",
                                              null,
                                              "login=?",
                                              new String[] {String.valueOf(this.operator.login)},
                                              null,
                                              null,
                                              null);
    if (this.cursorOperator.getCount() == 0) {
      this.cursorOperator.close();
      return -1;
    }

    // When several operators share a login, only the first row returned is loaded.
    this.cursorOperator.moveToFirst();
    this.extractOperator(this.cursorOperator);
    this.cursorOperator.close();

    return 0;
  }

  public int selectOperatorWhereName() {
    // Same lookup as by login, but keyed on name and bound the same way; with duplicate names the
    // first returned row wins.
    this.cursorOperator = this.database.query("operator",
                                              null,
                                              "name=?",
                                              new String[] {String.valueOf(this.operator.name)},
                                              null,
                                              null,
                                              null);
    if (this.cursorOperator.getCount() == 0) {
      this.cursorOperator.close();
      return -1;
    }

    this.cursorOperator.moveToFirst();
    this.extractOperator(this.cursorOperator);
    this.cursorOperator.close();

    return 0;
  }

  public int selectOperator() {
    // Starts a walk over all operators sorted by name. The cursor stays open in cursorOperator for
    // selectOperatorNext, which closes it after the last row.
    this.cursorOperator = this.database.query("operator",
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             "name");
    if (this.cursorOperator.getCount() == 0) {
      this.cursorOperator.close();
      return -1;
    }

    this.cursorOperator.moveToFirst();
    this.extractOperator(this.cursorOperator);

    return 0;
  }

  public int selectOperatorNext() {
    // Continues a walk started by selectOperator. moveToNext is false past the last row, and the
    // cursor is closed there. Example: three operators give 0 from selectOperator, then 0 and 0
    // here, then -1.
    if (this.cursorOperator.moveToNext() == false) {
      this.cursorOperator.close();
      return -1;
    }

    this.extractOperator(this.cursorOperator);
    return 0;
  }

  public int selectOperatorCount() {
    int count;

    // Counts by fetching every row. It reassigns and closes cursorOperator, so calling it during a
    // selectOperator walk replaces the cursor that the next selectOperatorNext reads.
    this.cursorOperator = this.database.query("operator",
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null);
    count = this.cursorOperator.getCount();
    this.cursorOperator.close();

    return count;
  }

  public String selectOperatorNameWhereOperatorId(int operatorId) {
    Cursor c;
    String name;

    // Uses a local cursor, so it can run during an open operator walk without disturbing it, and
    // it leaves the operator record untouched.
    c = this.database.query("operator",
                            null,
                            "_id=" + operatorId,
                            null,
                            null,
                            null,
                            null);
    // An unknown id gives an empty string, not null.
    if (c.getCount() == 0) {
      c.close();
      return "";
    }

    c.moveToFirst();
    // Column 3 is name in the positional layout that extractOperator uses.
    name = c.getString(3);
    c.close();

    return name;
  }

  /************************** Schedule *******************************/

  public void truncateSchedule() {
    // Removes every schedule row.
    this.database.execSQL("delete from schedule");
  }


  public void insertSchedule() {
    ContentValues initialValues = new ContentValues();
    // _id and operator_id come from the record; none are generated here.
    initialValues.put("_id",            this.schedule.id);
    initialValues.put("operator_id",    this.schedule.operator_id);
    initialValues.put("operator_name",  this.schedule.operator_name);
    initialValues.put("mon_start",      this.schedule.mon_start);
    initialValues.put("mon_end",        this.schedule.mon_end);
    initialValues.put("tue_start",      this.schedule.tue_start);
    initialValues.put("tue_end",        this.schedule.tue_end);
    initialValues.put("wed_start",      this.schedule.wed_start);
    initialValues.put("wed_end",        this.schedule.wed_end);
    initialValues.put("thu_start",      this.schedule.thu_start);
    initialValues.put("thu_end",        this.schedule.thu_end);
    initialValues.put("fri_start",      this.schedule.fri_start);
    initialValues.put("fri_end",        this.schedule.fri_end);
    initialValues.put("sat_start",      this.schedule.sat_start);
    initialValues.put("sat_end",        this.schedule.sat_end);
    initialValues.put("sun_start",      this.schedule.sun_start);
    initialValues.put("sun_end",        this.schedule.sun_end);
    // The record's order field is stored under schedule_order, the column that selectSchedule
    // sorts on.
    initialValues.put("schedule_order", this.schedule.order);

    this.database.insert("schedule", null, initialValues);
  }

  public void extractSchedule(Cursor cursor) {
    // Indexes 0 to 17 follow the schedule table's column order: id, operator, name, then each
    // weekday's start and end, with order last at 17.
    this.schedule.id            = cursor.getInt(0);
    this.schedule.operator_id   = cursor.getInt(1);
    this.schedule.operator_name = cursor.getString(2);
    this.schedule.mon_start     = cursor.getString(3);
    this.schedule.mon_end       = cursor.getString(4);
    this.schedule.tue_start     = cursor.getString(5);
    this.schedule.tue_end       = cursor.getString(6);
    this.schedule.wed_start     = cursor.getString(7);
    this.schedule.wed_end       = cursor.getString(8);
    this.schedule.thu_start     = cursor.getString(9);
    this.schedule.thu_end       = cursor.getString(10);
    this.schedule.fri_start     = cursor.getString(11);
    this.schedule.fri_end       = cursor.getString(12);
    this.schedule.sat_start     = cursor.getString(13);
    this.schedule.sat_end       = cursor.getString(14);
    this.schedule.sun_start     = cursor.getString(15);
    this.schedule.sun_end       = cursor.getString(16);
    this.schedule.order         = cursor.getInt(17);
  }

  public int selectSchedule() {
    // Walks all schedules sorted by schedule_order, with operator_name breaking ties; continue
    // with selectScheduleNext.
    this.cursorSchedule = this.database.query("schedule",
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              "schedule_order,operator_name");
    if (this.cursorSchedule.getCount() == 0) {
      this.cursorSchedule.close();
      return -1;
    }

    this.cursorSchedule.moveToFirst();
    this.extractSchedule(this.cursorSchedule);
    return 0;
  }

  public int selectScheduleNext() {
    // Advances the selectSchedule walk and closes the cursor once no row is left.
    if (this.cursorSchedule.moveToNext() == false) {
      this.cursorSchedule.close();
      return -1;
    }

    this.extractSchedule(this.cursorSchedule);
    return 0;
  }

  /*************************** Category *****************************/
  public void truncateCategory() {
    // Removes every category row.
    this.database.execSQL("delete from category");
  }


  public void insertCategory() {
    ContentValues initialValues = new ContentValues();
    // order and color are stored as category_order and category_color.
    initialValues.put("_id",            this.category.id);
    initialValues.put("name",           this.category.name);
    initialValues.put("id_parent",      this.category.id_parent);
    initialValues.put("printer",        this.category.printer);
    initialValues.put("category_order", this.category.order);
    initialValues.put("category_color", this.category.color);
    this.database.insert("category", null, initialValues);
  }

  public void updateCategoryWhereId() {
    ContentValues initialValues = new ContentValues();
    // The full row is rewritten, keyed by category.id; _id is put with the same value, so it does
    // not change.
    initialValues.put("_id",            this.category.id);
    initialValues.put("name",           this.category.name);
    initialValues.put("id_parent",      this.category.id_parent);
    initialValues.put("printer",        this.category.printer);
    initialValues.put("category_order", this.category.order);
    initialValues.put("category_color", this.category.color);

    this.database.update("category",
                         initialValues,
                         "_id=" + this.category.id,
                         null);
  }

  public void deleteCategoryWhereId() {
    // Removes only the row whose _id is category.id.
    this.database.delete("category",
                         "_id=" + this.category.id,
                         null);
  }

  public void extractCategory(Cursor cursor) {
    // Positions 0 to 5 must match the category table's column order.
    this.category.id        = cursor.getInt(0);
    this.category.name      = cursor.getString(1);
    this.category.id_parent = cursor.getInt(2);
    this.category.printer   = cursor.getInt(3);
    this.category.order     = cursor.getInt(4);
    this.category.color     = cursor.getString(5);
  }

  public int selectCategory() {
    // Walks all categories sorted by category_order, then name; continue with selectCategoryNext.
    this.cursorCategory = this.database.query("category",
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              "category_order,name");
    if (this.cursorCategory.getCount() == 0) {
      this.cursorCategory.close();
      return -1;
    }

    this.cursorCategory.moveToFirst();
    this.extractCategory(this.cursorCategory);
    return 0;
  }


  public int selectCategoryWhereId() {
    // Single-row lookup by category.id; the cursor closes before returning.
    this.cursorCategory = this.database.query("category",
                                              null,
                                              "_id=" + this.category.id,
                                              null,
                                              null,
                                              null,
                                              null);
  
    if (this.cursorCategory.getCount() == 0) {
      this.cursorCategory.close();
      return -1;
    }

    this.cursorCategory.moveToFirst();
    this.extractCategory(this.cursorCategory);
    this.cursorCategory.close();
    return 0;
  }

  public int selectCategoryWhereIdParent() {
    // Walks the children of category.id_parent in category_order then name. For example, id_parent
    // 4 lists every category whose id_parent column is 4. It shares cursorCategory with
    // selectCategory, so the two walks cannot interleave.
    this.cursorCategory = this.database.query("category",
                                              null,
                                              "id_parent=" + this.category.id_parent,
                                              null,
                                              null,
                                              null,
                                              "category_order,name");
    if (this.cursorCategory.getCount() == 0) {
      this.cursorCategory.close();
      return -1;
    }

    this.cursorCategory.moveToFirst();
    this.extractCategory(this.cursorCategory);
    return 0;
  }

  public int selectCategoryCountWhereIdParent(int idParent) {
    Cursor c;
    int    count;

    // Uses a local cursor, so it can be called for each row of an open category walk without
    // disturbing it; it returns 0 for a category that has no children.
    c = this.database.query("category",
                            null,
                            "id_parent=" + idParent,
                            null,
                            null,
                            null,
                            null);
    count = c.getCount();
    c.close();

    return count;
  }

  public int selectCategoryNext() {
    // Shared by selectCategory and selectCategoryWhereIdParent, because both leave their cursor in
    // cursorCategory.
    if (this.cursorCategory.moveToNext() == false) {
      this.cursorCategory.close();
      return -1;
    }

    this.extractCategory(this.cursorCategory);
    return 0;
  }


  /***************************** Product *****************************************/
  public void truncateProduct() {
    // Removes every product row.
    this.database.execSQL("delete from product");
  }


  public void insertProduct() {
    ContentValues initialValues = new ContentValues();
    // order is stored in product_order; buy and sell are stored as the given strings.
    initialValues.put("_id",           this.product.id);
    initialValues.put("code",          this.product.code);
    initialValues.put("name",          this.product.name);
    initialValues.put("buy",           this.product.buy);
    initialValues.put("sell",          this.product.sell);
    initialValues.put("category_id",   this.product.category_id);
    initialValues.put("tax_type_id",   this.product.tax_type_id);
    initialValues.put("product_order", this.product.order);

    this.database.insert("product", null, initialValues);
  }

  public void updateProductWhereId() {
    ContentValues initialValues = new ContentValues();
    // Rewrites every column of the row keyed by product.id.
    initialValues.put("_id",           this.product.id);
    initialValues.put("code",          this.product.code);
    initialValues.put("name",          this.product.name);
    initialValues.put("buy",           this.product.buy);
    initialValues.put("sell",          this.product.sell);
    initialValues.put("category_id",   this.product.category_id);
    initialValues.put("tax_type_id",   this.product.tax_type_id);
    initialValues.put("product_order", this.product.order);

    this.database.update("product",
                         initialValues,
                         "_id=" + this.product.id,
                         null);
  }

  public void deleteProductWhereId() {
    // Removes only the product row keyed by product.id.
    this.database.delete("product",
                         "_id=" + this.product.id,
                         null);
  }

  public void extractProduct(Cursor cursor) {
    // Indexes 0 to 7 follow the product table's column order, with order last.
    this.product.id           = cursor.getInt(0);
    this.product.code         = cursor.getString(1);
    this.product.name         = cursor.getString(2);
    this.product.buy          = cursor.getString(3);
    this.product.sell         = cursor.getString(4);
    this.product.category_id  = cursor.getInt(5);
    this.product.tax_type_id  = cursor.getInt(6);
    this.product.order        = cursor.getInt(7);
  }

  public int selectProductWhereId() {
    // Single-row lookup by product.id; the cursor closes before returning.
    this.cursorProduct = this.database.query("product",
                                             null,
                                             "_id=" + this.product.id,
                                             null,
                                             null,
                                             null,
                                             null);

    if (this.cursorProduct.getCount() == 0) {
      this.cursorProduct.close();
      return -1;
    }

    this.cursorProduct.moveToFirst();
    this.extractProduct(this.cursorProduct);
    this.cursorProduct.close();
    return 0;
  }

  public int selectProductWhereCode() {
    // The code is bound as an argument. When several products share a code, only the first row
    // returned is loaded.
    this.cursorProduct = this.database.query("product",
                                             null,
                                             "code=?",
                                             new String[] {String.valueOf(this.product.code)},
                                             null,
                                             null,
                                             null);
    if (this.cursorProduct.getCount() == 0) {
      this.cursorProduct.close();
      return -1;
    }

    this.cursorProduct.moveToFirst();
    this.extractProduct(this.cursorProduct);
    this.cursorProduct.close();
    return 0;
  }

  /**
   * Products of product.category_id, ordered by product_order and then name; continue
   * with selectProductNext.
   */
  public int selectProductWhereCategoryId() {
    this.cursorProduct = this.database.query("product",
                                             null,
                                             "category_id=" + this.product.category_id,
                                             null,
                                             null,
                                             null,
                                             "product_order,name");
    // With no products the cursor is already closed here, so selectProductNext must not be called
    // after a -1.
    if (this.cursorProduct.getCount() == 0) {
      this.cursorProduct.close();
      return -1;
    }

    this.cursorProduct.moveToFirst();
    this.extractProduct(this.cursorProduct);
    return 0;
  }

  public int selectProductWhereLikeName() {
    // Matches product.name anywhere in the stored name. With "cola", both "Coca-Cola" and "Cola
    // Zero" match, because SQLite LIKE ignores ASCII case by default, and % or _ inside the name
    // act as wildcards. Results are sorted by name.
    this.cursorProduct = this.database.query("product",
                                             null,
                                             "name LIKE ?",
                                             new String[] {"%" + this.product.name + "%"},
                                             null,
                                             null,
                                             "name");
    if (this.cursorProduct.getCount() == 0) {
      this.cursorProduct.close();
      return -1;
    }

    this.cursorProduct.moveToFirst();
    this.extractProduct(this.cursorProduct);
    return 0;
  }

  public int selectProductNext() {
    // Shared by selectProductWhereCategoryId and selectProductWhereLikeName, because both leave
    // their cursor in cursorProduct.
    if (this.cursorProduct.moveToNext() == false) {
      this.cursorProduct.close();
      return -1;
    }

    this.extractProduct(this.cursorProduct);
    return 0;
  }

  public String selectProductCodeWhereProductId(int productId) {
    Cursor c;
    String code;

    // Local-cursor lookup that returns column 1, the code, or an empty string for an absent id;
    // the product record is not changed.
    c = this.database.query("product",
                            null,
                            "_id=" + productId,
                            null,
                            null,
                            null,
                            null);

    if (c.getCount() == 0) {
      c.close();
      return "";
    }
    
    c.moveToFirst();
    code = c.getString(1);
    c.close();

    return code;
  }

  public String selectProductNameWhereProductId(int productId) {
    Cursor c;
    String name;

    // Same lookup as for the code, but it returns column 2, the name.
    c = this.database.query("product",
                            null,
                            "_id=" + productId,
                            null,
                            null,
                            null,
                            null);

    if (c.getCount() == 0) {
      c.close();
      return "";
    }

    c.moveToFirst();
    name = c.getString(2);
    c.close();

    return name;
  }


  /************************ Product Attribute *****************************/

  public void truncateProductAttribute() {
    // Removes every product-attribute link.
    this.database.execSQL("delete from product_attribute");
  }


  public void insertProductAttribute() {
    ContentValues initialValues = new ContentValues();
    // Adds one attribute link; a product's set is rewritten by deleting by product id and then
    // inserting each pair.
    initialValues.put("product_id", this.productAttribute.product_id);
    initialValues.put("attribute",  this.productAttribute.attribute);

    this.database.insert("product_attribute", null, initialValues);
  }

  public void deleteProductAttributeWhereProductId() {
    // Removes every attribute row of productAttribute.product_id.
    this.database.delete("product_attribute",
                         "product_id=" + this.productAttribute.product_id,
                         null);
  }

  public void extractProductAttribute(Cursor cursor) {
    // Column 0 is product_id and column 1 is attribute.
    this.productAttribute.product_id = cursor.getInt(0); 
    this.productAttribute.attribute  = cursor.getInt(1);
  }

  public int selectProductAttributeWhereProductId() {
    // Loads only the first attribute row of the product and closes the cursor, so this method
    // reaches just one attribute per product; it returns -1 when the product has none.
    this.cursorProductAttribute = this.database.query("product_attribute",
                                                      null,
                                                      "product_id=" + this.productAttribute.product_id,
                                                      null,
                                                      null,
                                                      null,
                                                      null);
    if (this.cursorProductAttribute.getCount() == 0) {
      this.cursorProductAttribute.close();
      return -1;
    }

    this.cursorProductAttribute.moveToFirst();
    this.extractProductAttribute(this.cursorProductAttribute);
    this.cursorProductAttribute.close();

    return 0;
  }


  /************************ Product Mod Group *****************************/

  public void truncateProductModGroup() {
    // Removes every product-mod-group link.
    this.database.execSQL("delete from product_mod_group");
  }


  public void deleteProductModGroupWhereProductId() {
    // Clears all mod group links of productModGroup.product_id; insertProductModGroup then adds
    // one link per call.
    this.database.delete("product_mod_group",
                         "product_id=" + this.productModGroup.product_id,
                         null);
  }

  public void insertProductModGroup() {
    ContentValues initialValues = new ContentValues();
    // Link rows carry no id of their own, only the two foreign values.
    initialValues.put("product_id",   this.productModGroup.product_id);
    initialValues.put("mod_group_id", this.productModGroup.mod_group_id);

    this.database.insert("product_mod_group", null, initialValues);
  }


  /*************************** Mod Group **************************************/

  public void truncateModGroup() {
    // Removes every mod group row.
    this.database.execSQL("delete from mod_group");
  }

  public void insertModGroup() {
    ContentValues initialValues = new ContentValues();
    // max and order go to the max and mod_group_order columns.
    initialValues.put("_id",             this.modGroup.id);
    initialValues.put("name",            this.modGroup.name);
    initialValues.put("max",             this.modGroup.max);
    initialValues.put("mod_group_order", this.modGroup.order);

    this.database.insert("mod_group", null, initialValues);
  }

  public void extractModGroup(Cursor cursor) {
    // Indexes follow the explicit select list in selectModGroupWhereProductId: _id, name, max,
    // mod_group_order.
    this.modGroup.id    = cursor.getInt(0);
    this.modGroup.name  = cursor.getString(1);
    this.modGroup.max   = cursor.getInt(2);
    this.modGroup.order = cursor.getInt(3);
  }

  public int selectModGroupWhereProductId() {
    // Joins through product_mod_group so that only groups linked to productModGroup.product_id
    // come back, sorted by mod_group_order. For example, links (7,2) and (7,5) with product_id 7
    // yield groups 2 and 5. The explicit column list fixes the order that extractModGroup reads.
    this.cursorModGroup = this.database.rawQuery("select _id, name, max, mod_group_order from " +
                                                 "mod_group, product_mod_group where " +
                                                 "mod_group._id=product_mod_group.mod_group_id and " +
                                                 "product_id=" + this.productModGroup.product_id +
                                                 " order by mod_group_order",
                                                 null);
    if (this.cursorModGroup.getCount() == 0) {
      this.cursorModGroup.close();
      return -1;
    }

    this.cursorModGroup.moveToFirst();
    this.extractModGroup(this.cursorModGroup);

    return 0;
  }

  public int selectModGroupNext() {
    // Continues the selectModGroupWhereProductId walk; the cursor closes once no group is left.
    if (this.cursorModGroup.moveToNext() == false) {
      this.cursorModGroup.close();
      return -1;
    }

    this.extractModGroup(this.cursorModGroup);
    return 0;
  }

  /**************************** Mod *******************************************/

  public void truncateMod() {
    // Removes every mod row.
    this.database.execSQL("delete from mod");
  }

  public void insertMod() {
    ContentValues initialValues = new ContentValues();
    // order is stored as mod_order; _id comes from the record.
    initialValues.put("_id",          this.mod.id);
    initialValues.put("name",         this.mod.name);
    initialValues.put("product_id",   this.mod.product_id);
    initialValues.put("mod_group_id", this.mod.mod_group_id);
    initialValues.put("mod_order",    this.mod.order);

    this.database.insert("mod", null, initialValues);
  }

  public void extractMod(Cursor cursor) {
    // Indexes 0 to 4 follow the mod table's column order.
    this.mod.id           = cursor.getInt(0);
    this.mod.name         = cursor.getString(1);
    this.mod.product_id   = cursor.getInt(2);
    this.mod.mod_group_id = cursor.getInt(3);
    this.mod.order        = cursor.getInt(4);
  }

  public int selectModWhereId() {
    // Single-row lookup by mod.id; the cursor closes before returning.
    this.cursorMod = this.database.query("mod",
                                         null,
                                         "_id=" + this.mod.id,
                                         null,
                                         null,
                                         null,
                                         null);

    if (this.cursorMod.getCount() == 0) {
      this.cursorMod.close();
      return -1;
    }

    this.cursorMod.moveToFirst();
    this.extractMod(this.cursorMod);
    this.cursorMod.close();

    return 0;
  }

  public int selectModWhereModGroupId() {
    // Walks the mods of mod.mod_group_id in mod_order then name; the record's product_id plays no
    // part in the filter.
    this.cursorMod = this.database.query("mod",
                                         null,
                                         "mod_group_id=" + this.mod.mod_group_id,
                                         null,
                                         null,
                                         null,
                                         "mod_order,name");
    if (this.cursorMod.getCount() == 0) {
      this.cursorMod.close();
      return -1;
    }

    this.cursorMod.moveToFirst();
    this.extractMod(this.cursorMod);
    return 0;
  }

  public int selectModNext() {
    // Advances the selectModWhereModGroupId walk.
    if (this.cursorMod.moveToNext() == false) {
      this.cursorMod.close();
      return -1;
    }

    this.extractMod(this.cursorMod);
    return 0;
  }

  public String selectModNameWhereModId(int modId) {
    Cursor c;
    String name;

    // Local-cursor lookup that returns column 1, the name, or an empty string when the id is
    // absent; the mod record stays as it was.
    c = this.database.query("mod",
                            null,
                            "_id=" + modId,
                            null,
                            null,
                            null,
                            null);

    if (c.getCount() == 0) {
      c.close();
      return "";
    }

    c.moveToFirst();
    name = c.getString(1);
    c.close();

    return name;
  }


  /*************************************** Discount *******************************************/

  public void truncateDiscount() {
    // Removes every discount row.
    this.database.execSQL("delete from discount");
  }

  public void insertDiscount() {
    ContentValues initialValues = new ContentValues();
    // Writes only _id, product_id, amount and percent; the record's code, name and tax_type_id are
    // not stored here.
    initialValues.put("_id",        this.discount.id);
    initialValues.put("product_id", this.discount.product_id);
    initialValues.put("amount",     this.discount.amount);
    initialValues.put("percent",    this.discount.percent);

    this.database.insert("discount", null, initialValues);
  }

  public void extractDiscount(Cursor cursor) {
    // Positions follow the select list of the discount queries: id, product_id, code, name,
    // amount, percent, tax_type_id.
    this.discount.id          = cursor.getInt(0);
    this.discount.product_id  = cursor.getInt(1);
    this.discount.code        = cursor.getString(2);
    this.discount.name        = cursor.getString(3);
    this.discount.amount      = cursor.getString(4);
    this.discount.percent     = cursor.getString(5);
    this.discount.tax_type_id = cursor.getInt (6);
  }

  public int selectDiscountWhereProductId() {
    // Inner join with product, so a discount whose product_id matches no product is not returned
    // even though its row exists. Only the first match is loaded, and the cursor closes.
    this.cursorDiscount = this.database.rawQuery("select discount._id, discount.product_id, code, name, amount, percent, tax_type_id from " +
                                                  "discount, product where " +
                                                  "discount.product_id=product._id and " +
                                                  "discount.product_id=" + this.discount.product_id,
                                                  null);

    if (this.cursorDiscount.getCount() == 0) {
      this.cursorDiscount.close();
      return -1;
    }

    this.cursorDiscount.moveToFirst();
    this.extractDiscount(this.cursorDiscount);
    this.cursorDiscount.close();
    return 0;
  }  

  public int selectDiscount() {
    // Walks every discount that has a matching product, sorted by name; continue with
    // selectDiscountNext.
    this.cursorDiscount = this.database.rawQuery("select discount._id, discount.product_id, code, name, amount, percent, tax_type_id from " +
                                                 "discount, product where " +
                                                 "discount.product_id=product._id order by name",
                                                 null);

    if (this.cursorDiscount.getCount() == 0) {
      this.cursorDiscount.close();
      return -1;
    }

    this.cursorDiscount.moveToFirst();
    this.extractDiscount(this.cursorDiscount);

    return 0;
  }

  public int selectDiscountNext() {
    // Advances the selectDiscount walk.
    if (this.cursorDiscount.moveToNext() == false) {
      this.cursorDiscount.close();
      return -1;
    }

    this.extractDiscount(this.cursorDiscount);
    return 0;
  }

  /*************************************** Discount Category *******************************************/

  public void truncateDiscountCategory() {
    // Removes every discount-category link.
    this.database.execSQL("delete from discount_category");
  }

  public void insertDiscountCategory() {
    ContentValues initialValues = new ContentValues();
    // Adds one link between discountCategory.discount_id and category_id.
    initialValues.put("discount_id", this.discountCategory.discount_id);
    initialValues.put("category_id", this.discountCategory.category_id);

    this.database.insert("discount_category", null, initialValues);
  }

  public int selectDiscountCategoryCountWhereDiscountId(int discountId) {
    int count;

    // Number of categories linked to the discount, 0 when there are none. It uses the
    // cursorDiscountCategory field but closes it before returning.
    this.cursorDiscountCategory = this.database.query("discount_category",
                                                      null,
                                                      "discount_id=" + discountId,
                                                      null,
                                                      null,
                                                      null,
                                                      null);
    count = this.cursorDiscountCategory.getCount();
    this.cursorDiscountCategory.close();

    return count;
  }
  
  /*************************************** Screen Group *******************************************/

  public void truncateScreenGroup() {
    // Removes every screen group row.
    this.database.execSQL("delete from screen_group");
  }

  public void insertScreenGroup() {
    ContentValues initialValues = new ContentValues();
    // color and order go to screen_group_color and screen_group_order; selectScreenProducts sorts
    // on the latter.
    initialValues.put("_id",                this.screenGroup.id);
    initialValues.put("screen_group_color", this.screenGroup.color);
    initialValues.put("screen_group_order", this.screenGroup.order);

    this.database.insert("screen_group", null, initialValues);
  }

  /*************************************** Screen Group Product *****************************************/

  public void truncateScreenGroupProduct() {
    // Removes every screen-group-product link.
    this.database.execSQL("delete from screen_group_product");
  }

  public void insertScreenGroupProduct() {
    ContentValues initialValues = new ContentValues();
    // Places one product in one screen group.
    initialValues.put("screen_group_id", this.screenGroupProduct.screen_group_id);
    initialValues.put("product_id",      this.screenGroupProduct.product_id);

    this.database.insert("screen_group_product", null, initialValues);
  }

  /*************************************** Screen Products *****************************************/

  public void extractScreenProducts(Cursor cursor) {
    // Indexes follow the select list in selectScreenProducts: color, product _id, product name.
    this.screenProducts.color = cursor.getString(0);
    this.screenProducts.id    = cursor.getInt(1);
    this.screenProducts.name  = cursor.getString(2);
  }

  public int selectScreenProducts() {
    // Three-way join from product through screen_group_product to screen_group, sorted by
    // screen_group_order and then product name, so products come grouped by screen group. A
    // product linked to two groups appears once for each, and unlinked products are left out.
    this.cursorScreenProducts = this.database.rawQuery("select screen_group_color, product._id, name from " +
                                                        "product, screen_group_product, screen_group where " +
                                                        "product._id=screen_group_product.product_id and " +
                                                        "screen_group_product.screen_group_id=screen_group._id " +
                                                        "order by screen_group_order, name",
                                                        null);

    if (this.cursorScreenProducts.getCount() == 0) {
      this.cursorScreenProducts.close();
      return -1;
    }

    this.cursorScreenProducts.moveToFirst();
    this.extractScreenProducts(this.cursorScreenProducts);
    return 0;
  }

  public int selectScreenProductsNext() {
    // Advances the selectScreenProducts walk.
    if (this.cursorScreenProducts.moveToNext() == false) {
      this.cursorScreenProducts.close();
      return -1;
    }

    this.extractScreenProducts(this.cursorScreenProducts);
    return 0;
  }


  /************************************ Tax Type *******************************************/

  public void truncateTaxType() {
    // Removes every tax type row.
    this.database.execSQL("delete from tax_type");
  }

  public void insertTaxType() {
    ContentValues initialValues = new ContentValues();
    // _id and name come straight from the record.
    initialValues.put("_id",  this.taxType.id);
    initialValues.put("name", this.taxType.name);

    this.database.insert("tax_type", null, initialValues);
  }

  public void extractTaxType(Cursor cursor) {
    // Column 0 is _id and column 1 is name.
    this.taxType.id     = cursor.getInt(0);
    this.taxType.name   = cursor.getString(1);
  }

  public int selectTaxType() {
    // Walks all tax types sorted by name; continue with selectTaxTypeNext.
    this.cursorTaxType = this.database.query("tax_type",
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             "name");

    if (this.cursorTaxType.getCount() == 0) {
      this.cursorTaxType.close();
      return -1;
    }

    this.cursorTaxType.moveToFirst();
    this.extractTaxType(this.cursorTaxType);
    return 0;
  }

  public int selectTaxTypeWhereId() {
    // Single-row lookup that reassigns and closes cursorTaxType, so calling it inside a
    // selectTaxType walk ends that walk.
    this.cursorTaxType = this.database.query("tax_type",
                                             null,
                                             "_id=" + this.taxType.id,
                                             null,
                                             null,
                                             null,
                                             null);

    if (this.cursorTaxType.getCount() == 0) {
      this.cursorTaxType.close();
      return -1;
    }

    this.cursorTaxType.moveToFirst();
    this.extractTaxType(this.cursorTaxType);
    this.cursorTaxType.close();
    return 0;
  }

  public int selectTaxTypeNext() {
    // Advances the selectTaxType walk.
    if (this.cursorTaxType.moveToNext() == false) {
      this.cursorTaxType.close();
      return -1;
    }

    this.extractTaxType(this.cursorTaxType);
    return 0;
  }

  /****************************************** Tax *********************************/

  public void truncateTax() {
    // Removes every tax row.
    this.database.execSQL("delete from tax");
  }

  public void insertTax() {
    ContentValues initialValues = new ContentValues();
    // cascade and order are stored as rate_cascade and rate_order; rate stays a string.
    initialValues.put("_id",           this.tax.id);
    initialValues.put("name",          this.tax.name);
    initialValues.put("rate",          this.tax.rate);
    initialValues.put("rate_cascade",  this.tax.cascade);
    initialValues.put("rate_order",    this.tax.order);
    initialValues.put("tax_type_id",   this.tax.tax_type_id);
    initialValues.put("id_parent",     this.tax.id_parent);

    this.database.insert("tax", null, initialValues);
  }

  public void extractTax(Cursor cursor) {
    // Indexes 0 to 6 follow the tax table's column order.
    this.tax.id           = cursor.getInt(0);
    this.tax.name         = cursor.getString(1);
    this.tax.rate         = cursor.getString(2);
    this.tax.cascade      = cursor.getInt(3);
    this.tax.order        = cursor.getInt(4);
    this.tax.tax_type_id  = cursor.getInt(5);
    this.tax.id_parent    = cursor.getInt(6);
  }

  public int selectTaxWhereId() {
    // Single-row lookup by tax.id; the cursor closes before returning.
    this.cursorTax = this.database.query("tax",
                                         null,
                                         "_id=" + this.tax.id,
                                         null,
                                         null,
                                         null,
                                         null);

    if (this.cursorTax.getCount() == 0) {
      this.cursorTax.close();
      return -1;
    }

    this.cursorTax.moveToFirst();
    this.extractTax(this.cursorTax);
    this.cursorTax.close();
    return 0;
  }

  public int selectTaxNext() {
    // Continues the walk opened by selectTaxWhereTaxTypeIdAndParentId, the only tax select here
    // that leaves its cursor open.
    if (this.cursorTax.moveToNext() == false) {
      this.cursorTax.close();
      return -1;
    }

    this.extractTax(this.cursorTax);
    return 0;
  }

  public int selectTaxWhereTaxTypeIdAndParentId() {
    // Returns the taxes of tax.tax_type_id whose id_parent equals tax.id_parent. For example, type
    // 3 with id_parent 0 lists the type-3 taxes stored with parent 0, and setting id_parent to one
    // of their ids lists the rows that point at it. There is no ORDER BY, so rows arrive in
    // whatever order SQLite returns them.
    this.cursorTax = this.database.query("tax",
                                         null,
                                         "tax_type_id=" + this.tax.tax_type_id + " and " +
                                         "id_parent=" + this.tax.id_parent,

                                         null,
                                         null,
                                         null,
                                         null);

    if (this.cursorTax.getCount() == 0) {
      this.cursorTax.close();
      return -1;
    }

    this.cursorTax.moveToFirst();
    this.extractTax(this.cursorTax);
    return 0;
  }

  /*************************************** Ticket *********************************************/

  public void truncateTicket() {
    // Removes every ticket row.
    this.database.execSQL("delete from ticket");
  }

  public void insertTicket(int nextId) {
    Cursor c;
    ContentValues initialValues = new ContentValues();

    // ids below 100000 are numbered locally, larger ones are taken as given
    if (nextId < 100000) {
      // MAX covers only ids below 100000, so the larger given ids never push the local counter up.
      // Example: rows 40, 41 and 100003 with nextId 0 give MAX 41 and a new id of 42; with nextId
      // 100007 the id is 100007 as passed.
      c = this.database.rawQuery("select MAX(_id) from ticket where _id < 100000", null);
      if (c.getCount() == 1) {
        c.moveToFirst();
        this.ticket.id = c.getInt(0) + 1;
      } else
        this.ticket.id = 1;
      c.close();
    } else {
      this.ticket.id = nextId;
    }

    // The chosen id is already in ticket.id, so after the call the caller reads the new ticket's
    // id from the record.
    initialValues.put("_id",                 this.ticket.id);
    initialValues.put("operator_id",         this.ticket.operator_id);
    initialValues.put("status",              this.ticket.status);
    initialValues.put("customer_id",         this.ticket.customer_id);
    initialValues.put("date",                this.ticket.date);
    initialValues.put("time",                this.ticket.time);
    initialValues.put("customer_name",       this.ticket.customer_name);
    initialValues.put("customer_reference",  this.ticket.customer_reference);
    initialValues.put("customer_email",      this.ticket.customer_email);
    initialValues.put("customer_bill",       this.ticket.customer_bill);
    initialValues.put("customer_ship",       this.ticket.customer_ship);
    initialValues.put("operator_override",   this.ticket.operator_override);
    initialValues.put("seats",               this.ticket.seats);
    initialValues.put("options",             this.ticket.options);
    initialValues.put("state",               this.ticket.state);
    initialValues.put("section",             this.ticket.section);
    initialValues.put("stand",               this.ticket.stand);

    this.database.insert("ticket", null, initialValues);
  }

  public void updateTicketWhereId() {
    ContentValues initialValues = new ContentValues();

    // _id is left out of the values, so this rewrites every other column of the row keyed by
    // ticket.id without renumbering it.
    initialValues.put("operator_id",         this.ticket.operator_id);
    initialValues.put("status",              this.ticket.status);
    initialValues.put("customer_id",         this.ticket.customer_id);
    initialValues.put("date",                this.ticket.date);
    initialValues.put("time",                this.ticket.time);
    initialValues.put("customer_name",       this.ticket.customer_name);
    initialValues.put("customer_reference",  this.ticket.customer_reference);
    initialValues.put("customer_email",      this.ticket.customer_email);
    initialValues.put("customer_bill",       this.ticket.customer_bill);
    initialValues.put("customer_ship",       this.ticket.customer_ship);
    initialValues.put("operator_override",   this.ticket.operator_override);
    initialValues.put("seats",               this.ticket.seats);
    initialValues.put("options",             this.ticket.options);
    initialValues.put("state",               this.ticket.state);
    initialValues.put("section",             this.ticket.section);
    initialValues.put("stand",               this.ticket.stand);

    this.database.update("ticket",
                         initialValues,
                         "_id=" + this.ticket.id,
                         null);
  }

  public void updateTicketStatusWhereTicketId(int ticketId, int status) {
    // Changes only the stored status; the shared ticket record is not refreshed.
    this.database.execSQL("update ticket set " + 
                          "status=" + status + " where " +
                          "_id=" + ticketId);
  }

  public void updateTicketIdWhereTicketId(int fromTicketId, int toTicketId) {
    // Renumbers the ticket row alone. Its lines, tax lines and payments move with
    // updateTicketlineTicketIdWhereTicketId, updateTaxlineTicketIdWhereTicketId and
    // updatePaymentTicketIdWhereTicketId called with the same pair; otherwise they keep pointing
    // at fromTicketId.
    this.database.execSQL("update ticket set " + 
                          "_id=" + toTicketId + " where " +
                          "_id=" + fromTicketId);
  }

  public void updateTicketStateWhereTicketId(int ticketId, int state) {
    // Changes only the stored state column of one ticket.
    this.database.execSQL("update ticket set " + 
                          "state=" + state + " where " +
                          "_id=" + ticketId);
  }

  public void deleteTicketWhereTicketId(int ticketId) {
    // Removes the ticket row alone; its lines, tax lines, payments, attributes and mods have their
    // own delete methods.
    this.database.delete("ticket",
                         "_id=" + ticketId,
                        null);
  }

  public void extractTicket(Cursor cursor) {
    // Indexes 0 to 16 follow the ticket table's column order, from _id to stand.
    this.ticket.id                    = cursor.getInt(0);
    this.ticket.operator_id           = cursor.getInt(1);
    this.ticket.status                = cursor.getInt(2);
    this.ticket.customer_id           = cursor.getInt(3);
    this.ticket.date                  = cursor.getString(4);
    this.ticket.time                  = cursor.getString(5);
    this.ticket.customer_name         = cursor.getString(6);
    this.ticket.customer_reference    = cursor.getString(7);
    this.ticket.customer_email        = cursor.getString(8);
    this.ticket.customer_bill         = cursor.getString(9);
    this.ticket.customer_ship         = cursor.getString(10);
    this.ticket.operator_override     = cursor.getInt(11);
    this.ticket.seats                 = cursor.getInt(12);
    this.ticket.options               = cursor.getString(13);
    this.ticket.state                 = cursor.getInt(14);
    this.ticket.section               = cursor.getInt(15);
    this.ticket.stand                 = cursor.getInt(16);
  }

  public int selectTicketWhereId() {
    // Single-row lookup by ticket.id; the cursor closes before returning.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            "_id=" + this.ticket.id,
                                            null,
                                            null,
                                            null,
                                            null);

    if (this.cursorTicket.getCount() == 0) {
      this.cursorTicket.close();
      return -1;
    }

    this.cursorTicket.moveToFirst();
    this.extractTicket(this.cursorTicket);
    this.cursorTicket.close();
    return 0;
  }

  public int selectTicketWhereIdAndStatus() {
    // Hits only when the row with ticket.id also has ticket.status, so a -1 can mean either the id
    // is absent or its status differs; on a miss the record keeps its old values.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            "_id=" + this.ticket.id + " and " + 
                                            "status=" + this.ticket.status,
                                            null,
                                            null,
                                            null,
                                            null);

    if (this.cursorTicket.getCount() == 0) {
      this.cursorTicket.close();
      return -1;
    }

    this.cursorTicket.moveToFirst();
    this.extractTicket(this.cursorTicket);
    this.cursorTicket.close();
    return 0;
  }

  public int selectTicketWhereStatus() {
    // Walks the tickets with ticket.status in _id order; continue with selectTicketNext.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            "status=" + this.ticket.status,
                                            null,
                                            null,
                                            null,
                                            "_id");

    if (this.cursorTicket.getCount() == 0) {
      this.cursorTicket.close();
      return -1;
    }

    this.cursorTicket.moveToFirst();
    this.extractTicket(this.cursorTicket);
    return 0;
  }

  public int selectTicketNext() {
    // Shared by selectTicketWhereStatus, selectTicketWhereOperatorIdAndStatus and selectTicket,
    // because all of them leave their cursor in cursorTicket.
    if (this.cursorTicket.moveToNext() == false) {
      this.cursorTicket.close();
      return -1;
    }

    this.extractTicket(this.cursorTicket);
    return 0;
  }

  public int selectTicketWhereOperatorIdAndStatus() {
    // Walks one operator's tickets that have ticket.status, in _id order.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            "operator_id=" + this.ticket.operator_id + " and " +
                                            "status=" + this.ticket.status,
                                            null,
                                            null,
                                            null,
                                            "_id");

    if (this.cursorTicket.getCount() == 0) {
      this.cursorTicket.close();
      return -1;
    }

    this.cursorTicket.moveToFirst();
    this.extractTicket(this.cursorTicket);
    return 0;
  }

  public int selectTicket() {
    // Walks every ticket in _id order.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            "_id");

    if (this.cursorTicket.getCount() == 0) {
      this.cursorTicket.close();
      return -1;
    }

    this.cursorTicket.moveToFirst();
    this.extractTicket(this.cursorTicket);
    return 0;
  }

  public int selectTicketCount() {
    int count;

    // Counts by fetching every row, reusing cursorTicket and closing it, so it must not run inside
    // an open ticket walk.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
    count = this.cursorTicket.getCount();
    this.cursorTicket.close();

    return count;
  }

  public int selectTicketCountWhereOperatorId(int operatorId) {
    int count;

    // Counts only the operator's tickets with status 0, whatever ticket.status holds; like
    // selectTicketCount, it reuses cursorTicket.
    this.cursorTicket = this.database.query("ticket",
                                            null,
                                            "operator_id=" + operatorId + " and " +
                                            "status=0",
                                            null,
                                            null,
                                            null,
                                            null);
    count = this.cursorTicket.getCount();
    this.cursorTicket.close();

    return count;
  }

  /*************************************** Ticket Line *********************************************/

  public void truncateTicketline() {
    // Removes every ticket line.
    this.database.execSQL("delete from ticketline");
  }

  public void insertTicketline() {
    ContentValues initialValues = new ContentValues();

    // No _id is put, so SQLite assigns one. The row id that insert returns, narrowed to int, is
    // stored in ticketline.id, or -1 if the insert failed, so attribute and mod rows can be keyed
    // to the new line right after.
    initialValues.put("ticket_id",             this.ticketline.ticket_id);
    initialValues.put("product_id",            this.ticketline.product_id);
    initialValues.put("tax_type_id",           this.ticketline.tax_type_id);
    initialValues.put("units",                 this.ticketline.units);
    initialValues.put("price",                 this.ticketline.price);
    initialValues.put("code",                  this.ticketline.code);
    initialValues.put("name",                  this.ticketline.name);
    initialValues.put("note",                  this.ticketline.note);
    initialValues.put("ticketline_id_parent",  this.ticketline.ticketline_id_parent);
    initialValues.put("seat",                  this.ticketline.seat);
    initialValues.put("printed",               this.ticketline.printed);
    initialValues.put("state",                 this.ticketline.state);

    this.ticketline.id = (int)this.database.insert("ticketline", null, initialValues);
  }

  public void updateTicketlineWhereId() {
    ContentValues initialValues = new ContentValues();

    // Rewrites every column except _id for the line keyed by ticketline.id.
    initialValues.put("ticket_id",             this.ticketline.ticket_id);
    initialValues.put("product_id",            this.ticketline.product_id);
    initialValues.put("tax_type_id",           this.ticketline.tax_type_id);
    initialValues.put("units",                 this.ticketline.units);
    initialValues.put("price",                 this.ticketline.price);
    initialValues.put("code",                  this.ticketline.code);
    initialValues.put("name",                  this.ticketline.name);
    initialValues.put("note",                  this.ticketline.note);
    initialValues.put("ticketline_id_parent",  this.ticketline.ticketline_id_parent);
    initialValues.put("seat",                  this.ticketline.seat);
    initialValues.put("printed",               this.ticketline.printed);
    initialValues.put("state",                 this.ticketline.state);

    this.database.update("ticketline",
                         initialValues,
                         "_id=" + this.ticketline.id,
                         null);
  }

  public void updateTicketlineTaxTypeWhereId() {
    // Changes only tax_type_id on the line keyed by ticketline.id.
    this.database.execSQL("update ticketline set " + 
                          "tax_type_id=" + this.ticketline.tax_type_id + " where " +
                          "_id=" + this.ticketline.id);

  }

  public void updateTicketlineUnitsWhereId() {
    // Changes only units on the line itself; its children are updated by
    // updateTicketlineUnitsWhereIdParent.
    this.database.execSQL("update ticketline set " + 
                          "units=" + this.ticketline.units + " where " +
                          "_id=" + this.ticketline.id);

  }

  public void updateTicketlineUnitsWhereIdParent() {
    // Copies ticketline.units to every child line whose ticketline_id_parent is ticketline.id, and
    // leaves the parent itself unchanged. Example: id 12 with units 3 sets units to 3 on all lines
    // with parent 12.
    this.database.execSQL("update ticketline set " + 
                          "units=" + this.ticketline.units + " where " +
                          "ticketline_id_parent=" + this.ticketline.id);

  }

  public void updateTicketlinePriceWhereId() {
    // The price is bound as an argument; a null price becomes the text null through
    // String.valueOf.
    this.database.execSQL("update ticketline set " + 
                          "price=? where " +
                          "_id=" + this.ticketline.id,
                          new Object[] {String.valueOf(this.ticketline.price)});
  }

  public void updateTicketlinePrintedWhereId() {
    // Stores how many units have been printed for this line; the not-printed selects compare it
    // with units.
    this.database.execSQL("update ticketline set " + 
                          "printed=" + this.ticketline.printed + " where " +
                          "_id=" + this.ticketline.id);
  }

  public void updateTicketlineTicketIdWhereTicketId(int fromTicketId, int toTicketId) {
    // Moves every line of one ticket to another.
    this.database.execSQL("update ticketline set " + 
                          "ticket_id=" + toTicketId + " where " +
                          "ticket_id=" + fromTicketId);
  }

  public void updateTicketlineTicketIdWhereTicketIdAndSeatId(int fromTicketId, int seat, int toTicketId) {
    // Moves only the lines of one seat. For example, ticket 5 seat 2 to ticket 9 leaves the seat 0
    // and seat 1 lines on ticket 5.
    this.database.execSQL("update ticketline set " + 
                          "ticket_id=" + toTicketId   + " where " +
                          "ticket_id=" + fromTicketId + " and " + 
                          "seat=" + seat);
  }


  public void updateTicketlineStateWhereId() {
    // Changes only state; selectTicketlineWhereTicketIdAndNotPrintedAndNotHold keeps lines with
    // state 0.
    this.database.execSQL("update ticketline set " + 
                          "state=" + this.ticketline.state + " where " +
                          "_id=" + this.ticketline.id);
  }

  public void updateTicketlineSeatWhereId() {
    // Changes only the seat number of one line.
    this.database.execSQL("update ticketline set " + 
                          "seat=" + this.ticketline.seat + " where " +
                          "_id=" + this.ticketline.id);
  }


  public void deleteTicketlineWhereId() {
    // Child lines pointing at this id stay; deleteTicketlineWhereIdParent removes those.
    this.database.delete("ticketline",
                         "_id=" + this.ticketline.id,
                        null);
  }

  public void deleteTicketlineWhereIdParent() {
    // Removes the lines whose ticketline_id_parent is ticketline.id, not the parent line.
    this.database.delete("ticketline",
                         "ticketline_id_parent=" + this.ticketline.id,
                        null);
  }

  public void deleteTicketlineWhereTicketId(int ticketId) {
    // Run deleteTicketlineAttributeWhereTicketId and deleteTicketlineModWhereTicketId first. They
    // find their rows through this ticket's lines and cannot reach them once the lines are gone.
    this.database.delete("ticketline",
                         "ticket_id=" + ticketId,
                        null);
  }

  public void extractTicketline(Cursor cursor) {
    // Indexes 0 to 12 follow the ticketline table's column order; the select * join in the
    // discount-category select also relies on this.
    this.ticketline.id                   = cursor.getInt(0);
    this.ticketline.ticket_id            = cursor.getInt(1);
    this.ticketline.product_id           = cursor.getInt(2);
    this.ticketline.tax_type_id          = cursor.getInt(3);
    this.ticketline.units                = cursor.getInt(4);
    this.ticketline.price                = cursor.getString(5);
    this.ticketline.code                 = cursor.getString(6);
    this.ticketline.name                 = cursor.getString(7);
    this.ticketline.note                 = cursor.getString(8);
    this.ticketline.ticketline_id_parent = cursor.getInt(9);
    this.ticketline.seat                 = cursor.getInt(10);
    this.ticketline.printed              = cursor.getInt(11);
    this.ticketline.state                = cursor.getInt(12);
  }

  public int selectTicketlineWhereId() {
    // Single-row lookup by ticketline.id; the cursor closes before returning.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "_id=" + this.ticketline.id,
                                                null,
                                                null,
                                                null,
                                                null);

    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    this.cursorTicketline.close();
    return 0;
  }

  public int selectTicketlineWhereTicketlineIdParent(int ticketlineIdParent) {
    // Walks the children of one parent line in _id order, keyed by the argument rather than the
    // record; continue with selectTicketlineNext.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticketline_id_parent=" + ticketlineIdParent,
                                                null,
                                                null,
                                                null,
                                                "_id");

    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineNext() {
    // Shared by every multi-row ticketline select, because they all leave their cursor in
    // cursorTicketline.
    if (this.cursorTicketline.moveToNext() == false) {
      this.cursorTicketline.close();
      return -1;
    }

    this.extractTicketline(cursorTicketline);
    return 0;
  }

  public int selectTicketlineWhereTicketId() {
    // Walks one ticket's lines sorted by seat and then _id, so each seat's lines come together.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticket_id=" + this.ticketline.ticket_id,
                                                null,
                                                null,
                                                null,
                                                "seat,_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineWhereTicketIdAndSeat() {
    // Walks the lines of one seat on one ticket, in _id order.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticket_id=" + this.ticketline.ticket_id + " and " +
                                                "seat=" + this.ticketline.seat,
                                                null,
                                                null,
                                                null,
                                                "_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineWhereTicketIdAndNotPrinted() {
    // Returns lines whose printed count differs from units. For example, units 3 with printed 1 is
    // listed, while units 2 with printed 2 is not. Rows are sorted by seat and then _id.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticket_id=" + this.ticketline.ticket_id + 
                                                " and printed!=units",
                                                null,
                                                null,
                                                null,
                                                "seat,_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineWhereTicketIdAndNotPrintedAndParent() {
    // Same as the not-printed select, but limited to lines with ticketline_id_parent 0.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticket_id=" + this.ticketline.ticket_id + 
                                                " and printed!=units" + 
                                                " and ticketline_id_parent= 0",
                                                null,
                                                null,
                                                null,
                                                "seat,_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineWhereTicketIdAndNotPrintedAndNotHold() {
    // Same as the not-printed select, but keeps only lines with state 0.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                "ticket_id=" + this.ticketline.ticket_id + 
                                                " and printed!=units" + 
                                                " and state= 0",
                                                null,
                                                null,
                                                null,
                                                "seat,_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketline() {
    // Walks every ticket line in the table in _id order.
    this.cursorTicketline = this.database.query("ticketline",
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                "_id");
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlinePrinterWhereTicketlineId() {
    int    printer;
    Cursor c;

    // Follows the ticket line to its product and then to its category, and returns the category's
    // printer. It returns 0 when the line, its product or its category is missing, the same value
    // that a category stored with printer 0 gives.
    c  = this.database.rawQuery("select printer from category,product,ticketline where " + 
                                "category._id=product.category_id and " +
                                "product._id=ticketline.product_id and " +
                                "ticketline._id=" +
                                this.ticketline.id,
                                null);
    if (c.getCount() == 0) {
      c.close();
      return 0;
    }

    c.moveToFirst();
    printer = c.getInt(0);
    c.close();

    return printer;
  }

  public int selectTicketlineWhereTicketIdAndDiscountCategory() {
    // select * returns the ticketline columns first, then product and discount_category, so
    // extractTicketline's indexes 0 to 12 fall on the ticketline columns. A line appears once for
    // each discount_category row of discountCategory.discount_id that matches its product's
    // category.
    this.cursorTicketline = this.database.rawQuery("select * from ticketline, product, discount_category where " +
                                                    "ticketline.product_id=product._id and " +
                                                    "product.category_id=discount_category.category_id and " + 
                                                    "ticketline.ticket_id=" + this.ticketline.ticket_id + " and " +
                                                    "discount_category.discount_id=" + discountCategory.discount_id +
                                                    " order by name",
                                                    null);
    
    if (this.cursorTicketline.getCount() == 0) {
      this.cursorTicketline.close();
      return -1;
    }

    this.cursorTicketline.moveToFirst();
    this.extractTicketline(this.cursorTicketline);
    return 0;
  }

  public int selectTicketlineSeatsWhereTicketId() {
    // Lists the ticket's distinct seat numbers in ascending order, delivered through the public id
    // field. Example: lines on seats 2, 0, 2 and 1 give id 0 here, then 1 and 2 from selectIdNext,
    // then -1.
    this.cursorId = this.database.rawQuery("select distinct seat from ticketline" +
                                           " where ticketline.ticket_id=" + 
                                           this.ticketline.ticket_id + " order by seat", 
                                           null);
    if (this.cursorId.getCount() == 0) {
      this.cursorId.close();
      return -1;
    }

    this.cursorId.moveToFirst();
    id = this.cursorId.getInt(0);

    return 0;
  }

  public int selectTicketlineWhereIdParentAndNotTicketId() {
    Cursor c;
  
    // Returns 1 when any child of ticketline.id sits on a ticket other than ticketline.ticket_id,
    // and 0 otherwise; unlike the other selects it never returns -1.
    c = this.database.rawQuery("select _id from ticketline" + 
                               " where ticketline_id_parent=" + 
                               this.ticketline.id + " and " +
                               "ticket_id!=" + 
                               this.ticketline.ticket_id,
                               null);

    if (c.getCount() == 0) {
      c.close();
      return 0;
    }

    c.moveToFirst();
    c.close();

    return 1;
  }

  /*************************************** Taxline *********************************************/

  public void truncateTaxline() {
    // Removes every tax line.
    this.database.execSQL("delete from taxline");
  }

  public void insertTaxline() {
    ContentValues initialValues = new ContentValues();

    // No _id is put. The row id that insert returns is stored in taxline.id, or -1 on failure.
    initialValues.put("ticket_id",  this.taxline.ticket_id);
    initialValues.put("tax_id",     this.taxline.tax_id);
    initialValues.put("base",       this.taxline.base);
    initialValues.put("amount",     this.taxline.amount);
    initialValues.put("name",       this.taxline.name);

    this.taxline.id = (int)this.database.insert("taxline", null, initialValues);
  }

  public void updateTaxlineWhereId() {
    ContentValues initialValues = new ContentValues();

    // Rewrites every column except _id for the tax line keyed by taxline.id.
    initialValues.put("ticket_id", this.taxline.ticket_id);
    initialValues.put("tax_id",    this.taxline.tax_id);
    initialValues.put("base",      this.taxline.base);
    initialValues.put("amount",    this.taxline.amount);
    initialValues.put("name",      this.taxline.name);

    this.database.update("taxline",
                         initialValues,
                         "_id=" + this.taxline.id,
                         null);
  }

  public void updateTaxlineTicketIdWhereTicketId(int fromTicketId, int toTicketId) {
    // Moves all tax lines of one ticket to another; it pairs with the ticket and ticketline moves.
    this.database.execSQL("update taxline set " + 
                          "ticket_id=" + toTicketId + " where " +
                          "ticket_id=" + fromTicketId);
  }

  public void deleteTaxlineWhereTicketId(int ticketId) {
    // Removes all tax lines of a ticket.
    this.database.delete("taxline",
                         "ticket_id=" + ticketId,
                        null);
  }

  public void deleteTaxlineWhereTicketIdAndTaxId(int ticketId, int taxId) {
    // Removes only one tax's lines on one ticket.
    this.database.delete("taxline",
                         "ticket_id=" + ticketId + " and " +
                         "tax_id=" + taxId,
                        null);
  }

  public void extractTaxline(Cursor cursor) {
    // Indexes 0 to 5 follow the taxline table's column order.
    this.taxline.id        = cursor.getInt(0);
    this.taxline.ticket_id = cursor.getInt(1);
    this.taxline.tax_id    = cursor.getInt(2);
    this.taxline.base      = cursor.getString(3);
    this.taxline.amount    = cursor.getString(4);
    this.taxline.name      = cursor.getString(5);
  }

  public int selectTaxlineWhereTicketIdAndTaxId() {
    // Returns -1 when the ticket has no line for that tax. When several exist, only the first is
    // loaded and the cursor closes.
    this.cursorTaxline = this.database.query("taxline",
                                           null,
                                           "ticket_id=" + this.taxline.ticket_id + " and " +
                                           "tax_id=" + this.taxline.tax_id,
                                           null,
                                           null,
                                           null,
                                           null);

    if (this.cursorTaxline.getCount() == 0) {
      this.cursorTaxline.close();
      return -1;
    }

    this.cursorTaxline.moveToFirst();
    this.extractTaxline(this.cursorTaxline);
    this.cursorTaxline.close();
    return 0;
  }

  public int selectTaxlineWhereTicketId() {
    // Walks one ticket's tax lines sorted by name; continue with selectTaxlineNext.
    this.cursorTaxline = this.database.query("taxline",
                                            null,
                                            "ticket_id=" + this.taxline.ticket_id,
                                            null,
                                            null,
                                            null,
                                            "name");
    if (this.cursorTaxline.getCount() == 0) {
      this.cursorTaxline.close();
      return -1;
    }

    this.cursorTaxline.moveToFirst();
    this.extractTaxline(this.cursorTaxline);
    return 0;
  }

  public int selectTaxlineNext() {
    // Shared by selectTaxlineWhereTicketId and selectTaxline.
    if (this.cursorTaxline.moveToNext() == false) {
      this.cursorTaxline.close();
      return -1;
    }

    this.extractTaxline(cursorTaxline);
    return 0;
  }

  public int selectTaxline() {
    // Walks every tax line in _id order.
    this.cursorTaxline = this.database.query("taxline",
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             "_id");
    if (this.cursorTaxline.getCount() == 0) {
      this.cursorTaxline.close();
      return -1;
    }

    this.cursorTaxline.moveToFirst();
    this.extractTaxline(this.cursorTaxline);
    return 0;
  }

  /******************************* Payment *************************/

  public void truncatePayment() {
    // Removes every payment row.
    this.database.execSQL("delete from payment");
  }

  public void insertPayment() {
    ContentValues initialValues = new ContentValues();

    // No _id is put. The row id that insert returns is stored in payment.id, so
    // deletePaymentWhereId can target the new row.
    initialValues.put("ticket_id", this.payment.ticket_id);
    initialValues.put("name",      this.payment.name);
    initialValues.put("amount",    this.payment.amount);
    initialValues.put("tip",       this.payment.tip);
    initialValues.put("reference", this.payment.reference);

    this.payment.id = (int)this.database.insert("payment", null, initialValues);
  }

  public void updatePaymentTicketIdWhereTicketId(int fromTicketId, int toTicketId) {
    // Moves all payments of one ticket to another.
    this.database.execSQL("update payment set " + 
                          "ticket_id=" + toTicketId + " where " +
                          "ticket_id=" + fromTicketId);
  }

  public void deletePaymentWhereId() {
    // Removes the single payment keyed by payment.id.
    this.database.delete("payment",
                         "_id=" + this.payment.id,
                         null);
  }

  public void deletePaymentWhereTicketId(int ticketId) {
    // Removes every payment of a ticket.
    this.database.delete("payment",
                         "ticket_id=" + ticketId,
                        null);
  }

  public void extractPayment(Cursor cursor) {
    // Indexes 0 to 5 follow the payment table's column order.
    this.payment.id        = cursor.getInt(0);
    this.payment.ticket_id = cursor.getInt(1);
    this.payment.name      = cursor.getString(2);
    this.payment.amount    = cursor.getString(3);
    this.payment.tip       = cursor.getString(4);
    this.payment.reference = cursor.getString(5);
  }

  public int selectPaymentWhereTicketId() {
    // Walks one ticket's payments sorted by name; continue with selectPaymentNext.
    this.cursorPayment = this.database.query("payment",
                                             null,
                                             "ticket_id=" + this.payment.ticket_id,
                                             null,
                                             null,
                                             null,
                                             "name");

    if (this.cursorPayment.getCount() == 0) {
      this.cursorPayment.close();
      return -1;
    }

    this.cursorPayment.moveToFirst();
    this.extractPayment(this.cursorPayment);

    return 0;
  }

  public int selectPaymentNext() {
    // Shared by selectPaymentWhereTicketId and selectPayment.
    if (this.cursorPayment.moveToNext() == false) {
      this.cursorPayment.close();
      return -1;
    }

    this.extractPayment(this.cursorPayment);
    return 0;
  }

  public int selectPayment() {
    // Walks every payment in _id order.
    this.cursorPayment = this.database.query("payment",
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             "_id");

    if (this.cursorPayment.getCount() == 0) {
      this.cursorPayment.close();
      return -1;
    }

    this.cursorPayment.moveToFirst();
    this.extractPayment(this.cursorPayment);

    return 0;
  }

  /************************ Ticketline Attribute *****************************/

  public void truncateTicketlineAttribute() {
    // Removes every ticket-line attribute.
    this.database.execSQL("delete from ticketline_attribute");
  }


  public void insertTicketlineAttribute() {
    ContentValues initialValues = new ContentValues();
    // Adds one attribute value for ticketlineAttribute.ticketline_id.
    initialValues.put("ticketline_id", this.ticketlineAttribute.ticketline_id);
    initialValues.put("attribute",     this.ticketlineAttribute.attribute);
    initialValues.put("value",         this.ticketlineAttribute.value);

    this.database.insert("ticketline_attribute", null, initialValues);
  }

  public void deleteTicketlineAttributeWhereTicketId(int ticketId) {
    // The subquery finds the ticket's line ids, so this has to run while those lines still exist.
    this.database.execSQL("delete from ticketline_attribute" + 
                          " where ticketline_id in (select _id from " +
                          "ticketline where ticket_id=" + ticketId + ")");
  }

  public void deleteTicketlineAttributeWhereId() {
    // Keyed on the shared ticketline record's id, not on ticketlineAttribute.ticketline_id.
    this.database.execSQL("delete from ticketline_attribute" + 
                          " where ticketline_id=" + this.ticketline.id);
  }

  public void extractTicketlineAttribute(Cursor c) {
    // Column 0 is ticketline_id, column 1 is attribute and column 2 is value.
    this.ticketlineAttribute.ticketline_id = c.getInt(0);
    this.ticketlineAttribute.attribute     = c.getInt(1);
    this.ticketlineAttribute.value         = c.getString(2);
  }

  public int selectTicketlineAttributeWhereTicketlineId() {
    // Loads only the first attribute of the line and closes the cursor, so it reaches one
    // attribute per line; it returns -1 when the line has none.
    this.cursorTicketlineAttribute = this.database.query("ticketline_attribute",
                                                         null,
                                                         "ticketline_id=" + this.ticketlineAttribute.ticketline_id,
                                                         null,
                                                         null,
                                                         null,
                                                         null);
    if (this.cursorTicketlineAttribute.getCount() == 0) {
      this.cursorTicketlineAttribute.close();
      return -1;
    }

    this.cursorTicketlineAttribute.moveToFirst();
    this.extractTicketlineAttribute(this.cursorTicketlineAttribute);
    this.cursorTicketlineAttribute.close();
    return 0;
  }

  public int selectTicketlineAttribute() {
    // Walks every attribute sorted by ticketline_id, so each line's rows come together.
    this.cursorTicketlineAttribute = this.database.query("ticketline_attribute",
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         "ticketline_id");
    if (this.cursorTicketlineAttribute.getCount() == 0) {
      this.cursorTicketlineAttribute.close();
      return -1;
    }

    this.cursorTicketlineAttribute.moveToFirst();
    this.extractTicketlineAttribute(this.cursorTicketlineAttribute);

    return 0;
  }

  public int selectTicketlineAttributeNext() {
    // Advances the selectTicketlineAttribute walk.
    if (this.cursorTicketlineAttribute.moveToNext() == false) {
      this.cursorTicketlineAttribute.close();
      return -1;
    }

    this.extractTicketlineAttribute(this.cursorTicketlineAttribute);
    return 0;
  }

    /************************* Ticketline Mod *******************************/

    public void truncateTicketlineMod() {
      // Removes every ticket-line mod.
      this.database.execSQL("delete from ticketline_mod");
    }


    public void insertTicketlineMod() {
      ContentValues initialValues = new ContentValues();
      // The mod is stored by its name text, so later renaming a mod does not change existing
      // lines.
      initialValues.put("ticketline_id", this.ticketlineMod.ticketline_id);
      initialValues.put("mod_name",      this.ticketlineMod.mod_name);

      this.database.insert("ticketline_mod", null, initialValues);
    }

    public void deleteTicketlineModWhereTicketId(int ticketId) {
      // The subquery finds the ticket's line ids, so this has to run before the lines are deleted.
      this.database.execSQL("delete from ticketline_mod" + 
                            " where ticketline_id in (select _id from " +
                            "ticketline where ticket_id=" + ticketId + ")");
    }

    public void deleteTicketlineModWhereId() {
      // Keyed on the shared ticketline record's id, not on ticketlineMod.ticketline_id.
      this.database.execSQL("delete from ticketline_mod" + 
                            " where ticketline_id=" + this.ticketline.id);
    }

    public void extractTicketlineMod(Cursor c) {
      // Column 0 is ticketline_id and column 1 is mod_name.
      this.ticketlineMod.ticketline_id = c.getInt(0);
      this.ticketlineMod.mod_name      = c.getString(1);
    }

    public int selectTicketlineModWhereTicketlineId() {
      // Unlike the attribute lookup, this one leaves the cursor open so that
      // selectTicketlineModNext can read every mod of the line.
      this.cursorTicketlineMod = this.database.query("ticketline_mod",
                                                    null,
                                                    "ticketline_id=" + this.ticketlineMod.ticketline_id,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
      if (this.cursorTicketlineMod.getCount() == 0) {
        this.cursorTicketlineMod.close();
        return -1;
      }

      this.cursorTicketlineMod.moveToFirst();
      this.extractTicketlineMod(this.cursorTicketlineMod);
      return 0;
    }

    public int selectTicketlineModWhereTicketId(int ticketId) {
      this.cursorTicketlineMod = 
      database.rawQuery("select ticketline_id, mod_name from ticketline_mod, ticketline" +
                        " where ticketline_mod.ticketline_id=ticketline._id" +
                        " and ticketline.ticket_id=" + ticketId + " order by ticketline_id", null);

      if (this.cursorTicketlineMod.getCount() == 0) {
        this.cursorTicketlineMod.close();
        return -1;
      }

      this.cursorTicketlineMod.moveToFirst();
      this.extractTicketlineMod(this.cursorTicketlineMod);
      return 0;
    }

    public int selectTicketlineModNext() {
      // Shared by both ticketline mod selects, because each leaves its cursor in
      // cursorTicketlineMod.
      if (this.cursorTicketlineMod.moveToNext() == false) {
        this.cursorTicketlineMod.close();
        return -1;
      }

      this.extractTicketlineMod(this.cursorTicketlineMod);
      return 0;
    }

    /************************* general select ID *******************************/

    public int selectIdNext() {
      // Continues the walk started by selectTicketlineSeatsWhereTicketId. On -1 the cursor is
      // closed and id keeps the last seat it was given.
      if (this.cursorId.moveToNext() == false) {
        this.cursorId.close();
        return -1;
      }

      id = this.cursorId.getInt(0);
      return 0;
    }
  }
