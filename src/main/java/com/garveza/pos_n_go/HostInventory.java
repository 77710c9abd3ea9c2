/*
 * Sends either a batch of counted quantities or one stock change through HostTask's request. Only
 * the reply's status matters, and done passes it to the Inventory screen.
 */
package com.garveza.pos_n_go;

import java.util.List;

/**
 * Stock on the host: "inventorycount" sends the counted products, "inventoryinstant" adds qty
 * (negative when sold) to one product's stock.
 */
public class HostInventory extends HostTask {
    private Inventory parent;
    public List<Inventory.InventoryCount> counts;
    public int product_id;
    public int qty;

    public HostInventory(MainActivity pos, Inventory parent, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.inventory_progress, "Inventory");
        this.parent = parent;
    }

    @Override
    protected void done(int result, String message) {
        if (operation.equals("inventoryinstant"))
            parent.instantInventoryDone(result, message, product_id);
        else
            parent.inventoryCountDone(result, message);
    }

    @Override
    protected int requests() {
        StringBuilder request = new StringBuilder();

        // inventorycount FS product_id US qty RS ..., inventoryinstant FS product_id FS qty
        request.append(operation);
        request.append(FS);
        if (operation.equals("inventoryinstant")) {
            request.append(product_id);
            request.append(FS);
            request.append(qty);
        } else {
            for (Inventory.InventoryCount count : counts) {
                // Puts RS before every record except the first, which is found by identity.
                // Example: counts (5, 2) and (9, -1) give inventorycount<FS>5<US>2<RS>9<US>-1.
                if (count != counts.get(0))
                    request.append(RS);
                request.append(count.product_id);
                request.append(US);
                request.append(count.qty);
            }
        }

        return request(request.toString(), 2, false);
    }
}
