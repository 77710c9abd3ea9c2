/*
 * Keeps an in-memory list of InventoryCount entries and rebuilds the inventory screen from it
 * after every change. codeDone receives each entered code, looks the product up through pos.db,
 * then adds one to its count or creates a new entry. The done button sends the list through a
 * HostInventory task whose result comes back to inventoryCountDone. instantInventory runs the same
 * task for a single product, and its result returns through instantInventoryDone to pos. Both
 * cancel and a successful send restore invoice scan mode.
 */
package com.garveza.pos_n_go;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory count: each product code entered, picked or scanned counts one unit of that product,
 * and the counts are sent to the host. Instant inventory products (attribute 32) take their unit
 * off the host's stock when sold and put it back when the line is removed.
 */
public class Inventory {
    private MainActivity pos;                   // Main object
    /**
     * Lets the anonymous listeners pass this Inventory to HostInventory, since inside those
     * classes this refers to the listener.
     */
    private Inventory self;                     // Self object
    /**
     * Holds at most one entry per product_id, in the order the products were first counted.
     */
    private List<InventoryCount> counts = new ArrayList<>();    // Counted products

    public class InventoryCount {
        int product_id;
        String name;
        int qty;
    }

    public Inventory(MainActivity pos) {
        this.self = this;
        this.pos = pos;
    }

    // Start a new count
    public void showInventory() {
        // Starting a count always drops any earlier unsent counts.
        counts.clear();
        displayInventory();
    }

    private void displayInventory() {
        pos.setContentView(R.layout.inventory);

        Button code = pos.findViewById(R.id.code);
        code.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pos.promptCode();
            }
        });

        Button search = pos.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pos.promptDescription();
            }
        });

        Button cancel = pos.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                leaveInventory();
            }
        });

        Button done = pos.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty count just leaves the screen without contacting the host.
                if (counts.isEmpty()) {
                    leaveInventory();
                    return;
                }
                HostInventory hostInventory = new HostInventory(pos, self, pos.serial, pos.login, "inventorycount");
                // The same list object is assigned, so further changes to counts before the task
                // reads it would be visible to it.
                hostInventory.counts = counts;
                hostInventory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Each row's id is the product id, and its text is the quantity followed by the name, e.g.
        // qty 3 of "Cola" shows "3 Cola".
        List<SelectorItem> list = new ArrayList<>();
        for (InventoryCount count : counts) {
            SelectorItem item = new SelectorItem();
            item.id = count.product_id;
            item.name = count.qty + " " + count.name;
            list.add(item);
        }
        ListView listview = pos.findViewById(R.id.list_inventory);
        listview.setAdapter(new SelectorAdapter(pos, list));
    }

    // Scans go back to invoices
    private void leaveInventory() {
        pos.trans.scanMode = Trans.ScanMode.SCAN_MODE_INVOICE;
        pos.showInvoices();
    }

    // A product code typed, picked or scanned counts one unit
    public void codeDone(String code) {
        pos.db.product.code = code;
        // A nonzero result means no product has the code, so counts stays unchanged and the screen
        // is not redrawn.
        if (pos.db.selectProductWhereCode() != 0) {
            pos.confirmation(pos.getString(R.string.code_not_found));
            return;
        }
        InventoryCount found = null;
        // The loop has no break, but entries are added only when no match exists, so at most one
        // entry matches.
        for (InventoryCount count : counts) {
            if (count.product_id == pos.db.product.id)
                found = count;
        }
        if (found == null) {
            found = new InventoryCount();
            found.product_id = pos.db.product.id;
            found.name = pos.db.product.name;
            counts.add(found);
        }
        // A new entry starts at 0, so the first entry of a code gives 1 and each repeat adds one
        // more.
        found.qty++;
        displayInventory();
    }

    public void inventoryCountDone(int error, String message) {
        // On failure the screen and counts stay as they were, so done can be pressed again to
        // resend.
        if (error != 0) {
            pos.alert(message);
            return;
        }
        pos.message(pos.getString(R.string.inventory_sent));
        leaveInventory();
    }

    // Adds qty to the product's stock on the host: -1 sold, 1 back from a removed line
    public void instantInventory(int productId, int qty) {
        HostInventory hostInventory = new HostInventory(pos, self, pos.serial, pos.login, "inventoryinstant");
        hostInventory.product_id = productId;
        hostInventory.qty = qty;
        hostInventory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // A nonzero result (no stock, no host) drops a sold line and keeps a removed one
    public void instantInventoryDone(int error, String message, int productId) {
        if (error != 0)
            pos.confirmation(message);
        // Called on success as well, with the error code and the product id as a string.
        pos.instantInventoryDone(error, String.valueOf(productId));
    }
}
