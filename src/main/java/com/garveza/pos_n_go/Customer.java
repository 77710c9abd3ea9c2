/*
 * Runs the point-of-sale customer screens: finding a customer by phone or name, showing and
 * editing one customer's details, addresses and notes, browsing past tickets and their lines,
 * viewing and capturing numbered customer pictures, and confirming a delivery. Each host request
 * is built as a HostCustomer task named by an operation string, handed this object, and run on the
 * AsyncTask thread pool. The matching ...Done methods take a code, a message and a result, and
 * treat any non-zero code as a failure. A lookup leads to customerGet, whose result fills the
 * details form; that form's OK sends a create, or an update unless nothing changed. The
 * transaction's customer id and the picture index are shared by the details form, the address and
 * delivery posts and the picture requests, so they must be set before those requests are made.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance works against the activity given to its constructor. It swaps that activity's
 * content view between the customers search layout and the single-customer layout, and opens every
 * other step as a PosngoDialog on top of it.
 */
public class Customer {
    /**
     * Activity whose layouts, preferences, transaction, dialogs, popup size and host credentials
     * (serial, login) every screen and request here uses.
     */
    private MainActivity pos;
    /**
     * The same object as this, kept so that anonymous listeners can hand the outer instance to
     * HostCustomer; inside a listener a bare this would be the listener itself.
     */
    private Customer self;

    /**
     * Values of the customer last drawn in the details form. The OK handler compares the edited
     * fields against them to skip an update that changes nothing. They are set only when a
     * customer is shown, so they keep the previous customer's values while the new-customer form
     * is open.
     */
    private String current_name;
    private String current_reference;
    private String current_email;
    private String current_notes;
    private String current_alert;

    /**
     * One-based number of the picture being viewed or captured. Index 1 uses the bare customer id
     * as the picture name, and any higher index uses id_index; for example, customer 42 at index 3
     * is named 42_3.
     */
    private int picture_index;

    /**
     * Only stores the activity; no screen appears until promptCustomer or promptCustomerDetails is
     * called.
     */
    public Customer(MainActivity activity) {
        self = this;

        pos = activity;
    }

    /**
     * Shows the search screen. Its phone and name fields only display the search term and open the
     * matching dialog when tapped. The lookup result later fills list_customers on this same
     * layout through customerLookupDone.
     */
    public void promptCustomer() {
        pos.stopScan();

        pos.setContentView(R.layout.customers);

        // Leaving without a choice hands null to the activity's customerDone.
        Button cancel = pos.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.customerDone(null);
            }
        });

        // The Phone and Search buttons open the same dialogs as tapping the two fields below.
        Button phone = pos.findViewById(R.id.phone);
        phone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                promptCustomerPhone();
            }
        });

        Button search = pos.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                promptCustomerName();
            }
        });

        // New opens an empty details form. With no customer, its OK always takes the create path,
        // whatever force_host is.
        Button customer_new = pos.findViewById(R.id.customer_new);
        customer_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                promptCustomerDetails(null, true);
            }
        });

        EditText customer_phone = pos.findViewById(R.id.customer_phone);
        // TYPE_NULL keeps the system keyboard from opening for these fields, so a tap only opens
        // the prompt dialog.
        customer_phone.setInputType(InputType.TYPE_NULL);
        customer_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptCustomerPhone();
            }
        });

        EditText customer_name = pos.findViewById(R.id.customer_name);
        customer_name.setInputType(InputType.TYPE_NULL);
        customer_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptCustomerName();
            }
        });
    }

    /**
     * Asks for a phone number on the dialog's own KeyboardView, then looks the customer up with
     * that number as the reference.
     */
    public void promptCustomerPhone() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_phone);

        final EditText phone = dialog.findViewById(R.id.phone);
        // The field can be neither focused nor selected, so its only input arrives through the
        // input connection handed to the on-screen keypad below.
        phone.setTextIsSelectable(false);
        phone.setFocusable(false);

        // Create the inputConnection to communicate with the EditText phone
        InputConnection ic = phone.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog's EditText is still read after dismiss. Its text is copied to the
                // search screen and used as the lookup key.
                dialog.dismiss();

                EditText customer_phone = pos.findViewById(R.id.customer_phone);
                customer_phone.setText(phone.getText());

                EditText customer_name = pos.findViewById(R.id.customer_name);
                customer_name.setText(""); // Reset name field

                // The phone number travels as the customer reference in a customerlookupid
                // request, and the matches come back to customerLookupDone.
                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerlookupid");
                hostCustomer.customer.reference = phone.getText().toString();
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Every dialog in this class is sized to the activity's popup width and height before it
        // is shown.
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Same flow as promptCustomerPhone, but with a typed name, the system keyboard and a
     * customerlookupname request; here the phone field is cleared instead of the name.
     */
    public void promptCustomerName() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_name);

        final EditText name = dialog.findViewById(R.id.editDescription);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                EditText customer_phone = pos.findViewById(R.id.customer_phone);
                customer_phone.setText(""); // Reset phone field

                EditText customer_name = pos.findViewById(R.id.customer_name);
                customer_name.setText(name.getText());

                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerlookupname");
                hostCustomer.customer.name = name.getText().toString();
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Fills the search screen's list with the matches. A non-zero code shows the message in a
     * dialog, yet the list is still rebuilt from results afterwards, so results is iterated on
     * failure too. An empty list simply leaves the list view blank.
     */
    public void customerLookupDone(int code, String message, List<HostCustomer.Customer> results) {
        if (code != 0) {
            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.prompt_message);

            TextView text = dialog.findViewById(R.id.message);
            text.setText(message);
            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
            dialog.show();
        }

        ListView list_customers = pos.findViewById(R.id.list_customers);
        final ArrayList<HostCustomer.Customer> list = new ArrayList<HostCustomer.Customer>();

        // Each match is cloned into a new list, and the adapter holds only that list.
        for (HostCustomer.Customer customer : results)
            list.add((HostCustomer.Customer) customer.clone());

        list_customers.setAdapter(new ArrayAdapterCustomers(pos, list));
        // A tapped row fetches the full record by its id through customerGet. The details form is
        // drawn only when that request completes.
        list_customers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HostCustomer.Customer customer = (HostCustomer.Customer) adapterView.getItemAtPosition(position);
                customerGet(customer.customer_id);
            }
        });
    }

    /**
     * Requests one customer's full record; the answer goes to customerGetDone.
     */
    public void customerGet(int customer_id) {
        HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerget");
        hostCustomer.customer.customer_id = customer_id;
        hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A failure only shows the message and stays on the current screen. On success the details
     * form is drawn first, and then the customer's alert, if it is not empty, is raised over it;
     * alert is read with length(), so it must not be null.
     */
    public void customerGetDone(int code, String message, HostCustomer.Customer result) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }
        promptCustomerDetails(result, false);

        if (result.alert.length() > 0)
            pos.alert(result.alert);
    }

    /**
     * Draws the details form for customer, or an empty form when customer is null, and wires every
     * button. A shown customer becomes the transaction's customer, and its five editable fields
     * are copied into the current_ snapshot. force_host true makes OK send an update even when
     * nothing changed; the redraws after a fetch or an address post pass false.
     */
    public void promptCustomerDetails(final HostCustomer.Customer customer, final boolean force_host) {
        pos.stopScan();

        pos.setContentView(R.layout.customer);

        final EditText customer_name = pos.findViewById(R.id.name);
        final EditText customer_reference = pos.findViewById(R.id.reference);
        final EditText customer_email = pos.findViewById(R.id.email);
        final EditText customer_alert = pos.findViewById(R.id.alert);
        final TextView customer_bill = pos.findViewById(R.id.bill);
        final TextView customer_ship = pos.findViewById(R.id.ship);
        final TextView customer_balance = pos.findViewById(R.id.balance);
        final TextView customer_dollar_balance = pos.findViewById(R.id.dollar_balance);
        final TextView customer_notes = pos.findViewById(R.id.notes);

        if (customer != null) {
            // The address posts, the delivery post and the picture names all read the customer id
            // from here later.
            pos.trans.customer = customer.customer_id;

            current_name = customer.name;
            current_reference = customer.reference;
            current_email = customer.email;
            current_notes = customer.notes;
            current_alert = customer.alert;

            customer_name.setText(customer.name);
            customer_reference.setText(customer.reference);
            customer_email.setText(customer.email);
            customer_alert.setText(customer.alert);
            customer_notes.setText(customer.notes);

            // Each panel is a localised heading, a newline, then the text the transaction builds
            // from the customer's address fields.
            String bill = pos.getString(R.string.billing_address) + "\n";
            customer_bill.setText(bill + pos.trans.billAddressToString(customer));

            String ship = pos.getString(R.string.shipping_address) + "\n";
            customer_ship.setText(ship + pos.trans.shipAddressToString(customer));

            // Balances are appended by string concatenation with no formatting here.
            customer_balance.setText(pos.getString(R.string.account_balance) + "\n" + customer.balance);
            customer_dollar_balance.setText(pos.getString(R.string.loyalty_balance) + "\n" + customer.dollar_balance);
        }

        // Address editing is on only for a customer shown (the new-customer form has none). Billing
        // address editing is on unless CFG_GUI_BAD is exactly "F", so a missing setting
        // leaves it enabled. The picture button below works the other way and needs CFG_GUI_PIC to
        // be exactly "T".
        if (customer != null && !pos.preferences.getString("CFG_GUI_BAD", "").equals("F")) {
            customer_bill.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    promptBillAddress(customer);
                }
            });
        }

        // Same rule as for billing, keyed on CFG_GUI_SAD.
        if (customer != null && !pos.preferences.getString("CFG_GUI_SAD", "").equals("F")) {
            customer_ship.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    promptShipAddress(customer);
                }
            });
        }

        // Notes are edited in their own dialog; the result is written back into this TextView and
        // read from it again on OK.
        customer_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptCustomerNotes(customer_notes);
            }
        });

        // History loads this customer's tickets into customerTicketDone. Its handler reads
        // customer.customer_id, and the button is hidden below for the new-customer form, where
        // customer is null.
        Button history = pos.findViewById(R.id.history);
        history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerticket");
                hostCustomer.customer.customer_id = customer.customer_id;
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (customer == null)
            history.setVisibility(View.GONE);

        // The viewer opens on the first picture: the transaction id is set again and the index
        // reset to 1, so the first name requested is the bare id.
        Button picture = pos.findViewById(R.id.picture);
        picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.trans.customer = customer.customer_id;
                picture_index = 1;
                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerpictureget");
                hostCustomer.customerPictureName = String.valueOf(pos.trans.customer);
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Shown only for an existing customer with the picture setting on; a missing setting hides
        // it.
        if (customer == null)
            picture.setVisibility(View.GONE);
        else if (!pos.preferences.getString("CFG_GUI_PIC", "").equals("T"))
            picture.setVisibility(View.GONE);

        Button cancel = pos.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel returns null to the activity, so edits on this form are dropped.
                pos.hideKeyboard(view);
                pos.customerDone(null);
            }
        });
        Button ok = pos.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pos.hideKeyboard(view);

                // CFG_GUI_CID is a required reference length, where 0 or a missing setting means
                // no check; the setting must parse as an integer. An empty reference always
                // passes. For example, with 10 a reference of 12345 is rejected, while an empty
                // one or 0123456789 is accepted.
                int reference_length = Integer.parseInt(pos.preferences.getString("CFG_GUI_CID", "0"));
                if (reference_length != 0 && customer_reference.getText().length() > 0 && customer_reference.getText().length() != reference_length) {
                    pos.confirmation(pos.getString(R.string.customer_id_length_error));
                    return;
                }

                String name = customer_name.getText().toString();
                String reference = customer_reference.getText().toString();
                String email = customer_email.getText().toString();
                String notes = customer_notes.getText().toString();
                String alert = customer_alert.getText().toString();

                // A missing customer or an id of 0 is treated as a record the host does not have
                // yet, so a create is sent and its reply goes to customerCreateDone.
                if (customer == null || customer.customer_id == 0) {
                    HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customercreate");
                    hostCustomer.customer.name = name;
                    hostCustomer.customer.reference = reference;
                    hostCustomer.customer.email = email;
                    hostCustomer.customer.notes = notes;
                    hostCustomer.customer.alert = alert;
                    hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // With force_host false and all five texts equal to the snapshot, no request
                    // is made and the shown customer object goes straight to customerDone. For
                    // example, opening a customer and pressing OK with no edits only logs the
                    // skip. Address changes play no part in this check because they are posted
                    // separately.
                    if (!force_host && current_name.equals(name) && current_reference.equals(reference) && current_email.equals(email) && current_notes.equals(notes) && current_alert.equals(alert)) {
                        pos.syslog("Customer update skipped");
                        pos.customerDone(customer);
                    } else {
                        // Any difference sends all five fields, not only the changed ones, in a
                        // customerupdate for this id; the reply goes to customerUpdateDone.
                        HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerupdate");
                        hostCustomer.customer.customer_id = customer.customer_id;
                        hostCustomer.customer.name = name;
                        hostCustomer.customer.reference = reference;
                        hostCustomer.customer.email = email;
                        hostCustomer.customer.notes = notes;
                        hostCustomer.customer.alert = alert;
                        hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * A failed create shows the host's message and leaves the details form as it was; a success
     * passes the new record to customerDone.
     */
    public void customerCreateDone(int code, String message, HostCustomer.Customer result) {
        if (code != 0) {
            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.prompt_message);

            TextView text = dialog.findViewById(R.id.message);
            text.setText(message);
            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
            dialog.show();
        } else {
            // customerDone runs before the camera is opened.
            pos.customerDone(result);

            // After a successful create, the new id is set on the transaction so that the capture
            // that follows is posted under the new customer, as its first picture.
            if (pos.preferences.getString("CFG_GUI_PIC", "").equals("T")) {
                pos.trans.customer = result.customer_id;
                picture_index = 1;
                pos.trans.cameraMode = Trans.CameraMode.CAMERA_MODE_PICTURE;
                pos.getCamera();
            }
        }
    }

    /**
     * Same handling as a failed create. A success hands the updated record to customerDone and
     * never opens the camera.
     */
    public void customerUpdateDone(int code, String message, HostCustomer.Customer result) {
        if (code != 0) {
            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.prompt_message);

            TextView text = dialog.findViewById(R.id.message);
            text.setText(message);
            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
            dialog.show();
        } else {
            pos.customerDone(result);
        }
    }

    /**
     * Edits a copy of the notes in its own dialog. Only OK copies the text back into the given
     * view, so Cancel leaves the form's notes unchanged.
     */
    public void promptCustomerNotes(final TextView notes) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customer_notes);

        final EditText customer_notes = dialog.findViewById(R.id.editCustomerNotes);
        customer_notes.setText(notes.getText());
        // The keyboard opens whenever the field gains focus, and the requestFocus call below
        // triggers that at once. The cursor is then placed after the last character.
        customer_notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                if (has_focus)
                    pos.showKeyboard(customer_notes);
            }
        });
        customer_notes.requestFocus();
        customer_notes.setSelection(customer_notes.getText().length());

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
                dialog.dismiss();
                notes.setText(customer_notes.getText());
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Sends the same request as the details form's History button, for a caller that has only an
     * id.
     */
    public void customerGetHistory(int customer_id) {
        HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerticket");
        hostCustomer.customer.customer_id = customer_id;
        hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the customer's tickets in a selector dialog; a failure only shows the message. Tapping
     * a ticket requests its lines with customerticketline, and the tap does not dismiss this
     * dialog.
     */
    public void customerTicketDone(int code, String message, List<HostCustomer.CustomerTicket> results) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.customer_tickets));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Both selector dialogs use the same prompt_selector layout and list_selector view; only
        // the header and the adapter differ.
        ListView list_tickets = dialog.findViewById(R.id.list_selector);
        final ArrayList<HostCustomer.CustomerTicket> list = new ArrayList<HostCustomer.CustomerTicket>();

        // Entries are cloned as in customerLookupDone.
        for (HostCustomer.CustomerTicket ticket : results)
            list.add((HostCustomer.CustomerTicket) ticket.clone());

        list_tickets.setAdapter(new ArrayAdapterCustomerTickets(pos, list));
        list_tickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HostCustomer.CustomerTicket ticket = (HostCustomer.CustomerTicket) adapterView.getItemAtPosition(position);

                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerticketline");
                hostCustomer.customerTicket.ticket_id = ticket.ticket_id;
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Shows one ticket's lines in a second selector dialog, with the product name, units and price
     * of each line.
     */
    public void customerTicketLineDone(int code, String message, List<HostCustomer.CustomerTicketLine> results) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.customer_ticketlines));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView list_ticket_lines = dialog.findViewById(R.id.list_selector);
        final ArrayList<HostCustomer.CustomerTicketLine> list = new ArrayList<HostCustomer.CustomerTicketLine>();

        for (HostCustomer.CustomerTicketLine ticket_line : results)
            list.add((HostCustomer.CustomerTicketLine) ticket_line.clone());

        list_ticket_lines.setAdapter(new ArrayAdapterCustomerTicketLines(pos, list));
        list_ticket_lines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HostCustomer.CustomerTicketLine line = (HostCustomer.CustomerTicketLine) adapterView.getItemAtPosition(position);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Shows the picture of pos.trans.customer at picture_index. A null bitmap with a zero code
     * shows the stock profile image, so an index with no picture still offers Take Picture.
     */
    public void customerPictureGetDone(int code, String message, Bitmap picture) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_picture);

        ImageView image = dialog.findViewById(R.id.picture);
        if (picture != null)
            image.setImageBitmap(picture);
        else
            image.setImageResource(R.drawable.person_profile);

        TextView index = dialog.findViewById(R.id.picture_index);
        // The on-screen number is the one-based picture_index itself.
        index.setText(String.valueOf(picture_index));

        Button prev = dialog.findViewById(R.id.prev);
        // Prev does nothing at index 1 and leaves the dialog open. Otherwise the index drops
        // before the name is built: going from 3 to 2 gives 42_2, and from 2 to 1 gives the bare
        // 42.
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (picture_index > 1) {
                    picture_index--;

                    dialog.dismiss();

                    HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerpictureget");
                    if (picture_index > 1)
                        hostCustomer.customerPictureName = String.valueOf(pos.trans.customer) + "_" + String.valueOf(picture_index);
                    else
                        hostCustomer.customerPictureName = String.valueOf(pos.trans.customer);
                    hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        Button next = dialog.findViewById(R.id.next);
        // Next has no upper limit. Each press dismisses the dialog, raises the index and requests
        // that name; for example, going from 1 to 2 gives 42_2.
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                picture_index++;
                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerpictureget");
                if (picture_index > 1)
                    hostCustomer.customerPictureName = String.valueOf(pos.trans.customer) + "_" + String.valueOf(picture_index);
                else
                    hostCustomer.customerPictureName = String.valueOf(pos.trans.customer);
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The capture keeps the current picture_index, so the photo taken is posted under the name
        // of the picture that was on screen.
        Button take_picture = dialog.findViewById(R.id.take_picture);
        take_picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                pos.trans.cameraMode = Trans.CameraMode.CAMERA_MODE_PICTURE;
                pos.getCamera();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Scales the capture to 640 pixels wide, keeps the height in proportion, and asks for
     * confirmation. For example, 1920x1080 gives 640 x (int)(640 x 0.5625) = 640x360; the cast
     * drops any fraction. The scaling runs with filtering off.
     */
    public void customerCameraCaptureDone(Bitmap bitmap) {
        int sizeX, sizeY;

        sizeY = (int) (640.0 * (bitmap.getHeight() / (double) bitmap.getWidth())); // Ratio
        sizeX = 640;

        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, false);

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_picture_confirm);

        ImageView image = dialog.findViewById(R.id.picture);
        image.setImageBitmap(scaled);

        Button cancel = dialog.findViewById(R.id.cancel);
        // Cancel retakes: it drops this capture and opens the camera again in picture mode.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                pos.trans.cameraMode = Trans.CameraMode.CAMERA_MODE_PICTURE;
                pos.getCamera();
            }
        });
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                // The name is built from the transaction's customer and picture_index exactly as
                // in the viewer, and the scaled bitmap is the one posted.
                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerpicturepost");
                if (picture_index > 1)
                    hostCustomer.customerPictureName = String.valueOf(pos.trans.customer) + "_" + String.valueOf(picture_index);
                else
                    hostCustomer.customerPictureName = String.valueOf(pos.trans.customer);
                hostCustomer.customerPicture = scaled;
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Only a failure is reported; a success shows no message and leaves the screen as it is.
     */
    public void customerPicturePostDone(int code, String message, Bitmap picture) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }
    }

    /**
     * Edits the billing address in the shared address dialog, prefilled from customer when one is
     * given. OK posts all six fields with customerbillpost for pos.trans.customer, not
     * customer.customer_id, so the transaction must already hold this customer, as
     * promptCustomerDetails ensures.
     */
    public void promptBillAddress(final HostCustomer.Customer customer) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customer_address);

        TextView header = dialog.findViewById(R.id.header);
        header.setText(R.string.billing_address);

        final EditText address_1 = dialog.findViewById(R.id.address_1);
        final EditText address_2 = dialog.findViewById(R.id.address_2);
        final EditText address_city = dialog.findViewById(R.id.address_city);
        final EditText address_postal = dialog.findViewById(R.id.address_postal);
        final EditText address_province = dialog.findViewById(R.id.address_province);
        final EditText address_country = dialog.findViewById(R.id.address_country);

        if (customer != null) {
            address_1.setText(customer.bill_address_1);
            address_2.setText(customer.bill_address_2);
            address_city.setText(customer.bill_city);
            address_postal.setText(customer.bill_postal);
            address_province.setText(customer.bill_province);
            address_country.setText(customer.bill_country);
        }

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
                // The dialog fields are read after dismiss, each as a plain string, and empty
                // fields are posted as empty strings.
                dialog.dismiss();

                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerbillpost");

                hostCustomer.customer.customer_id = pos.trans.customer;
                hostCustomer.customer.bill_address_1 = address_1.getText().toString();
                hostCustomer.customer.bill_address_2 = address_2.getText().toString();
                hostCustomer.customer.bill_city = address_city.getText().toString();
                hostCustomer.customer.bill_postal = address_postal.getText().toString();
                hostCustomer.customer.bill_province = address_province.getText().toString();
                hostCustomer.customer.bill_country = address_country.getText().toString();

                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * On success the details form is redrawn from the host's record, which also refreshes the
     * current_ snapshot and both address panels.
     */
    public void customerBillPostDone(int code, String message, HostCustomer.Customer result) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }
        promptCustomerDetails(result, false);
    }

    /**
     * Mirror of promptBillAddress for the ship_ fields and a customershippost request.
     */
    public void promptShipAddress(final HostCustomer.Customer customer) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customer_address);

        TextView header = dialog.findViewById(R.id.header);
        header.setText(R.string.shipping_address);

        final EditText address_1 = dialog.findViewById(R.id.address_1);
        final EditText address_2 = dialog.findViewById(R.id.address_2);
        final EditText address_city = dialog.findViewById(R.id.address_city);
        final EditText address_postal = dialog.findViewById(R.id.address_postal);
        final EditText address_province = dialog.findViewById(R.id.address_province);
        final EditText address_country = dialog.findViewById(R.id.address_country);

        if (customer != null) {
            address_1.setText(customer.ship_address_1);
            address_2.setText(customer.ship_address_2);
            address_city.setText(customer.ship_city);
            address_postal.setText(customer.ship_postal);
            address_province.setText(customer.ship_province);
            address_country.setText(customer.ship_country);
        }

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
                dialog.dismiss();

                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customershippost");

                hostCustomer.customer.customer_id = pos.trans.customer;
                hostCustomer.customer.ship_address_1 = address_1.getText().toString();
                hostCustomer.customer.ship_address_2 = address_2.getText().toString();
                hostCustomer.customer.ship_city = address_city.getText().toString();
                hostCustomer.customer.ship_postal = address_postal.getText().toString();
                hostCustomer.customer.ship_province = address_province.getText().toString();
                hostCustomer.customer.ship_country = address_country.getText().toString();

                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Same as customerBillPostDone, for the shipping address.
     */
    public void customerShipPostDone(int code, String message, HostCustomer.Customer result) {
        if (code != 0) {
            pos.confirmation(message);
            return;
        }
        promptCustomerDetails(result, false);
    }

    /**
     * Lets the user edit a delivery description, prefilled from description, and post it for the
     * transaction's customer with customerdelivery.
     */
    public void confirmDelivery(String description) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_delivery);

        final EditText desc = dialog.findViewById(R.id.description);
        desc.setText(description);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                HostCustomer hostCustomer = new HostCustomer(pos, self, pos.serial, pos.login, "customerdelivery");
                hostCustomer.customer.customer_id = pos.trans.customer;
                hostCustomer.customerDeliveryDescription = desc.getText().toString();
                hostCustomer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        // Back and outside taps cannot close this dialog, so it ends only through Cancel or OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A failure is shown through alert rather than confirmation; a success shows the delivery_ok
     * string.
     */
    public void customerDeliveryDone(int code, String message) {
        if (code != 0) {
            pos.alert(message);
            return;
        }
        pos.confirmation(pos.getString(R.string.delivery_ok));
    }

    /**
     * Adapter for the search results. ArrayAdapter gets resource -1 because getView inflates
     * list_customers itself and never asks the base class for a view.
     */
    public class ArrayAdapterCustomers extends ArrayAdapter<HostCustomer.Customer> {
        private final Context context;
        private final List<HostCustomer.Customer> list;

        public ArrayAdapterCustomers(final Context context, List<HostCustomer.Customer> list) {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = list.get(position).name;
            String reference = list.get(position).reference;

            ViewHolderCustomers holder = null;

            // A recycled row reuses the ViewHolder kept in its tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_customers, parent, false);
                holder = new ViewHolderCustomers();
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textReference = convertView.findViewById(R.id.textReference);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCustomers) convertView.getTag();
            }

            holder.textName.setText(name);
            holder.textReference.setText(reference);
            return convertView;
        }
    }

    /**
     * Ticket rows show id, timestamp, operator and subtotal; the id is the only int and is
     * converted to text for its view.
     */
    public class ArrayAdapterCustomerTickets extends ArrayAdapter<HostCustomer.CustomerTicket> {
        private final Context context;
        private final List<HostCustomer.CustomerTicket> list;

        public ArrayAdapterCustomerTickets(final Context context, List<HostCustomer.CustomerTicket> list) {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int ticket_id = list.get(position).ticket_id;
            String ticket_timestamp = list.get(position).ticket_timestamp;
            String operator_name = list.get(position).operator_name;
            String ticket_subtotal = list.get(position).ticket_subtotal;

            ViewHolderCustomerTickets holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_customer_tickets, parent, false);
                holder = new ViewHolderCustomerTickets();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textDate = convertView.findViewById(R.id.textDate);
                holder.textOperator = convertView.findViewById(R.id.textOperator);
                holder.textSubtotal = convertView.findViewById(R.id.textSubtotal);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCustomerTickets) convertView.getTag();
            }

            holder.textId.setText(String.valueOf(ticket_id));
            holder.textDate.setText(ticket_timestamp);
            holder.textOperator.setText(operator_name);
            holder.textSubtotal.setText(ticket_subtotal);

            return convertView;
        }
    }

    /**
     * Ticket line rows show each line's product name, units and price, all taken as strings.
     */
    public class ArrayAdapterCustomerTicketLines extends ArrayAdapter<HostCustomer.CustomerTicketLine> {
        private final Context context;
        private final List<HostCustomer.CustomerTicketLine> list;

        public ArrayAdapterCustomerTicketLines(final Context context, List<HostCustomer.CustomerTicketLine> list) {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String product_name = list.get(position).product_name;
            String ticketline_units = list.get(position).ticketline_units;
            String ticketline_price = list.get(position).ticketline_price;

            ViewHolderCustomerTicketLines holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_customer_ticketlines, parent, false);
                holder = new ViewHolderCustomerTicketLines();
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textUnits = convertView.findViewById(R.id.textUnits);
                holder.textPrice = convertView.findViewById(R.id.textPrice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCustomerTicketLines) convertView.getTag();
            }

            holder.textName.setText(product_name);
            holder.textUnits.setText(ticketline_units);
            holder.textPrice.setText(ticketline_price);

            return convertView;
        }
    }

    /**
     * Views of one customer row, cached in that row's tag.
     */
    static class ViewHolderCustomers {
        private TextView textName;
        private TextView textReference;
    }

    /**
     * Views of one ticket row, cached in that row's tag.
     */
    static class ViewHolderCustomerTickets {
        private TextView textId;
        private TextView textDate;
        private TextView textOperator;
        private TextView textSubtotal;
    }

    /**
     * Views of one ticket line row, cached in that row's tag.
     */
    static class ViewHolderCustomerTicketLines {
        private TextView textName;
        private TextView textUnits;
        private TextView textPrice;
    }
}
