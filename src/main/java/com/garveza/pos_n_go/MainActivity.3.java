package com.garveza.pos_n_go;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import co.belvino.api.model.Business;
import co.belvino.api.model.Store;
import co.belvino.os.model.BelvinoError;
import co.belvino.os.services.v1.IBelvinoBusinessReadListener;
import co.belvino.os.services.v1.IBelvinoBusinessService;
import co.belvino.os.services.v1.IBelvinoSessionService;
import co.belvino.os.services.v1.IBelvinoSessionServiceListener;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity {

    public MainActivity pos;
    public Db db;
    public Trans trans;
    public SharedPreferences preferences;

    public boolean operator_logged_in;
    public String login;
    public String serial;

    public ScanUSB  taskScanUSB  =null;
    public UsbDevice deviceScanUSB=null;
    /**
     * Report and offset are set per scanner model in initScan and are meaningful only while
     * deviceScanUSB is non-null.
     */
    public int     deviceScanUSBReport=0;
    public int    deviceScanUSBOffset =0;

    public ScanBT       taskScanBT       =null;
    public BluetoothDevice    deviceScanBT       =null;
    public BluetoothSocket   socketScanBT       =null;
    public boolean             keyCodeScan  =false;

    public IBelvinoSessionService serviceSessionBelvino=null;
    public IBelvinoBusinessService serviceBusinessBelvino=null;
    public Business belvinoBusiness=null;

    public ApiAdapter apiAdapter=null;



//   Scan detection methods
//-------------------------------------

    protected int initScan () {
        // Both devices are cleared first so that a scanner which is no longer present is not used
        // by startScan.
        deviceScanUSB=null;

        deviceScanBT =null;

        if (Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
            apiAdapter.setBarCodeReaderCallback(barcodeReadCallback);
        }

        try {
            UsbManager usbManager=(UsbManager)getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> usbList=usbManager.getDeviceList();
            Iterator<UsbDevice> usbIterator=usbList.values().iterator();

            while (usbIterator.hasNext()) {
                UsbDevice usbDevice=usbIterator.next();
                pos.syslog("USB device: "+usbDevice.getVendorId()+" "+usbDevice.getProductId());

                // Report and offset are set together with the device. A new scanner model must set
                // all three before the break.
                if (usbDevice.getVendorId()==0x05E0 && usbDevice.getProductId()==0x1200) {  // Motorola
                    pos.syslog("Barcode scanner USB device: Motorola");
                    deviceScanUSB=usbDevice;
                    deviceScanUSBReport=0x10;
                    deviceScanUSBOffset=2;
                    break;
                }
                else if (usbDevice.getVendorId()==0x0C2E && usbDevice.getProductId()==0x0BE1) {  // Honeywell
                    pos.syslog("Barcode scanner USB device: Honeywell");
                    deviceScanUSB=usbDevice;
                    deviceScanUSBReport=0x08;
                    deviceScanUSBOffset=2;
                    break;
                }
            }

            if (deviceScanUSB != null) {
                System.out.println("USB permission request...");

                // Permission is requested asynchronously, and the result arrives as a broadcast
                // with this action. USB errors are only logged so that Bluetooth setup still runs.
                PendingIntent permissionIntent=PendingIntent.getBroadcast(this, 0, new Intent("com.garveza.pos_n_go.USB_PERMISSION"), 0);

                usbManager.requestPermission(deviceScanUSB, permissionIntent);
            }
        }
        catch (Exception e) {
            pos.syslog("USB exception: "+e);
        }

        // An empty CFG_HDW_SCN disables Bluetooth scanning. Otherwise it holds the text to look
        // for in a bonded device's name.
        String btScanDev=preferences.getString("CFG_HDW_SCN", "");

        if (btScanDev.equals("")) {
            pos.syslog("Barcode scanner BT disabled");
            return 0;
        }
        else {
            pos.syslog("Barcode scanner BT enabled: " + btScanDev);
        }

        BluetoothAdapter btAdapter=BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            pos.syslog("Barcode scanner BT error: No Bluetooth adapter");
            return 1;
        }

        Set<BluetoothDevice> pairedDevices=btAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName=device.getName();
                pos.syslog("Barcode scanner BT device: "+deviceName);

                // Substring match on the configured name. There is no break, so if several bonded
                // devices match, the last one iterated wins.
                if (deviceName.contains(btScanDev))
                    deviceScanBT=device;
            }
        }
        else {
            pos.syslog("Barcode scanner BT error: No bonded devices");
            return 1;
        }

        if (deviceScanBT == null) {
            pos.syslog("Barcode scanner BT error: Device match not found");
            return 2;
        }

        // Discovery is cancelled before connecting because an ongoing discovery slows an RFCOMM
        // connect.
        btAdapter.cancelDiscovery();

        // With CFG_HDW_BTS "T" the socket is opened once here and handed to ScanBT in startScan.
        // Otherwise ScanBT receives only the device. A socket that fails to create or connect is
        // left null and initScan still returns 0.
        if (preferences.getString("CFG_HDW_BTS", "").equals("T")) {
            // Standard Bluetooth Serial Port Profile UUID for RFCOMM.
            UUID id=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            try {
                socketScanBT=deviceScanBT.createInsecureRfcommSocketToServiceRecord(id);
            }
            catch (IOException e) {
                pos.syslog("Barcode scanner error: Failed to create socket");
            }

            if (socketScanBT != null) {
                try {
                    socketScanBT.connect();
                }
                catch (IOException e) {
                    pos.syslog("Barcode scanner error: Failed to connect socket");

                    socketScanBT=null;
                }
            }

            if (socketScanBT != null) {
                runOnUiThread(new Runnable() {
                  public void run() {
                      pos.message(pos.getString(R.string.scan_connected));
                  }
                });
            }
        }

        return 0;
    }

    protected int startScan() {
        pos.syslog("Scan start");

        // Remains true from startScan until stopScan.
        keyCodeScan=true;


        // Enables the built-in reader only on the two listed models. In invoice scan mode it is
        // enabled only when CFG_HDW_BCP is "T". stopScan tests the same condition, so change both
        // together or the reader is left on or never turned on.
        if ((Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) && (trans.scanMode != Trans.ScanMode.SCAN_MODE_INVOICE || preferences.getString("CFG_HDW_BCP", "").equals("T"))) {
            apiAdapter.setBarCodeReaderEnabled(true);
        }


        // Each call starts new tasks. stopScan cancels only the most recently started ones.
        if (deviceScanUSB != null) {
            taskScanUSB=new ScanUSB(pos, deviceScanUSB);
            taskScanUSB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }



        if (deviceScanBT != null) {
            if (preferences.getString("CFG_HDW_BTS", "").equals("T")) {
                taskScanBT=new ScanBT(pos, socketScanBT);
                new Thread(taskScanBT).start();
            }
            else {
                taskScanBT=new ScanBT(pos, deviceScanBT);
                new Thread(taskScanBT).start();
            }
        }



        return 0;
    }

    protected int stopScan() {
        pos.syslog("Scan stop");

        keyCodeScan=false;


        // Must stay identical to the condition in startScan so that this disables exactly the
        // reader that startScan enabled.
        if ((Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) && (trans.scanMode != Trans.ScanMode.SCAN_MODE_INVOICE || preferences.getString("CFG_HDW_BCP", "").equals("T"))) {
            apiAdapter.setBarCodeReaderEnabled(false);
        }



        if (taskScanUSB != null) {
            taskScanUSB.cancel();
        }



        if (taskScanBT != null) {
            taskScanBT.cancel();
        }

        return 0;
    }


//  Individual fragments
//-------------------------------------

    protected void showMainOrInvoices() {
        if (operator_logged_in) {
            showInvoices();
        }
        else {
            showMain();
        }
    }

    protected void showMain() {
        // Scanning is stopped and dialogs closed before the screen is replaced, so no scan task
        // keeps running behind the login screen.
        stopScan();

        dismissDialogs();

        // A null login means the device is not registered. The login screen, the admin button and
        // the Belvino path all branch on it.
        login=preferences.getString("LOGIN", null);

        // Belvino devices take their own login path. The empty database and batch reminders below
        // are shown only on other devices.
        if (android.os.Build.MODEL.contains("Belvino")) {
            belvinoBoardLogin();
        }
        else {
            if (preferences.getString("CFG_GUI_LOG", "").equals("F")) {
                showLogin();
            }
            else {
                showLoginList();
            }

            // Warns when no operators are stored, since nobody could log in.
            if (db.selectOperatorCount() == 0) {
                confirmation(pos.getString(R.string.empty_database));
            }


            long dtCur=(new Date()).getTime();
            long dtSyn=preferences.getLong("BATCH", 0);

            // dtSyn 0 means no batch time was ever stored, so no reminder is shown. Five days is
            // 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int before it is added to
            // the long.
            if (dtSyn != 0 && dtSyn+1000 * 60 * 60 * 24 * 5 < dtCur) {
                confirmation(pos.getString(R.string.daily_batch_sync));
            }
        }
    }

    public void belvinoBoardLogin () {
        pos.syslog("Belvino login");


        if (login==null) {                                      // Not registered yet: show boarding form
            setContentView(R.layout.register);


            Button button;

            button=(Button)findViewById(R.id.home);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    pos.finish();
                }
            });

            button=(Button)findViewById(R.id.register);
            button.setOnClickListener(new OnClickListenerAdmin());

            final EditText business_email=(EditText)findViewById(R.id.business_email);
            final EditText business_name=(EditText)findViewById(R.id.business_name);

            Spinner spinTimeZone=(Spinner)pos.findViewById(R.id.time_zone);
            ArrayAdapter<CharSequence> adaTimeZone=ArrayAdapter.createFromResource(pos, R.array.time_zone, R.layout.spinner);
            adaTimeZone.setDropDownViewResource(R.layout.spinner);
            spinTimeZone.setAdapter(adaTimeZone);
            // Time zone and country come from the Belvino business record on this path, so their
            // spinners are hidden.
            spinTimeZone.setVisibility(View.GONE);

            Spinner spinCountry=(Spinner)pos.findViewById(R.id.country);
            ArrayAdapter<CharSequence> adaCountry=ArrayAdapter.createFromResource(pos, R.array.country, R.layout.spinner);
            adaCountry.setDropDownViewResource(R.layout.spinner);
            spinCountry.setAdapter(adaCountry);
            spinCountry.setVisibility(View.GONE);

            final Spinner spinBusinessType=(Spinner)pos.findViewById(R.id.business_type);
            ArrayAdapter<CharSequence> adaBusinessType=ArrayAdapter.createFromResource(pos, R.array.business_type, R.layout.spinner);
            adaBusinessType.setDropDownViewResource(R.layout.spinner);
            spinBusinessType.setAdapter(adaBusinessType);

            final EditText tax_rate=(EditText)findViewById(R.id.tax_rate);

            button=(Button)findViewById(R.id.board);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (pos.belvinoBusiness==null) {
                        pos.confirmation(pos.getString(R.string.board_error_merchant));
                        return;
                    }

                    if (business_email.getText().toString().equals("")) {
                        pos.confirmation(pos.getString(R.string.board_error_email));
                        return;
                    }

                    if (business_name.getText().toString().equals("")) {
                        pos.confirmation(pos.getString(R.string.board_error_name));
                        return;
                    }

                    if (tax_rate.getText().toString().equals("")) {
                        pos.confirmation(pos.getString(R.string.board_error_tax_rate));
                        return;
                    }

                    float f_tax_rate=Float.parseFloat(tax_rate.getText().toString());

                    // Accepts 0 to 50 inclusive. The parsed value is used only for this check; the
                    // host receives the raw text.
                    if (f_tax_rate<0 || f_tax_rate>50) {
                        pos.confirmation(pos.getString(R.string.board_error_tax_rate));
                        return;
                    }



                    // Uses the time zone of the first store only. It stays empty if the business
                    // has no stores.
                    List<Store> belvinoStores=pos.belvinoBusiness.getStores();
                    String s_time_zone="";

                    if (belvinoStores.size()>0) {
                        s_time_zone=belvinoStores.get(0).getTimezone();
                    }

                    // Only the first two characters of the country code are sent.
                    String s_country=pos.belvinoBusiness.getAddress().getCountryCode().substring(0, 2);
                    String s_business_type="";

                    // Spinner position maps to a business type code. Any position other than 0 to
                    // 3 leaves the code empty.
                    switch (spinBusinessType.getSelectedItemPosition()) {
                        case 0:  s_business_type="PR";  break;
                        case 1:  s_business_type="PQ";  break;
                        case 2:  s_business_type="PF";  break;
                        case 3:  s_business_type="PS";  break;
                    }



                    HostBoard host=new HostBoard(pos);

                    host.email=business_email.getText().toString();
                    host.name=business_name.getText().toString();
                    host.time_zone=s_time_zone;
                    host.serial=serial;

                    host.address=pos.belvinoBusiness.getAddress().getLine1();
                    host.city=pos.belvinoBusiness.getAddress().getCity();
                    host.province=pos.belvinoBusiness.getAddress().getTerritory();
                    host.country=s_country;

                    host.business_type=s_business_type;
                    host.tax_rate=tax_rate.getText().toString();

                    host.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });



            final Handler business_handler=new Handler();
            // Polls every 100 ms until the Belvino business service is bound, with no retry limit.
            // The board button refuses to proceed while belvinoBusiness is still null.
            business_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null==pos.serviceBusinessBelvino) {
                        business_handler.postDelayed(this, 100);
                    }
                    else {
                        try {
                            pos.serviceBusinessBelvino.getBusiness(new IBelvinoBusinessReadListener.Stub () {
                                @Override
                                public void onResponse(Business business, BelvinoError belvinoError) throws RemoteException {
                                    pos.syslog("Belvino business email address: "+business.getEmailAddress());

                                    pos.belvinoBusiness=business;

                                    // The listener runs on a binder thread, so the views are
                                    // updated on the UI thread.
                                    pos.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            business_email.setText(pos.belvinoBusiness.getEmailAddress());
                                            business_name.setText(pos.belvinoBusiness.getLegalName());
                                        }
                                    });
                                }
                            });
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                            pos.syslog("Belvino business error");
                        }
                    }
                }
            }, 100);
        }
        else {
            if (preferences.getString("CFG_GUI_LOG", "").equals("F")) {
                final Handler session_handler=new Handler();

                // CFG_GUI_LOG "F" logs in automatically as the current Belvino user instead of
                // showing the login list. The same 100 ms unbounded polling is used until the
                // session service is bound.
                session_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null == pos.serviceSessionBelvino) {
                            session_handler.postDelayed(this, 100);
                        }
                        else {
                            try {
                                pos.serviceSessionBelvino.getCurrentUser(new IBelvinoSessionServiceListener.Stub () {
                                    @Override
                                    public void onResponse(Account account, BelvinoError belvinoError) throws RemoteException {
                                        pos.syslog("Belvino account name: " + account.name);

                                        pos.db.operator.name=account.name;

                                        // selectOperatorWhereName returns 0 when the operator is
                                        // found. It is looked up by the Belvino account name placed
                                        // in db.operator.name.
                                        if (pos.db.selectOperatorWhereName() == 0) {    // Named operator found
                                            pos.syslog("Belvino named operator login");

                                            pos.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pos.showInvoices();
                                                }
                                            });
                                        }
                                        else {
                                            // Falls back to the operator with login "1".
                                            pos.db.operator.login="1";

                                            if (pos.db.selectOperatorWhereLogin() == 0) // Default operator found
                                                pos.syslog("Belvino default operator login");
                                            else
                                                pos.syslog("Belvino No named or default operator");

                                            // Invoices are shown even when neither a named nor a
                                            // default operator was found.
                                            pos.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pos.showInvoices();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            catch (RemoteException e) {
                                e.printStackTrace();
                                pos.syslog("Belvino session error");
                            }
                        }
                    }
                }, 100);
            }
            else {
                showLoginList();
            }
        }
    }

    /**
     * Boarding form for devices without the Belvino business record. Time zone and country come from
     * the spinners, and address, city and province are sent empty.
     */
    public void board() {
        setContentView(R.layout.register);


        Button button;

        button=(Button)findViewById(R.id.home);
        // No exit button on this form, unlike the Belvino boarding form.
        button.setVisibility(View.GONE);

        button=(Button)findViewById(R.id.register);
        button.setOnClickListener(new OnClickListenerAdmin());

        final EditText business_email=(EditText)findViewById(R.id.business_email);
        final EditText business_name=(EditText)findViewById(R.id.business_name);

        final Spinner spinTimeZone=(Spinner)pos.findViewById(R.id.time_zone);
        ArrayAdapter<CharSequence> adaTimeZone=ArrayAdapter.createFromResource(pos, R.array.time_zone, R.layout.spinner);
        adaTimeZone.setDropDownViewResource(R.layout.spinner);
        spinTimeZone.setAdapter(adaTimeZone);

        final Spinner spinCountry=(Spinner)pos.findViewById(R.id.country);
        ArrayAdapter<CharSequence> adaCountry=ArrayAdapter.createFromResource(pos, R.array.country, R.layout.spinner);
        adaCountry.setDropDownViewResource(R.layout.spinner);
        spinCountry.setAdapter(adaCountry);

        final Spinner spinBusinessType=(Spinner)pos.findViewById(R.id.business_type);
        ArrayAdapter<CharSequence> adaBusinessType=ArrayAdapter.createFromResource(pos, R.array.business_type, R.layout.spinner);
        adaBusinessType.setDropDownViewResource(R.layout.spinner);
        spinBusinessType.setAdapter(adaBusinessType);

        final EditText tax_rate=(EditText)findViewById(R.id.tax_rate);

        button=(Button)findViewById(R.id.board);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (business_email.getText().toString().equals("")) {
                    pos.confirmation(pos.getString(R.string.board_error_email));
                    return;
                }

                if (business_name.getText().toString().equals("")) {
                    pos.confirmation(pos.getString(R.string.board_error_name));
                    return;
                }

                if (tax_rate.getText().toString().equals("")) {
                    pos.confirmation(pos.getString(R.string.board_error_tax_rate));
                    return;
                }

                float f_tax_rate=Float.parseFloat(tax_rate.getText().toString());

                if (f_tax_rate<0 || f_tax_rate>50) {
                    pos.confirmation(pos.getString(R.string.board_error_tax_rate));
                    return;
                }



                String s_business_type="";

                switch (spinBusinessType.getSelectedItemPosition()) {
                    case 0:  s_business_type="PR";  break;
                    case 1:  s_business_type="PQ";  break;
                    case 2:  s_business_type="PF";  break;
                    case 3:  s_business_type="PS";  break;
                }



                HostBoard host=new HostBoard(pos);

                host.email=business_email.getText().toString();
                host.name=business_name.getText().toString();
                host.time_zone=spinTimeZone.getSelectedItem().toString();
                host.serial=serial;

                host.address="";
                host.city="";
                host.province="";
                host.country=spinCountry.getSelectedItem().toString();

                host.business_type=s_business_type;
                host.tax_rate=tax_rate.getText().toString();

                host.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * A non-zero reply shows the reason and nothing else changes. On 0, LOGIN is re-read from
     * preferences first so that the sync started next uses the value stored after boarding.
     */
    public void boardDone (int reply, String reason) {
        if (reply != 0) {
            confirmation(reason);
        }
        else {
            login=preferences.getString("LOGIN", null);

            HostSync refresh=new HostSync(pos, serial, login, null, true);
            refresh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void showLogin () {
        setContentView(R.layout.login);


        if (preferences.getBoolean("DEMO", false)) {
            TextView demo=(TextView)findViewById(R.id.demo);
            demo.setVisibility(View.VISIBLE);
        }


        showVersion();


        if (!android.os.Build.MODEL.contains("Belvino")) {
            ImageView logo=(ImageView)findViewById(R.id.logo);

            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pos.webView("https://shop.example");
                }
            });

            logo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick (View view) {
                    pos.promptServer();

                    return true;
                }
            });
        }

        Button button=(Button)findViewById(R.id.admin);
        button.setOnClickListener(new OnClickListenerAdmin());

        // Before registration the admin button acts as the registration entry point.
        if (login==null) {
            button.setText(pos.getString(R.string.registration));
        }
        else {
            button.setText(pos.getString(R.string.admin));
        }

        button=(Button)findViewById(R.id.help);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.webView("https://shop.example/manual?device:"+android.os.Build.MODEL);
            }
        });

        EditText edit;

        edit=(EditText)findViewById(R.id.login);
        edit.setOnEditorActionListener(new OnEditorActionListenerLogin());
        // The field takes no focus, so the system keyboard does not open. Input reaches it only
        // through the on-screen KeyboardView, which is wired to this field's InputConnection.
        edit.setTextIsSelectable(false);
        edit.setFocusable(false);

        InputConnection inputConnection=edit.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboardView=(KeyboardView)findViewById(R.id.keyboard);
        keyboardView.setInputConnection(inputConnection);

        // Before registration there is nothing to log into, so the field and keypad are hidden.
        if (login==null) {
            edit.setVisibility(View.GONE);
            keyboardView.setVisibility(View.GONE);
        }
        else {
            edit.setVisibility(View.VISIBLE);
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads login at click time, so the same listener serves both registration and admin once
     * LOGIN changes.
     */
    public class OnClickListenerAdmin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (login==null) {
                promptRegistration();
            }
            else {
                promptAdminFunctions();
            }
        }
    }
}
