package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import co.belvino.os.model.BelvinoError;
import co.belvino.os.services.v1.IBelvinoInAppBillingService;
import co.belvino.os.services.v1.IBelvinoInAppBillingServiceListener;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	// Resource
    public Db db;

    // Session data
    public int popup_width;
    public int popup_height;

	// Operator data
    public String login;

	// Device serial number
    public String serial;

    // App version
	public String POSNGO_VERSION = "3.14";

    // App preferences
	public SharedPreferences preferences;
    public MainActivity pos;

    // Transaction state
    public Trans trans;

    // Belvino
    public IBelvinoInAppBillingService serviceInAppBillingBelvino = null;

	// Elo device API adapter
	public ApiAdapter apiAdapter = null;

	protected void showLoginList() {

		setContentView(R.layout.login_list);

		if (preferences.getBoolean("DEMO", false)) {

			TextView demo = (TextView) findViewById(R.id.demo);

			demo.setVisibility (View.VISIBLE);

		}

		showVersion();

		if (!Build.MODEL.contains("Belvino")) {
			
			ImageView logo = (ImageView) findViewById(R.id.logo);

			logo.setOnClickListener (new View.OnClickListener () {

				@Override
			    public void onClick(View v) {

					webView("https://vendor.example");

				}

			});	

			logo.setOnLongClickListener (new View.OnLongClickListener () {

				@Override
			    public boolean onLongClick(View v) {

					promptServer();

					return true;

				}

			});	

		}

		Button home = (Button) findViewById(R.id.home);

		home.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				pos.finish();

			}

		});	

		if (!Build.MODEL.contains("Belvino")) {

			home.setVisibility (View.GONE);

		}

		Button admin = (Button) findViewById(R.id.admin);

		admin.setOnClickListener (new OnClickListenerAdmin ());

		if (login == null) {

			admin.setText (pos.getString(R.string.registration)); 

		} else {

			admin.setText (pos.getString(R.string.admin)); 

		}

		Button help = (Button) findViewById(R.id.help);

		help.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				webView("https://vendor.example/manual/index.py?device:" + Build.MODEL);

			}

		});	

		ListView list_operators = (ListView) findViewById(R.id.list_operators);

		List<Trans.OperatorInvoiceCount> operators_invoice_counts = new ArrayList<Trans.OperatorInvoiceCount> ();

		if ( db.selectOperator() == 0 ) {

			trans.operatorInvoiceCount.id = db.operator.id;

			trans.operatorInvoiceCount.login = db.operator.login;

			trans.operatorInvoiceCount.password = db.operator.password;

			trans.operatorInvoiceCount.name = db.operator.name;

			trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id);

			operators_invoice_counts.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());

			while ( db.selectOperatorNext() == 0 ) {
			
				trans.operatorInvoiceCount.id = db.operator.id;

				trans.operatorInvoiceCount.login = db.operator.login;

				trans.operatorInvoiceCount.password = db.operator.password;

				trans.operatorInvoiceCount.name = db.operator.name;

				trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id); 

				operators_invoice_counts.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());

			}

		}

		list_operators.setAdapter(new ArrayAdapterOperator(pos, operators_invoice_counts));

		list_operators.setOnItemClickListener (new OnItemClickListenerOperator());

	}

	private class OnItemClickListenerOperator implements AdapterView.OnItemClickListener {

		@Override
	    public void onItemClick(AdapterView<?> list_operators, View v, int arg, long id) {

			Trans.OperatorInvoiceCount operator_invoice_count = (Trans.OperatorInvoiceCount) list_operators.getItemAtPosition(arg);

			db.operator.id = operator_invoice_count.id;

			db.selectOperatorWhereId();

			pos.syslog(db.operator.name);

			if (!db.operator.password.equals("")) {

				showPassword();

			} else {

				pos.syslog("Logged in");

				operator_logged_in = true;

				showInvoices();

			}

		}

	}

	private void showPassword() {

		pos.syslog("Password prompt enabled");

		setContentView(R.layout.password);

		if (preferences.getBoolean("DEMO", false)) {

			TextView demo = (TextView) findViewById(R.id.demo);

			demo.setVisibility (View.VISIBLE);

		}

		showVersion();

		EditText password = (EditText) findViewById(R.id.password);

		password.setOnEditorActionListener (new OnEditorActionListenerPassword());

		password.setTextIsSelectable(false);

		password.setFocusable(false);

		InputConnection ic = password.onCreateInputConnection(new EditorInfo());

		KeyboardView keys = (KeyboardView) findViewById(R.id.keyboard);

		keys.setInputConnection(ic);
	
	}

	private class OnEditorActionListenerPassword implements TextView.OnEditorActionListener {

		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	        if(actionId==EditorInfo.IME_ACTION_DONE) {

				if (db.operator.password.equals(v.getText().toString())) {

	    			pos.syslog("Logged in with password");

	            	operator_logged_in = true;

	            	showInvoices();

		        } else {

		        	showMain();
		        
	        	}
	            
	        }
	        
	        return false;
	    
	    }

	}

	public void showVersion() {

		TextView web = (TextView) findViewById(R.id.web);

		web.setText("Small merchants love us!\nPOS-n-go " + POSNGO_VERSION + " Device " + preferences.getString("TERMINAL", ""));

	}

	public void promptAdminFunctions() {

		Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_admin_functions);

		Button done = (Button) dialog.findViewById(R.id.done);

		done.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

			}

		});	

		Button download = (Button) dialog.findViewById(R.id.download);

		download.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				confirmDownload();

			}

		});	

		Button host_clock_list = (Button) dialog.findViewById(R.id.admin_clock_list);

		host_clock_list.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				HostClock host_clock = new HostClock(pos, pos.serial, pos.login, "clocklist");

				host_clock.operator_id = db.operator.id;
					
				host_clock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}

		});	

		Button admin_printer = (Button) dialog.findViewById(R.id.admin_printer);

		admin_printer.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				promptPrinter();

			}

		});	

		Button admin_screen_mode = (Button) dialog.findViewById(R.id.admin_screen_mode);

		admin_screen_mode.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				promptScreenMode();

			}

		});	

		if (preferences.getString("CFG_GUI_TBL", "").equals("")) {

			admin_screen_mode.setVisibility(View.GONE);

		}

		Button admin_scanner = (Button) dialog.findViewById(R.id.admin_scanner);

		admin_scanner.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				new Thread (new Runnable () {

					@Override
				    public void run () {

						if (apiAdapter.isBarCodeReaderEnabled()) {

							syslog("Elo scanner disabled");

							apiAdapter.setBarCodeReaderEnabled(false);

						} else {

							syslog("Elo scanner enabled");

							apiAdapter.setBarCodeReaderEnabled(true);

						}

					}

				}).start();
			}

		});	

		if (apiAdapter == null || ((Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")))) {

			admin_scanner.setVisibility(View.GONE);

		}

		Button admin_network = (Button) dialog.findViewById(R.id.admin_network);

		admin_network.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				networkStatus(false);

			}

		});	

		Button admin_update = (Button) dialog.findViewById(R.id.admin_update);

		admin_update.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				if (db.selectTicketCount() != 0) {

					confirmation(pos.getString(R.string.update_tickets_pending));	

				} else {

					confirmUpdate();

				}

			}

		});	

		if (Build.MODEL.contains("Belvino")) {

			admin_update.setVisibility(View.GONE);

		}

		Button admin_demo = (Button) dialog.findViewById(R.id.admin_demo);

		admin_demo.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				if (preferences.getBoolean("DEMO", false)) {

					confirmDemoOff();

				} else {
				
					if (db.selectTicketCount() != 0) {

						confirmation(pos.getString(R.string.demo_tickets_pending));	

					} else {

						confirmDemoOn();

					}

				}

			}

		});	

		Button help = (Button) dialog.findViewById(R.id.help);

		help.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				webView("https://vendor.example/manual/index.py?device:" + Build.MODEL);

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

		dialog.show();
	
	}

	public void promptRegistration() {

        final Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_registration);

		final EditText registration = (EditText) dialog.findViewById(R.id.editRegistration);

        registration.setTextIsSelectable (false);

        registration.setFocusable (false);

        InputConnection ic = registration.onCreateInputConnection(new EditorInfo());

        KeyboardView keys = (KeyboardView) dialog.findViewById(R.id.keyboard);

        keys.setInputConnection(ic);

        keys.setExtended(true);

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				HostSync host_sync = new HostSync(pos, serial, null, registration.getText().toString(), true);

				host_sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public void confirmSync() {

        Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_confirm);

		TextView text_confirm = (TextView) dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_sync));

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

				if (Build.MODEL.contains("Belvino")) {

					final Handler handler = new Handler();

					// Wait until the Belvino billing service is bound, then check the subscription
					handler.postDelayed(new Runnable() {

						@Override
					    public void run() {

							if (serviceInAppBillingBelvino != null) {

								try {

									serviceInAppBillingBelvino.getSubscriptions("com.garveza.pos_n_go", UUID.randomUUID().toString(), new IBelvinoInAppBillingServiceListener.Stub() {

										@Override
									    public void onResponse(String response, BelvinoError belvinoError, String postData) throws RemoteException {

											pos.syslog("Belvino subscription: " + response);

											String status = "";

											try {

												JSONObject subscription = new JSONObject(response);

												String total = subscription.getString("total");

												pos.syslog("Belvino subscription count total: " + total);

												if (total != null && Integer.parseInt(total) > 0) {

													JSONArray list = subscription.getJSONArray("list");

													status = list.getJSONObject(0).getString("status");

													pos.syslog("Belvino subscription status: " + status);

												}

											} catch (JSONException je) {

											}

											final String finalStatus = status;

											runOnUiThread(new Runnable() {

												@Override
											    public void run() {

													if (finalStatus.equals("ACTIVE")) {

							    		    			HostSync host_sync = new HostSync(pos, serial, login, null, false);

														host_sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

													} else {

														try {

															Bundle params = new Bundle();

															PendingIntent pi = (PendingIntent) serviceInAppBillingBelvino.getBillingIntent(getPackageName(), params).getParcelable("BUY_INTENT");

															startIntentSenderForResult(pi.getIntentSender(), 2, null, Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());

														} catch (Exception e) {

															e.printStackTrace();						

														}

													}

												}

											});

										}

									});

								} catch (RemoteException e) {

									e.printStackTrace();

									pos.syslog("Belvino subscription error");

								}

							} else {

								handler.postDelayed(this, 100L);

							}

						}

					}, 100L);

				} else {

			    	if (  (preferences.getString("CFG_PAY_MOD", "").equals("")) || (preferences.getString("CFG_PAY_MOD", "").equals("BRD")) || (preferences.getString("CFG_PAY_MOD", "").equals("CLV")) || Build.MODEL.contains("Belvino") ) {

		    			HostSync host_sync = new HostSync(pos, serial, login, null, false);

						host_sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

		        	} else {

			    		confirmSettle();

		        	}

				}

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public void confirmDownload() {

        Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_confirm);

		TextView text_confirm = (TextView) dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_download));

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

				HostSync host_sync = new HostSync(pos, serial, login, null, true);

				host_sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public void confirmUpdate() {

        Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_confirm);

		TextView text_confirm = (TextView) dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_update));

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

				HostUpdateApp host_update_app = new HostUpdateApp(pos);

				host_update_app.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public void confirmDemoOn() {

        Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_confirm);

		TextView text_confirm = (TextView) dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_demo_on));

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

				SharedPreferences.Editor edit_preferences = pos.preferences.edit();
			
				edit_preferences.putBoolean("DEMO", true);

				edit_preferences.commit();

				showMain();

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public void confirmDemoOff() {

        Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_confirm);

		TextView text_confirm = (TextView) dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_demo_off));

		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = (Button) dialog.findViewById(R.id.ok);

		ok.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

				pos.db.truncatePayment();

				pos.db.truncateTaxline();

				pos.db.truncateTicketlineAttribute();

				pos.db.truncateTicketline();

				pos.db.truncateTicket();

				pos.syslog("Demo batch cleared");

				SharedPreferences.Editor edit_preferences = pos.preferences.edit();
			
				edit_preferences.putBoolean("DEMO", false);

				edit_preferences.commit();

				showMain();

			}

		});	

		dialog.getWindow().setLayout (popup_width, popup_height);

        dialog.show();

	}

	public class OnClickListenerAdmin implements View.OnClickListener {

		@Override
	    public void onClick(View v) {

			if (login == null) {

				promptRegistration();

			} else {

				promptAdminFunctions();

			}

		}

	}

}
