package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

/**
 * Stock on the host: "inventorycount" sends the counted products, "inventoryinstant" adds qty
 * (negative when sold) to one product's stock.
 */
public class HostInventory extends AsyncTask<String, String, Integer> {
    private MainActivity pos;
    private Inventory parent;
    private String serial;
    private String login;
    private String operation;
    private ProgressDialog dialog;
    private Host host;
    private String hostmessage;
    public List<Inventory.InventoryCount> counts;
    public int product_id;
    public int qty;

    public final char FS = (char)28;        // Field Separator
    public final char RS = (char)30;        // Record Separator
    public final char US = (char)31;        // Unit Separator

    public HostInventory(MainActivity pos, Inventory parent, String serial, String login, String operation) {
        this.pos = pos;
        this.parent = parent;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        host = new Host(pos);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.inventory_progress));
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
            case 0 :
                message = "";
                break;

            case -1 :
                message = pos.getString(R.string.host_error_connect);
                break;

            case -2 :
                message = pos.getString(R.string.host_error_send);
                break;

            case -3 :
                message = pos.getString(R.string.host_error_receive);
                break;

            case -4 :
                message = pos.getString(R.string.host_error_invalid);
                break;

            default :
                message = hostmessage;
        }

        if (operation.equals("inventoryinstant"))
            parent.instantInventoryDone(result, message, product_id);
        else
            parent.inventoryCountDone(result, message);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int status;
        StringBuilder request = new StringBuilder();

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

        // inventorycount FS product_id US qty RS ..., inventoryinstant FS product_id FS qty
        request.append(operation);
        request.append(FS);
        if (operation.equals("inventoryinstant")) {
            request.append(product_id);
            request.append(FS);
            request.append(qty);
        } else {
            for (Inventory.InventoryCount count : counts) {
                if (count != counts.get(0))
                    request.append(RS);
                request.append(count.product_id);
                request.append(US);
                request.append(count.qty);
            }
        }

        status = send(request.toString());
        host.disconnect();
        return status;
    }

    protected Integer send(String request) {
        String output;
        String[] fields;

        if (host.send(request) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("Inventory insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        return 0;
    }
}
