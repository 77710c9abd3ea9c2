package com.garveza.pos_n_go;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import co.belvino.api.model.Business;
import co.belvino.os.model.AccessoryProvider;
import co.belvino.os.services.v1.IBelvinoAccessoryManager;
import co.belvino.os.services.v1.IBelvinoBusinessService;
import co.belvino.os.services.v1.IBelvinoInAppBillingService;
import co.belvino.os.services.v1.IBelvinoOrderService;
import co.belvino.os.services.v1.IBelvinoReceiptPrintingService;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;
import co.belvino.os.services.v1.IBelvinoSessionService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import com.garveza.pos_n_go.apiadapter.ApiAdapterFactory;
import com.elo.device.DeviceManager;
import com.elo.device.enums.EloPlatform;
import com.elo.device.peripherals.BarCodeReader;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MainActivity extends Activity {

    public MainActivity pos;
    public int layout_id;
    public String login;
    public int screen_width;
    public int screen_height;
    public boolean first_launch;
    public String POSNGO_VERSION="3.14";
    public Db db;
    public Trans trans;
    public Barcode barcode;
    public Customer customer;
    public GroupPay groupPay;
    public Schedule schedule;
    public Waitlist waitlist;
    public Restaurant restaurant;
    public int popup_width;
    public int popup_height;
    public SharedPreferences preferences;
    public BatteryReceiver batteryReceiver = null;
    public BroadcastReceiver usbReceiver = null;
    public Dialog scanDialog;
    public Handler idleHandler = null;
    public Handler shopHandler = null;
    static ScanHandler scanHandler;
    public int timeout=0;
    public ArrayList<PosngoDialog> dialogs = new ArrayList<PosngoDialog>();
    static final int SCREEN_INVOICES = 1;
    static final int SCREEN_FAST_ORDER = 2;
    static final int SCREEN_PAYMENTS = 3;
    static final int SCREEN_SEAT_SPLIT = 4;

    public boolean visible;

    public DecoratedBarcodeView barcodeScannerView;
    public List<AccessoryProvider> drawers;
    public Inventory inventory;
    public boolean operator_logged_in;
    public SalesOrder salesOrder;
    public Dialog scaleDialog;
    public String serial;
    public ShopOrder shopOrder;
    public PayBelvino taskPayBelvino = null;
    public PayHelcim taskPayHelcim = null;
    public PayPivotal taskPayPivotal = null;
    public PaySpin taskPaySpin = null;
    public PaySoundPayments taskPaySoundPayments = null;
    public PayPAX taskPayPAX = null;
    public PayIngenico taskPayIngenico = null;
    public PayClover taskPayClover = null;
    public PayBroadPOS taskPayBroadPOS = null;
    public ScanUSB taskScanUSB = null;
    public Scale taskScale = null;
    public UsbDevice deviceScanUSB = null;
    public int deviceScanUSBReport = 0;
    public int deviceScanUSBOffset = 0;
    public ScanBT taskScanBT = null;
    public BluetoothDevice deviceScanBT = null;
    public BluetoothSocket socketScanBT = null;
    public Handler barcodeHandler = null;
    public boolean keyCodeScan = false;
    /**
     * Collects key-event characters while keyCodeScan is true.
     */
    public String keyCodeBuffer = "";
    public MqttAndroidClient mqtt = null;
    public ServiceConnection servicePrintBelvinoConnection = null;
    public ServiceConnection serviceAccessoryBelvinoConnection = null;
    public ServiceConnection serviceScreenBelvinoConnection = null;
    public ServiceConnection serviceOrderBelvinoConnection = null;
    public ServiceConnection serviceSessionBelvinoConnection = null;
    public ServiceConnection serviceBusinessBelvinoConnection = null;
    public ServiceConnection serviceInAppBillingBelvinoConnection = null;
    public IBelvinoReceiptPrintingService servicePrintBelvino = null;
    public IBelvinoAccessoryManager serviceAccessoryBelvino = null;
    public IBelvinoSecondScreenService serviceScreenBelvino = null;
    public IBelvinoOrderService serviceOrderBelvino = null;
    public IBelvinoSessionService serviceSessionBelvino = null;
    public IBelvinoBusinessService serviceBusinessBelvino = null;
    public IBelvinoInAppBillingService serviceInAppBillingBelvino = null;
    public boolean belvinoScreenShowing = false;
    public ApiAdapter apiAdapter = null;
    private long debounceTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before syslog because the later calls go through pos.
        pos = this;

        pos.syslog("onCreate");

        serial = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        pos.syslog("Android ID: " + serial);

        db = new Db(pos);
        // A non-zero result only raises an alert. Startup goes on and the helpers below are still
        // built with this db.
        if (db.open() != 0) {
            alert(pos.getString(R.string.database_error));
        }

        trans = new Trans(pos, db);
        barcode = new Barcode(pos);
        customer = new Customer(pos);
        schedule = new Schedule(pos);
        waitlist = new Waitlist(pos);
        restaurant = new Restaurant(pos);
        groupPay = new GroupPay(pos);
        inventory = new Inventory(pos);
        shopOrder = new ShopOrder(pos);
        salesOrder = new SalesOrder(pos);

        operator_logged_in = false;
        first_launch = true;

        // On recreation the existing static handler is reused and re-targeted instead of being
        // replaced.
        if (scanHandler == null) {
            scanHandler = new ScanHandler(this);
        } else {
            scanHandler.setTarget(this);
        }

        // Elo PayPoint devices get a platform-specific API adapter
        if (Build.MODEL.equals("PayPoint ESY13P1") || Build.MODEL.equals("Elo-PP-13") || Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
            EloPlatform eloPlatform = DeviceManager.getPlatformInfo().eloPlatform;
            pos.syslog("Elo platform: " + eloPlatform.toString());

            apiAdapter = ApiAdapterFactory.getInstance(this).getApiAdapter(eloPlatform);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Both extras default to -1 when missing, which passes neither check.
            int plugged = intent.getIntExtra("plugged", -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // plugged == 0 means running on battery. Every broadcast at 25% or below shows a
            // message.
            if (plugged == 0 && level <= 25) {
                message(pos.getString(R.string.low_battery) + level + "%");
            }
            // Only at exactly 20% is a confirmation also raised. A level that skips 20 gets no
            // confirmation.
            if (plugged == 0 && level == 20) {
                confirmation(pos.getString(R.string.low_battery) + " " + level + "%");
            }
        }
    }



    /**
     * Static so one handler outlives activity recreation. It keeps only a weak reference to the
     * activity, so a queued scan message does not keep a destroyed activity alive. onCreate
     * re-points it at the newest instance.
     */
    static class ScanHandler extends Handler {
        private WeakReference<MainActivity> pos;

        ScanHandler(final MainActivity activityRef) {
            pos = new WeakReference<MainActivity>(activityRef);
        }

        /**
         * Clears the old reference first, so messages handled after this go only to the new
         * activity.
         */
        public void setTarget(MainActivity activityRef) {
            this.pos.clear();
            this.pos = new WeakReference<MainActivity>(activityRef);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MainActivity activityRef = pos.get();

            // The scanned text travels in the message bundle under the key "code" and is passed to
            // scanCode as is.
            Bundle bundle = msg.getData();
            String barcode = bundle.getString("code"); // is there a barcode code to decode?
            activityRef.scanCode(barcode);
        }
    }


    public Business belvinoBusiness=null;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Cancels any pending barcodeHandler work before handling the result, so it cannot act
            // after a code was already read.
            if (barcodeHandler != null) {
                barcodeHandler.removeCallbacksAndMessages(null);
                barcodeHandler = null;
            }
            // Pausing stops further decodes, so one scan produces one scanCard call.
            barcodeScannerView.pause();
            // The payments screen is shown first, then the decoded text goes to scanCard.
            showPayments();
            scanCard(result.getResult().toString());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Runs when the idle timer fires. It closes open dialogs, logs the operator out and returns to
     * the main screen.
     */
    private Runnable idleCallback = new Runnable() {
        public void run() {
            dismissDialogs();
            operator_logged_in = false;
            showMain();
        }
    };

    private BarCodeReader.BarcodeReadCallback barcodeReadCallback =
            new com.elo.device.peripherals.BarCodeReader.BarcodeReadCallback() {
                @Override
                public void onBarcodeRead(byte[] bytes) {
                    try {
                        final String barcode = new String(bytes, "US-ASCII").replace("\r","").replace("\n","");
                        // scanCode is posted to the UI thread because it is called from the
                        // reader's callback.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pos.scanCode(barcode);
                            }
                        });
                    } catch (UnsupportedEncodingException e) { }
                }
            };

}
