package com.garveza.pos_n_go;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import co.belvino.api.model.OrderAmounts;
import co.belvino.api.model.OrderItem;
import co.belvino.api.model.OrderItemStatus;
import co.belvino.api.model.OrderStatus;
import co.belvino.api.model.OrderStatuses;
import co.belvino.api.model.UnitOfMeasure;
import co.belvino.os.model.BelvinoError;
import co.belvino.os.services.v1.IBelvinoOrderService;
import co.belvino.os.services.v1.IBelvinoOrderServiceListener;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends Activity {
    public MainActivity pos;
    public Db db;
    public Trans trans;
    public SharedPreferences preferences;
    public Customer customer;
    public String login;
    public String serial;
    public IBelvinoSecondScreenService serviceScreenBelvino = null;
    public IBelvinoOrderService serviceOrderBelvino = null;
    public boolean belvinoScreenShowing = false;
    public ApiAdapter apiAdapter = null;
    private class OnItemClickListenerTender implements AdapterView.OnItemClickListener {
        public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
            // Ignore repeated taps within one second
            if ( ( SystemClock.elapsedRealtime() - debounceTime ) < 1_000 ) {
                return;
            }
            debounceTime = SystemClock.elapsedRealtime();
            Trans.PaymentType paymentType = (Trans.PaymentType) parent.getItemAtPosition( position );
            db.payment.name = paymentType.type;
            syslog( "Payment type: " + db.payment.name );
            promptPayment();
        }
    }
    /**
     * A modifier that has a product_id becomes a child ticketline and can bring in its own mod
     * groups. Any other modifier is saved as a plain text entry.
     */
    private void addModifierToTicket() {
        if ( 0 != db.mod.product_id ) {
            pos.syslog( "Adding modifier product " + db.mod.name );
            db.product.id = db.mod.product_id;
            db.selectProductWhereId();
            // Only products with category_id 0 get their sell price rebuilt from the discount row.
            // Other products keep the sell price loaded by selectProductWhereId.
            if ( 0 == db.product.category_id ) {
                db.discount.product_id = db.product.id;
                db.selectDiscountWhereProductId();
                int modAmount = 0;
                int discountPercent = 0;
                int discountValue = 0;
                // Integer.parseInt throws NumberFormatException if the percent string is empty or
                // not numeric, and this method does not catch it.
                int percent = Integer.parseInt( db.discount.percent );
                if ( 0 != percent ) {
                    discountPercent = trans.amountToInt( db.ticketline.price );
                    discountPercent *= percent;
                    discountPercent /= 100;
                }
                discountValue = trans.amountToInt( db.discount.amount );
                if ( 0 == discountPercent ) {
                    modAmount = discountValue;
                } else if ( 0 == discountValue ) {
                    modAmount = discountPercent;
                } else {
                    modAmount = discountPercent + discountValue;
                }
                // Each branch gives discountPercent + discountValue, because the part not taken is
                // zero. For example, with a price of 1000 from amountToInt and a percent of 15,
                // discountPercent is 1000 * 15 / 100 = 150, and integer division drops any
                // fraction.
                db.product.sell = trans.intToAmount( modAmount );
            }
            // The parent link must be set before newTicketline. It points at the ticketline of the
            // mod group at modGroupListIndex, which must be a valid index into modGroupList.
            db.ticketline.ticketline_id_parent = trans.modGroupList.get( trans.modGroupListIndex ).ticketline_id;
            trans.newTicketline();
            db.productModGroup.product_id = db.product.id;
            // A return value of 0 means a row was found. Each mod group of the modifier product is
            // added to modGroupList and tied to the ticketline just created.
            if ( 0 == db.selectModGroupWhereProductId() ) {
                pos.syslog( "Modifiers configured for modifier product" );
                trans.modGroupTicketline.id = db.modGroup.id;
                trans.modGroupTicketline.name = db.modGroup.name;
                trans.modGroupTicketline.max = db.modGroup.max;
                trans.modGroupTicketline.order = db.modGroup.order;
                trans.modGroupTicketline.ticketline_id = db.ticketline.id;
                // The group is cloned because trans.modGroupTicketline is overwritten on every
                // pass. Without the clone, every list entry would be the same object.
                Trans.ModGroupTicketline selected = (Trans.ModGroupTicketline) trans.modGroupTicketline.clone();
                trans.modGroupList.add( selected );
                while ( 0 == db.selectModGroupNext() ) {
                    trans.modGroupTicketline.id = db.modGroup.id;
                    trans.modGroupTicketline.name = db.modGroup.name;
                    trans.modGroupTicketline.max = db.modGroup.max;
                    trans.modGroupTicketline.order = db.modGroup.order;
                    trans.modGroupTicketline.ticketline_id = db.ticketline.id;
                    Trans.ModGroupTicketline choice = (Trans.ModGroupTicketline) trans.modGroupTicketline.clone();
                    trans.modGroupList.add( choice );
                }
            }
        } else {
            pos.syslog( "Adding modifier " + db.mod.name );
            // A modifier without a product is stored only as a name against the current group's
            // ticketline. No new ticketline or price is added.
            db.ticketlineMod.ticketline_id = trans.modGroupList.get( trans.modGroupListIndex ).ticketline_id;
            db.ticketlineMod.mod_name = db.mod.name;
            db.insertTicketlineMod();
        }
    }
    public class ArrayAdapterTenders extends ArrayAdapter<Trans.PaymentType> {
        private final Context context;
        private final List<Trans.PaymentType> list;
        public ArrayAdapterTenders( Context context, List<Trans.PaymentType> list ) {
            // Passing -1 as the resource is acceptable because getView inflates list_selector
            // itself.
            super( context, -1, list );
            this.context = context;
            this.list = list;
        }
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View view = convertView;
            ViewHolderTenders holder = null;
            String elementName = ( (Trans.PaymentType) list.get( position ) ).name;
            // A new view gets a holder stored in its tag, and a recycled view reuses that holder
            // instead of calling findViewById again.
            if ( null == view ) {
                LayoutInflater li = (LayoutInflater) context.
                        getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                view = li.inflate( R.layout.list_selector, parent, false );
                holder = new ViewHolderTenders();
                holder.textName = (TextView) view.findViewById( R.id.textName );
                view.setTag( holder );
            } else {
                holder = (ViewHolderTenders) view.getTag();
            }
            holder.textName.setText( elementName );
            holder.textName.setPadding( 0, 10, 0, 10 );
            return view;
        }
    }
    public void showPayments() {
        // The whole payments screen requires order edit access. Opening the cash drawer also
        // requires drawer access.
        if ( trans.isOperatorAccess( Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT ) ) {
            stopScan();
            setContentView( R.layout.payments );
            Button done = (Button) findViewById( R.id.done );
            done.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    showInvoices();
                } } );
            Button  invoicePrint = (Button) findViewById( R.id.invoice_print );
            invoicePrint.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    PrintReceipt task = new PrintReceipt( pos, 0, 3 );
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                } } );
            Button cashDrawer = (Button) findViewById( R.id.cash_drawer );
            cashDrawer.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    if ( trans.isOperatorAccess( Trans.OperatorAccess.OPERATOR_ACCESS_OPEN_DRAWER ) ) {
                        PrintReceipt task = new PrintReceipt( pos, 2, 3 );
                        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    } else {
                        confirmation( pos.getString( R.string.operator_access_denied ) );
                    }
                } } );
            // The cash drawer button is hidden on devices whose model contains "Belvino" or is
            // exactly "A920".
            if ( Build.MODEL.contains( "Belvino" ) ) {
                cashDrawer.setVisibility( View.GONE );
            }
            if ( Build.MODEL.equals( "A920" ) ) {
                cashDrawer.setVisibility( View.GONE );
            }
            Button paymentFunctions = (Button) findViewById( R.id.payment_functions );
            paymentFunctions.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    promptGiftFunctions();
                } } );
            Button paymentCustomer = (Button) findViewById( R.id.payment_customer );
            paymentCustomer.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    promptPaymentCustomer();
                } } );
            // Fast orders have no customer, so the customer button is hidden for them.
            if ( db.ticket.customer_name.equals( pos.getString( R.string.invoice_fast_order ) ) ) {
                paymentCustomer.setVisibility( View.GONE );
            }
            ListView listTenders = (ListView) findViewById( R.id.list_tenders );
            ArrayAdapterTenders aa = new ArrayAdapterTenders( pos, trans.paymentTypeList );
            listTenders.setAdapter( aa );
            listTenders.setOnItemClickListener( new OnItemClickListenerTender() );
            // Change is reset each time the screen opens, before tax and payment details are
            // worked out again.
            trans.totalChange = "0.00";
            if ( 0 != db.ticket.id ) {
                trans.calculateTax();
            }
            showPaymentDetails();
            // A non-empty CFG_GUI_PPC setting prompts for a pay product right after the details
            // are shown.
            String ppra = preferences.getString( "CFG_GUI_PPC", "" );
            if ( ! ppra.equals( "" ) ) {
                promptPayProduct( ppra );
            }
        } else {
            confirmation( pos.getString( R.string.operator_access_denied ) );
        }
    }
    public void showPaymentDetails() {
        // Totals are recalculated only for a saved ticket. A ticket with id 0 keeps its existing
        // totals.
        if ( 0 != db.ticket.id ) {
            trans.calculateTotal();
        }
        // The customer display is updated on a separate thread, and only when an ApiAdapter exists
        // and an amount is still due.
        if ( null != apiAdapter ) {
            if ( ! trans.totalDue.equals( "0.00" ) ) {
                final String line1 = pos.getString( R.string.due );
                final String line2 = trans.totalDue;
                new Thread( new Runnable() {
                    public void run() {
                        apiAdapter.cfdSetBacklight( true );
                        apiAdapter.cfdClear();
                        apiAdapter.cfdSetLine( 1, line1 );
                        apiAdapter.cfdSetLine( 2, line2 );
                    }
                } ).start();
            }
        }
        // The ticket closes only when it is saved, nothing is due and it has at least one payment.
        // Zero due is matched by the exact string "0.00".
        if ( 0 != db.ticket.id && trans.totalDue.equals( "0.00" ) && trans.isTicketPayments( db.ticket.id ) ) {
            trans.closeTicket();
            message( pos.getString( R.string.invoice_closed ) );
            if ( Build.MODEL.contains( "Belvino" ) ) {
                List<OrderItem> lineItems = new ArrayList<OrderItem>();
                pos.db.ticketline.ticket_id = pos.db.ticket.id;
                if ( 0 == pos.db.selectTicketlineWhereTicketId() ) {
                    OrderItem belvinoItem = new OrderItem();
                    belvinoItem.setName( pos.db.ticketline.name );
                    belvinoItem.setUnitPrice( (long) trans.amountToInt( pos.db.ticketline.price ) );
                    belvinoItem.setQuantity( (float) pos.db.ticketline.units );
                    belvinoItem.setUnitOfMeasure( UnitOfMeasure.EACH );
                    // Items are sent as fulfilled inside a completed order, because the ticket is
                    // already closed at this point.
                    belvinoItem.setStatus( OrderItemStatus.FULFILLED );
                    lineItems.add( belvinoItem );
                    while ( 0 == pos.db.selectTicketlineNext() ) {
                        belvinoItem = new OrderItem();
                        belvinoItem.setName( pos.db.ticketline.name );
                        belvinoItem.setUnitPrice( (long) trans.amountToInt( pos.db.ticketline.price ) );
                        belvinoItem.setQuantity( (float) pos.db.ticketline.units );
                        belvinoItem.setUnitOfMeasure( UnitOfMeasure.EACH );
                        belvinoItem.setStatus( OrderItemStatus.FULFILLED );
                        lineItems.add( belvinoItem );
                    }
                }
                // Both the order id and the request id passed to createOrder are new random UUIDs
                // on every close.
                co.belvino.api.model.Order storeOrder = new co.belvino.api.model.Order();
                storeOrder.setId( UUID.randomUUID() );
                storeOrder.setItems( lineItems );
                OrderAmounts amounts = new OrderAmounts();
                amounts.setCurrency( preferences.getString( "CFG_PAY_CUR", "USD" ) );
                amounts.setSubTotal( (long) trans.amountToInt( trans.totalSubtotal ) );
                amounts.setTaxTotal( (long) trans.amountToInt( trans.totalTax ) );
                amounts.setNetTotal( (long) trans.amountToInt( trans.totalTotal ) );
                storeOrder.setAmounts( amounts );
                OrderStatuses orderStatuses = new OrderStatuses();
                orderStatuses.setStatus( OrderStatus.COMPLETED );
                storeOrder.setStatuses( orderStatuses );
                try {
                    // The listener only logs the result. A RemoteException is printed and the
                    // close goes on anyway.
                    serviceOrderBelvino.createOrder( storeOrder, UUID.randomUUID().toString(),
                        new IBelvinoOrderServiceListener.Stub() {
                            public void orderResponse( co.belvino.api.model.Order order, String orderId, BelvinoError error )
                                    throws RemoteException { if ( order != null ) {
                                    syslog( "Belvino order: " + order.toString() );
                                } else {
                                    if ( null != error ) {
                                        syslog( "Belvino order error: " + error );
                                    }
                                }
                            }
                        } );
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                }
            }
            if ( preferences.getString( "CFG_GUI_DLV", "" ).equals( "T" ) ) {
                if ( 0 != db.ticket.customer_id ) {
                    // A delivery is confirmed only when the feature flag is "T", a customer is
                    // attached, and the options contain "delivery" in any letter case.
                    if ( db.ticket.options.toLowerCase().contains( "delivery" ) ) {
                        pos.trans.customer = db.ticket.customer_id;
                        customer.confirmDelivery( pos.getString( R.string.restaurant_trans ) + " " +
                                Integer.toString( db.ticket.id ) );
                    }
                }
            }
            if ( preferences.getString( "CFG_GUI_LOY", "" ).equals( "T" ) ) {
                if ( 0 != db.ticket.customer_id ) {
                    trans.loyaltyTransaction = "loyaltyearn";
                    HostLoyalty task = new HostLoyalty( pos, pos.serial, pos.login, trans.loyaltyTransaction );
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.totalSubtotal;
                    task.amount_tax = trans.totalTotal;
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    // When a loyalty earn task starts, this returns before promptPrintReceipt, so
                    // the receipt prompt is not reached here.
                    return;
                }
            }
            promptPrintReceipt();
            return;
        }
        ListView listPayments = (ListView) findViewById( R.id.list_payments );
        // The payments list exists only while the payments layout is shown. On any other layout,
        // nothing below is updated.
        if ( null == listPayments ) {
            return;
        }
        List<Db.Payment> dbPaymentList = new ArrayList<Db.Payment>();
        db.payment.ticket_id = db.ticket.id;
        if ( 0 == db.selectPaymentWhereTicketId() ) {
            // Each payment row is cloned because db.payment is reused as the cursor for every
            // selectPaymentNext.
            Db.Payment dbPayment = (Db.Payment) db.payment.clone();
            dbPaymentList.add( dbPayment );
            while ( 0 == db.selectPaymentNext() ) {
                dbPayment = (Db.Payment) db.payment.clone();
                dbPaymentList.add( dbPayment );
            }
        }
        PaymentAdapter pa = new PaymentAdapter( pos, dbPaymentList );
        listPayments.setAdapter( pa );
        listPayments.setOnItemClickListener( new OnItemClickListenerPayment() );
        ( (TextView) findViewById( R.id.line1 ) ).setText( trans.totalTax );
        ( (TextView) findViewById( R.id.line1_label ) ).setText( pos.getString( R.string.tax ) );
        ( (TextView) findViewById( R.id.line2 ) ).setText( trans.totalTotal );
        ( (TextView) findViewById( R.id.line2_label ) ).setText( pos.getString( R.string.total ) );
        ( (TextView) findViewById( R.id.line3 ) ).setText( trans.totalDue );
        ( (TextView) findViewById( R.id.line3_label ) ).setText( pos.getString( R.string.due ) );
        if ( Build.MODEL.contains( "Belvino" ) ) {
            if ( null != serviceScreenBelvino ) {
                // The flag is set before showItem is called, so it stays true even if the call
                // throws.
                belvinoScreenShowing = true;
                final List<OrderItem> lineItems = new ArrayList<OrderItem>();
                pos.db.ticketline.ticket_id = pos.db.ticket.id;
                if ( 0 == pos.db.selectTicketlineWhereTicketId() ) {
                    // Items for the second screen carry only name, price and quantity, with no
                    // unit or status.
                    OrderItem belvinoItem = new OrderItem();
                    belvinoItem.setName( pos.db.ticketline.name );
                    belvinoItem.setUnitPrice( (long) trans.amountToInt( pos.db.ticketline.price ) );
                    belvinoItem.setQuantity( (float) pos.db.ticketline.units );
                    lineItems.add( belvinoItem );
                    while ( 0 == pos.db.selectTicketlineNext() ) {
                        belvinoItem = new OrderItem();
                        belvinoItem.setName( pos.db.ticketline.name );
                        belvinoItem.setUnitPrice( (long) trans.amountToInt( pos.db.ticketline.price ) );
                        belvinoItem.setQuantity( (float) pos.db.ticketline.units );
                        lineItems.add( belvinoItem );
                    }
                }
                try {
                    serviceScreenBelvino.showItem( lineItems, trans.amountToInt( trans.totalTotal ),
                            preferences.getString( "CFG_PAY_CUR", "USD" ) );
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
