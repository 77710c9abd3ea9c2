/*
 * Drives the waitlist screen through HostWaitlist tasks. showWaitlist swaps in the layout and
 * fetches with "waitlistget", promptParty sends "waitlistcreate" and promptStatus sends
 * "waitlistupdate". waitlistGetDone builds SelectorItem rows from the host's parties in the same
 * order as its list, so a clicked position indexes straight into that list. Barcode scanning is
 * stopped when the screen opens.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The waitlist screen: the parties waiting on the host, adding one, and changing a party's status
 * (0 waiting, 1 seated, 2 canceled). Every host call comes back through waitlistGetDone with the
 * parties still waiting. trans.waitlistCount holds the party size being added and
 * trans.waitlistStatus the status being set.
 */
public class Waitlist {
    private MainActivity pos;
    /**
     * Lets the anonymous listeners pass this Waitlist to HostWaitlist as the object that gets the
     * reply.
     */
    private Waitlist self;

    public Waitlist(MainActivity pos) {
        this.pos = pos;
        self = this;
    }

    public void showWaitlist() {
        // Scanning is stopped before the layout is replaced.
        pos.stopScan();

        pos.setContentView(R.layout.waitlist);

        Button cancel = pos.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.showInvoices();
            }
        });

        Button add = pos.findViewById(R.id.waitlist_add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                promptParty();
            }
        });

        // The list is filled only when the host answers, in waitlistGetDone; until then the screen
        // shows just its layout.
        new HostWaitlist(pos, self, pos.serial, pos.login, "waitlistget").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void waitlistGetDone(int code, String message, final List<HostWaitlist.Waitlist> list) {
        if (code != 0) {
            // On failure the rows on screen stay as they were and the operator sees the message.
            pos.confirmation(message);
            return;
        }

        // The reply may come after the screen was left.
        ListView list_waitlist = pos.findViewById(R.id.list_waitlist);
        if (list_waitlist == null)
            return;

        TextView header = pos.findViewById(R.id.waitlist_header);
        // For example, three parties give "3 " followed by the waitlist string.
        header.setText(list.size() + " " + pos.getString(R.string.waitlist));

        List<SelectorItem> items = new ArrayList<>();
        for (HostWaitlist.Waitlist party : list) {
            SelectorItem item = new SelectorItem();
            // For example, a party with name "Table", count 4 and reference "A1" shows "Table (4)
            // A1  " and the elapsed text, with the note on a second line.
            item.name = party.name + " (" + party.count + ")  " + party.reference + "  "
                    + pos.getString(R.string.waitlist_elapsed, party.elapsed) + "\n" + party.note;
            items.add(item);
        }
        // Each reply sets a new adapter, which replaces the old rows.
        list_waitlist.setAdapter(new SelectorAdapter(pos, items));
        list_waitlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // list is final so the handler can read it, and rows were added in list order, so
                // position picks the matching party.
                promptStatus(list.get(position));
            }
        });
    }

    public void promptParty() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_waitlist);

        final EditText name = dialog.findViewById(R.id.name);
        final EditText reference = dialog.findViewById(R.id.reference);
        final EditText count = dialog.findViewById(R.id.count);
        final EditText note = dialog.findViewById(R.id.note);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.hideKeyboard(view);
                dialog.dismiss();
            }
        });
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.hideKeyboard(view);
                // The dialog closes before the request goes out, so a host error is shown on its
                // own.
                dialog.dismiss();

                // An empty party size counts as one.
                pos.trans.waitlistCount = count.getText().length() > 0 ? Integer.parseInt(count.getText().toString()) : 1;

                HostWaitlist hostWaitlist = new HostWaitlist(pos, self, pos.serial, pos.login, "waitlistcreate");
                // Each field is sent as typed; an empty field gives an empty string.
                hostWaitlist.waitlist.reference = reference.getText().toString();
                hostWaitlist.waitlist.name = name.getText().toString();
                hostWaitlist.waitlist.count = pos.trans.waitlistCount;
                hostWaitlist.waitlist.note = note.getText().toString();
                hostWaitlist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    public void promptStatus(final HostWaitlist.Waitlist party) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header = dialog.findViewById(R.id.selector_header);
        header.setText(party.name);

        List<SelectorItem> items = new ArrayList<>();
        // Each row's id is its index in this array, so it is the status number sent to the host.
        int[] names = {R.string.status_waiting, R.string.status_seated, R.string.status_canceled};
        for (int status = 0; status < names.length; status++) {
            SelectorItem item = new SelectorItem();
            item.id = status;
            item.name = pos.getString(names[status]);
            items.add(item);
        }

        ListView list = dialog.findViewById(R.id.list_selector);
        list.setAdapter(new SelectorAdapter(pos, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                // The id of the clicked row; for example, the second row gives 1.
                pos.trans.waitlistStatus = ((SelectorItem) adapterView.getItemAtPosition(position)).id;

                HostWaitlist hostWaitlist = new HostWaitlist(pos, self, pos.serial, pos.login, "waitlistupdate");
                // Every field of the party goes back unchanged beside the new status, so the
                // update carries the whole record.
                hostWaitlist.waitlist.waitlist_id = party.waitlist_id;
                hostWaitlist.waitlist.status = pos.trans.waitlistStatus;
                hostWaitlist.waitlist.reference = party.reference;
                hostWaitlist.waitlist.name = party.name;
                hostWaitlist.waitlist.count = party.count;
                hostWaitlist.waitlist.note = party.note;
                hostWaitlist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
}
