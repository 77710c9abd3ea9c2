package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	public MainActivity pos;
	public SharedPreferences preferences;

	public int popup_width;
	public int popup_height;

	public Db db;
	public Trans trans;
	public SalesOrder salesOrder;
	public Schedule schedule;

	public boolean belvinoScreenShowing = false;
	public IBelvinoSecondScreenService serviceScreenBelvino = null;

	public ApiAdapter apiAdapter = null;

	private class OnItemClickListenerProduct implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Db.Product product = (Db.Product)adapter.getItemAtPosition(position);
			addProduct(product.id);
		}
	}

	public class ArrayAdapterProduct extends ArrayAdapter<Db.Product> {

		private final Context context;
		private final List<Db.Product> list;

		public ArrayAdapterProduct(Context context, List<Db.Product> list) {
			// The -1 resource is never inflated by the base class because getView is overridden
			// and inflates list_selector itself.
			super(context, -1, list);
			this.context = context;
			this.list = list;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolderProduct viewHolderProduct;
			Db.Product item = list.get(position);
			String name = item.name;

			// Recycled rows keep their TextView in the tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_selector, parent, false);
				viewHolderProduct = new ViewHolderProduct();
				viewHolderProduct.textName = (TextView)view.findViewById(R.id.textName);
				view.setTag(viewHolderProduct);
			} else {
				viewHolderProduct = (ViewHolderProduct)view.getTag();
			}

			viewHolderProduct.textName.setText(name);
			return view;
		}
	}

	private class OnItemClickListenerCategory implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The category is used twice: id selects its products if it turns out to be a leaf,
			// and id_parent selects its subcategories in showItemList.
			view.setSelected(true);
			Db.Category category = (Db.Category)adapter.getItemAtPosition(position);
			db.category.id        = category.id;
			// Setting the parent to the chosen category makes the next selectCategoryWhereIdParent
			// return its children rather than its siblings.
			db.category.id_parent = category.id;
			showItemList();
		}
	}

	public class ArrayAdapterCategory extends ArrayAdapter<Db.Category> {

		private final Context context;
		private final List<Db.Category> list;

		public ArrayAdapterCategory(Context context, List<Db.Category> list) {
			super(context, -1, list);
			this.context = context;
			this.list = list;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolderCategory viewHolderCategory;
			Db.Category item = list.get(position);
			String name = item.name;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_selector, parent, false);
				viewHolderCategory = new ViewHolderCategory();
				viewHolderCategory.textName = (TextView)view.findViewById(R.id.textName);
				view.setTag(viewHolderCategory);
			} else {
				viewHolderCategory = (ViewHolderCategory)view.getTag();
			}

			viewHolderCategory.textName.setText(name);
			return view;
		}
	}

	public void customerDone(HostCustomer.Customer customer) {
		switch (trans.customerMode) {
			case CUSTOMER_MODE_INVOICE_CREATE:
				// While trans is disabled no new ticket is created and only the sync message is
				// shown.
				if (trans.isDisabled()) {
					confirmation(pos.getString(R.string.daily_batch_sync));
					return;
				}
				// With no customer the ticket gets customer id 0 and empty customer fields.
				if (customer == null) {
					trans.newTicket(0, "", "", "", "", "");
				} else {
					trans.newTicket(customer.customer_id, customer.name, customer.reference, customer.email,
							trans.billAddressToString(customer), trans.shipAddressToString(customer));
				}
				pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
				showOrder();
				promptOrderType(true);
				break;
			case CUSTOMER_MODE_INVOICE_UPDATE:
				if (customer != null) {
					db.ticket.customer_id    = customer.customer_id;
					db.ticket.customer_name  = customer.name;
					db.ticket.customer_email = customer.email;
					db.ticket.customer_bill  = trans.billAddressToString(customer);
					db.ticket.customer_ship  = trans.shipAddressToString(customer);
					db.updateTicketWhereId();
					pos.syslog("Customer update invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
				}
				showInvoices();
				break;
			case CUSTOMER_MODE_ORDER_UPDATE:
				if (customer != null) {
					db.ticket.customer_id    = customer.customer_id;
					db.ticket.customer_name  = customer.name;
					db.ticket.customer_email = customer.email;
					db.ticket.customer_bill  = trans.billAddressToString(customer);
					db.ticket.customer_ship  = trans.shipAddressToString(customer);
					db.updateTicketWhereId();
					pos.syslog("Customer update invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
				}
				showOrder();
				break;
			case CUSTOMER_MODE_PAYMENT_UPDATE:
				if (customer != null) {
					db.ticket.customer_id    = customer.customer_id;
					db.ticket.customer_name  = customer.name;
					db.ticket.customer_email = customer.email;
					db.ticket.customer_bill  = trans.billAddressToString(customer);
					db.ticket.customer_ship  = trans.shipAddressToString(customer);
					db.updateTicketWhereId();
					pos.syslog("Customer update invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
				}
				showPayments();
				break;
			case CUSTOMER_MODE_ADMIN:
				showInvoices();
				break;
			case CUSTOMER_MODE_SCHEDULE:
				pos.schedule.customerDone(customer);
				break;
			case CUSTOMER_MODE_SCHEDULE_APPOINTMENTS:
				pos.schedule.customerAppointmentsDone(customer);
				break;
			case CUSTOMER_MODE_SALES_ORDER:
				pos.salesOrder.customerDone(customer);
				break;
			default:
				break;
		}
	}

	public void promptOrderType(final boolean newInvoice) {
		// CFG_GUI_TYP is a comma-separated list, for example "Dine in, Take out", which gives the
		// two choices "Dine in" and "Take out". An empty value turns the prompt off.
		final String orderType = preferences.getString("CFG_GUI_TYP", "");
		if (orderType.equals("")) {
			return;
		}
		// For a new invoice, CFG_GUI_OTP "F" skips the prompt. Choosing the type later with the
		// button still works.
		if (newInvoice && preferences.getString("CFG_GUI_OTP", "").equals("F")) {
			return;
		}
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.prompt_selector);
		TextView header = (TextView)dialog.findViewById(R.id.selector_header);
		header.setText(pos.getString(R.string.order_type));
		Button cancel = (Button)dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		List<SelectorItem> list = new ArrayList<SelectorItem>();
		String[] orderTypes = orderType.split(",");
		SelectorItem item;
		for (String type : orderTypes) {
			item = new SelectorItem();
			item.id   = 0;
			item.name = type.trim();
			list.add(item);
		}
		ListView listSelector = (ListView)dialog.findViewById(R.id.list_selector);
		listSelector.setAdapter(new SelectorAdapter(pos, list));
		listSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				dialog.dismiss();
				SelectorItem item = (SelectorItem)adapter.getItemAtPosition(position);
				db.ticket.options = item.name;
				db.updateTicketWhereId();
				pos.syslog("Order type " + db.ticket.options);
				// The current layout may have no invoice_type button, so null is checked before it
				// is updated.
				Button button = (Button)findViewById(R.id.invoice_type);
				if (button != null) {
					button.setText(db.ticket.options);
				}
			}
		});
		dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
		dialog.show();
	}

	public void confirmVoid() {
		// Tickets that are marked as instant inventory cannot be voided here.
		if (trans.isTicketInstantInventory(db.ticket.id)) {
			confirmation(pos.getString(R.string.void_instant_inventory_error));
			return;
		}
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.prompt_confirm);
		TextView question = (TextView)dialog.findViewById(R.id.confirm);
		question.setText(pos.getString(R.string.confirm_void));
		Button cancel = (Button)dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button ok = (Button)dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trans.voidTicket(db.ticket.id);
				// The in-memory ticket is marked as well so that the following print sees status
				// 2.
				db.ticket.status = 2;
				PrintOrder printOrder = new PrintOrder(pos, 0, 1);
				// Printing runs on the thread pool, not on the UI thread.
				printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				dialog.dismiss();
			}
		});
		dialog.getWindow().setLayout(popup_width, popup_height);
		dialog.show();
	}

	public void showOrder() {
		// The access check comes before setContentView, so a denied operator keeps the current
		// screen.
		if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT)) {
			confirmation(pos.getString(R.string.operator_access_denied));
			return;
		}
		if (preferences.getString("CFG_GUI_BUT", "").equals("T"))  {
			setContentView(R.layout.order_buttons);
		} else {
			setContentView(R.layout.order);
		}
		trans.productMode = Trans.ProductMode.PRODUCT_MODE_INVOICE;
		// Opening the order always starts on seat 1.
		trans.currentSeat = 1;
		Button done = (Button)findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticket id 0 means the order has no saved ticket yet. Only the schedule and sales
				// order modes save their lines from here.
				if (db.ticket.id == 0) {
					if (trans.orderMode == Trans.OrderMode.ORDER_MODE_SCHEDULE) {
						schedule.saveTicketlines();
					} else if (trans.orderMode == Trans.OrderMode.ORDER_MODE_SALES_ORDER) {
						salesOrder.saveTicketlines();
					}
				} else {
					if (!preferences.getString("CFG_PRT_ORD", "").equals("")) {
						promptPrintOrder(1);
					} else {
						showInvoices();
					}
				}
			}
		});
		Button switchScreen = (Button)findViewById(R.id.switch_screen);
		switchScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFastOrder();
			}
		});
		// The visibility checks below only ever hide buttons. A button therefore shows only when
		// none of its conditions apply, and their order does not matter.
		if (!db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
			switchScreen.setVisibility(Button.GONE);
		}
		if (Build.MODEL.contains("Belvino")) {
			switchScreen.setVisibility(Button.GONE);
		}
		Button reference = (Button)findViewById(R.id.invoice_reference);
		if (db.ticket.customer_name.equals("")) {
			reference.setText(pos.getString(R.string.invoice_reference));
		} else {
			// customer_name may hold several lines, and only the first fits on the button.
			String[] name = db.ticket.customer_name.split("\n");
			reference.setText(name[0]);
		}
		reference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptReference();
			}
		});
		if (db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
			reference.setVisibility(Button.GONE);
		}
		if (!preferences.getString("CFG_GUI_CUS", "").equals("R")) {
			reference.setVisibility(Button.GONE);
		}
		if (Build.MODEL.contains("Belvino")) {
			reference.setVisibility(Button.GONE);
		}
		// The reference, order type, pay, function and seat controls need a saved ticket, so they
		// are hidden while the id is 0.
		if (db.ticket.id == 0) {
			reference.setVisibility(Button.GONE);
		}
		Button orderType = (Button)findViewById(R.id.invoice_type);
		if (db.ticket.options.equals("")) {
			orderType.setText(pos.getString(R.string.order_type));
		} else {
			orderType.setText(db.ticket.options);
		}
		orderType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptOrderType(false);
			}
		});
		if (preferences.getString("CFG_GUI_TYP", "").equals("")) {
			orderType.setVisibility(Button.GONE);
		}
		if (Build.MODEL.contains("Belvino")) {
			orderType.setVisibility(Button.GONE);
		}
		if (db.ticket.id == 0) {
			orderType.setVisibility(Button.GONE);
		}
		Button code = (Button)findViewById(R.id.code);
		code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptCode();
			}
		});
		Button search = (Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptDescription();
			}
		});
		if (Build.MODEL.equals("A920")) {
			search.setVisibility(Button.GONE);
		}
		Button pay = (Button)findViewById(R.id.invoice_pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!preferences.getString("CFG_PRT_ORD", "").equals("")) {
					promptPrintOrder(3);
				} else {
					showPayments();
				}
			}
		});
		if (db.ticket.id == 0) {
			pay.setVisibility(Button.GONE);
		}
		Button orderFunctions = (Button)findViewById(R.id.order_functions);
		orderFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptOrderFunctions();
			}
		});
		if (db.ticket.id == 0) {
			orderFunctions.setVisibility(Button.GONE);
		}
		Button scanner = (Button)findViewById(R.id.scanner);
		scanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar code reader is toggled on a worker thread. Its current state is read
				// from apiAdapter, not kept here.
				new Thread(new Runnable() { public void run() {
					if (apiAdapter.isBarCodeReaderEnabled()) {
						syslog("Elo scanner disabled");
						apiAdapter.setBarCodeReaderEnabled(false);
					} else {
						syslog("Elo scanner enabled");
						apiAdapter.setBarCodeReaderEnabled(true);
					}
				}}).start();
			}
		});
		// The scanner button needs apiAdapter. It stays hidden on the listed Elo models.
		if (apiAdapter == null || Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
			scanner.setVisibility(Button.GONE);
		}
		RelativeLayout relativeSeat = (RelativeLayout)findViewById(R.id.relative_seat);
		TextView header = (TextView)findViewById(R.id.detail_header);
		// Seat controls appear only for a saved ticket with CFG_GUI_SEA "T", and they take the
		// place of the detail header.
		if (db.ticket.id == 0 || !preferences.getString("CFG_GUI_SEA", "").equals("T")) {
			relativeSeat.setVisibility(RelativeLayout.GONE);
		} else {
			header.setVisibility(TextView.GONE);
			Button seatAdd = (Button)findViewById(R.id.seat_add);
			seatAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adding a seat saves the new count and moves to the new seat. For example,
					// with 3 seats, current becomes 4.
					db.ticket.seats++;
					db.updateTicketWhereId();
					pos.syslog("Seats update invoice " + db.ticket.id + " " + db.ticket.seats);
					trans.currentSeat = db.ticket.seats;
					showOrderDetails(true);
				}
			});
			Button seatPrev = (Button)findViewById(R.id.seat_prev);
			seatPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Wraps around. With 3 seats, going back from seat 1 gives seat 3.
					trans.currentSeat--;
					if (trans.currentSeat < 1) {
						trans.currentSeat = db.ticket.seats;
					}
					showOrderDetails(true);
				}
			});
			Button seatNext = (Button)findViewById(R.id.seat_next);
			seatNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Wraps around. With 3 seats, going forward from seat 3 gives seat 1.
					trans.currentSeat++;
					if (trans.currentSeat > db.ticket.seats) {
						trans.currentSeat = 1;
					}
					showOrderDetails(true);
				}
			});
			Button holds = (Button)findViewById(R.id.holds);
			holds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promptHolds();
				}
			});
		}
		if (preferences.getString("CFG_GUI_BUT", "").equals("T")) {
			showCategoryButtons();
		} else {
			showCategoryList();
		}
		showOrderDetails(true);
		// The scan mode is set before startScan so that scans on this screen are added to the
		// invoice.
		trans.scanMode = Trans.ScanMode.SCAN_MODE_INVOICE;
		startScan();
		if (Build.MODEL.contains("Belvino")) {
			// The flag is cleared before the call, so the Belvino second screen is reset to its
			// welcome page only once, and not again if displayWelcome throws.
			if (serviceScreenBelvino != null && belvinoScreenShowing) {
				belvinoScreenShowing = false;
				try {
					serviceScreenBelvino.displayWelcome("", null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void showCategoryList() {
		ListView listCategories = (ListView)findViewById(R.id.list_categories);
		List<Db.Category> list = new ArrayList<Db.Category>();
		Db.Category category;
		// Parent 0 selects the top-level categories. It also overwrites any parent left over from
		// an earlier drill-down.
		db.category.id_parent = 0;
		// The select calls return 0 while a row was read. Each row is cloned so that the list
		// entries do not all share the single db.category instance.
		if (db.selectCategoryWhereIdParent() == 0) {
			category = (Db.Category)db.category.clone();
			list.add(category);
			while (db.selectCategoryNext() == 0) {
				category = (Db.Category)db.category.clone();
				list.add(category);
			}
		}
		listCategories.setAdapter(new ArrayAdapterCategory(pos, list));
		listCategories.setOnItemClickListener(new OnItemClickListenerCategory());
	}

	private void showItemList() {
		ListView listCategories = (ListView)findViewById(R.id.list_items);
		List<Db.Category> list = new ArrayList<Db.Category>();
		Db.Category category;
		if (db.selectCategoryWhereIdParent() == 0) {
			category = (Db.Category)db.category.clone();
			list.add(category);
			while (db.selectCategoryNext() == 0) {
				category = (Db.Category)db.category.clone();
				list.add(category);
			}
		}
		// A category without subcategories is a leaf, so its products are listed in the same
		// ListView instead.
		if (list.size() == 0) {
			showProductList();
		} else {
			listCategories.setAdapter(new ArrayAdapterCategory(pos, list));
			listCategories.setOnItemClickListener(new OnItemClickListenerCategory());
		}
	}

	private void showProductList() {
		ListView listProducts = (ListView)findViewById(R.id.list_items);
		List<Db.Product> list = new ArrayList<Db.Product>();
		// Uses the category id stored by the last category click.
		db.product.category_id = db.category.id;
		Db.Product product;
		if (db.selectProductWhereCategoryId() == 0) {
			product = (Db.Product)db.product.clone();
			list.add(product);
			while (db.selectProductNext() == 0) {
				product = (Db.Product)db.product.clone();
				list.add(product);
			}
		}
		listProducts.setAdapter(new ArrayAdapterProduct(pos, list));
		listProducts.setOnItemClickListener(new OnItemClickListenerProduct());
	}

	public void addProduct(int productId) {
		// The ticketline is created first so that db.ticketline.id exists when the modifier groups
		// are bound to it below.
		addProductTicketline(productId);
		trans.modGroupProductParent = productId;
		db.productModGroup.product_id = trans.modGroupProductParent;
		if (db.selectModGroupWhereProductId() == 0) {
			pos.syslog("Modifiers configured for ticketline " + db.ticketline.id);
			trans.modGroupTicketlineParent = db.ticketline.id;
			trans.modGroupList.clear();
			trans.modGroupTicketline.id   = db.modGroup.id;
			trans.modGroupTicketline.name = db.modGroup.name;
			trans.modGroupTicketline.max  = db.modGroup.max;
			trans.modGroupTicketline.order = db.modGroup.order;
			trans.modGroupTicketline.ticketline_id = db.ticketline.id;
			// trans.modGroupTicketline is a reused buffer, so each group is cloned before it is
			// added to the list.
			Trans.ModGroupTicketline modGroupTicketline = (Trans.ModGroupTicketline)trans.modGroupTicketline.clone();
			trans.modGroupList.add(modGroupTicketline);
			while (db.selectModGroupNext() == 0) {
				trans.modGroupTicketline.id   = db.modGroup.id;
				trans.modGroupTicketline.name = db.modGroup.name;
				trans.modGroupTicketline.max  = db.modGroup.max;
				trans.modGroupTicketline.order = db.modGroup.order;
				trans.modGroupTicketline.ticketline_id = db.ticketline.id;
				modGroupTicketline = (Trans.ModGroupTicketline)trans.modGroupTicketline.clone();
				trans.modGroupList.add(modGroupTicketline);
			}
			// Modifier prompting starts at the first group found.
			trans.modGroupListIndex = 0;
			showModGroup();
		}
		db.productAttribute.product_id = productId;
		boolean hasAttributes = db.selectProductAttributeWhereProductId() == 0;
		if (hasAttributes) {
			showAttribute();
		}
		// This is an exact string match, so a zero price opens the item details for entry unless
		// CFG_GUI_PRI is "F".
		if (db.product.sell.equals("0.00") && !preferences.getString("CFG_GUI_PRI", "").equals("F")) {
			showItemDetails();
		}
		if (apiAdapter != null) {
			// These attribute types open a prompt, so the display is not updated yet
			if (hasAttributes && (db.productAttribute.attribute == 2
					           || db.productAttribute.attribute == 4
					           || db.productAttribute.attribute == 8
					           || db.productAttribute.attribute == 16)) {
				return;
			}
			// The name and price are copied now so that the display thread shows this line even if
			// db.ticketline changes before the thread runs.
			final String line1 = db.ticketline.name;
			final String line2 = db.ticketline.price;
			// Customer display calls run off the UI thread.
			new Thread(new Runnable() { public void run() {
				apiAdapter.cfdSetBacklight(true);
				apiAdapter.cfdClear();
				apiAdapter.cfdSetLine(1, line1);
				apiAdapter.cfdSetLine(2, line2);
			}}).start();
		}
	}

	public void addProductTicketline(int productId) {
		db.product.id = productId;
		db.selectProductWhereId();
		// A product with category 0 is applied as a discount to the ticket instead of being added
		// as a ticketline.
		if (db.product.category_id == 0) {
			db.discount.product_id = db.product.id;
			db.selectDiscountWhereProductId();
			trans.calculateDiscount();
			showOrderDetails(true);
			return;
		}
		// New lines are top-level lines, with no parent ticketline, on the seat currently shown.
		db.ticketline.ticketline_id_parent = 0;
		db.ticketline.seat = trans.currentSeat;
		trans.newTicketline();
		showOrderDetails(true);
	}
}
