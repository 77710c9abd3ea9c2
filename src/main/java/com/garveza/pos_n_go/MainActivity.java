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

import android.Manifest;
import android.accounts.Account;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import co.belvino.api.model.OrderAmounts;
import co.belvino.api.model.OrderItem;
import co.belvino.api.model.OrderItemStatus;
import co.belvino.api.model.OrderStatus;
import co.belvino.api.model.OrderStatuses;
import co.belvino.api.model.Store;
import co.belvino.api.model.UnitOfMeasure;
import co.belvino.os.model.AccessoryProviderFilter;
import co.belvino.os.model.AccessoryType;
import co.belvino.os.model.BelvinoError;
import co.belvino.os.model.Intents;
import co.belvino.os.services.v1.IBelvinoAccessoryManagerListener;
import co.belvino.os.services.v1.IBelvinoBusinessReadListener;
import co.belvino.os.services.v1.IBelvinoInAppBillingServiceListener;
import co.belvino.os.services.v1.IBelvinoOrderServiceListener;
import co.belvino.os.services.v1.IBelvinoSessionServiceListener;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main POS screen. It holds the shared Db, Trans and feature helpers and builds the popup dialogs,
 * PosngoDialog instances on pos, each sized to popup_width by popup_height. onStart rebuilds the
 * device setup, receivers, background tasks and service bindings, and onStop takes them down
 * again, so each start must be paired with a stop.
 *
 * The menu popups start background tasks for clock-in and clock-out, reports, card and receipt
 * actions; the activity also handles camera permission and QR scanning. The gift card, customer
 * account and loyalty flows each record their kind in a string on trans and start a host task,
 * and a matching *Done callback picks up the reply and branches on that same string.
 */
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
    /**
     * Report and offset are set per scanner model in initScan and are meaningful only while
     * deviceScanUSB is non-null.
     */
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

    /**
     * The level is used as a percent as delivered, without reading EXTRA_SCALE.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Both extras default to -1 when missing, which passes neither check.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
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
            // A message that outlives its activity is dropped.
            if (activityRef == null) return;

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

    /**
     * Only acts on the app's own USB permission action. A denial drops deviceScanUSB so the
     * scanner is not used without permission.
     */
    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garveza.pos_n_go.USB_PERMISSION".equals(action)) {
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    syslog("USB permission OK");
                } else {
                    // Cleared only on denial; a grant leaves deviceScanUSB as it was.
                    deviceScanUSB = null;
                    syslog("USB permission ERROR");
                }
            }
        }
    }

    /** Called when the activity starts. */
    @Override
    protected void onStart() {
        super.onStart();

        // log system info
        pos.syslog("onStart");
        // Logged on every start, so each run in the log is tagged with the app version and
        // hardware.
        pos.syslog("POS-n-go Version: " + POSNGO_VERSION);
        pos.syslog("Android MANUFACTURER: " + android.os.Build.MANUFACTURER);
        pos.syslog("Android BRAND: " + android.os.Build.BRAND);
        pos.syslog("Android DEVICE: " + android.os.Build.DEVICE);
        pos.syslog("Android PRODUCT: " + android.os.Build.PRODUCT);
        pos.syslog("Android MODEL: " + android.os.Build.MODEL);
        Point screen_size = new Point();
        pos.getWindowManager().getDefaultDisplay().getSize(screen_size);
        screen_width = screen_size.x;
        screen_height = screen_size.y;
        pos.syslog("Android Screen: " + screen_width + "x" + screen_height);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        pos.syslog("Android Screen DPI: " + metrics.xdpi + "x" + metrics.ydpi);
        pos.syslog("Android Screen Screen density: " + metrics.density);
        pos.syslog("Android Screen Screen density DPI: " + metrics.densityDpi);
        // get status bar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, and the height then stays
        // unchanged.
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // screen_height becomes the usable height below the status bar. For example, 1280 with a
        // 48 px bar gives 1232, and every popup size below is derived from it.
        screen_height -= statusBarHeight;

        // load configuration
        preferences = PreferenceManager.getDefaultSharedPreferences(pos.getBaseContext());
        login = preferences.getString("LOGIN", null);
        trans.init();
        barcode.init();

        // set orientation
        if (Build.MODEL.contains("Belvino")) {
            // A landscape Belvino asks for portrait and stops here. Receivers, tasks and bindings
            // are not set up in this pass, which is why onStop checks each of them for null. trans
            // and barcode have already been initialised.
            if (screen_width > screen_height) {
                pos.syslog("Requesting Belvino portrait mode");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            {
                popup_width = screen_width;
                // Popup takes 80% of the usable height. For example, 1232 gives 985 after integer
                // division.
                popup_height = screen_height * 8 / 10;
            }
        } else if (Build.MODEL.equals("A920")) {
            if (screen_width > screen_height) {
                pos.syslog("Requesting PAX portrait mode");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            popup_width = screen_width;
            // On A920 the popup uses the full usable height.
            popup_height = screen_height * 1;
            trans.buttonFontSize = 18;
        } else if (Build.MODEL.equals("PayPoint ESY13P1")) {
            // Orientation is forced regardless of CFG_GUI_POR, and the popup width is cut to 80%.
            // For example, 1280 gives 1024.
            pos.syslog("Requesting reverse landscape mode");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            popup_width = screen_width * 8 / 10;
            popup_height = screen_height;
        } else {
            // Any value other than "F", including unset, gives portrait. Landscape sizing is used
            // only for "F".
            if (!preferences.getString("CFG_GUI_POR", "").equals("F")) {
                // auto mobile
                pos.syslog("Requesting mobile portrait mode");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                popup_width = screen_width;
                popup_height = screen_height * 8 / 10;
            } else if (preferences.getString("CFG_GUI_POR", "").equals("T")) {
                // portrait
                pos.syslog("Requesting portrait mode");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                popup_width = screen_width;
                popup_height = screen_height * 8 / 10;
            } else {
                // landscape
                popup_width = screen_width * 8 / 10;
                // Only "F" reaches this branch. No orientation is requested, so the system decides
                // it.
                popup_height = screen_height;
            }
        }

        // keep screen on
        if (preferences.getString("CFG_ONL_SCR", "").equals("T")) {
            // Applied only when CFG_ONL_SCR is exactly "T". The flag is not cleared when the
            // setting changes.
            pos.syslog("Setting keep screen on flag");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // battery
        batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
        // right away. A low battery is reported at start, not just on the next change.
        registerReceiver(batteryReceiver, intentFilter);

        // idle screen
        timeout = Integer.parseInt(preferences.getString("CFG_GUI_IDL", "0"));
        // timeout comes from CFG_GUI_IDL, with 0 when unset. parseInt throws on a non-numeric
        // value, which aborts the rest of onStart.
        idleStart();

        // scanner init in seperate thread
        new Thread(
                new Runnable() {
                    public void run() {
                        // Scanner setup runs off the main thread so a slow device open does not
                        // block the UI.
                        initScan();
                    }
                }
        ).start();

        // scale init in seperate task
        if (!preferences.getString("CFG_HDW_SCL", "").equals("")) {
            // Only runs when a scale is configured. THREAD_POOL_EXECUTOR lets it run in parallel
            // instead of queuing behind other AsyncTasks on the serial default executor.
            taskScale = new Scale(pos, "init");
            taskScale.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // keyboard buffer
        keyCodeBuffer = "";

        // online order support
        if (preferences.getString("CFG_GUI_ONL", "").equals("T")) {
            // One poll right away, then every 60 seconds.
            shopOrder.orderPoll();
            if (shopHandler == null) {
                shopHandler = new Handler();
            } else {
                // Clears the loop from an earlier start so repeated starts do not stack several
                // polling loops.
                shopHandler.removeCallbacksAndMessages(null);
            }
            shopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reschedules itself first, so the loop keeps ticking while the activity is
                    // hidden. It only polls while visible is set, between onResume and onPause.
                    shopHandler.postDelayed(this, 60000);
                    if(visible) shopOrder.orderPoll();
                }
            }, 60000);
        }

        // MQTT notification support
        if (login != null) {
            // Notifications need a stored LOGIN. Without one, no MQTT client is created and mqtt
            // stays null unless set by an earlier start.
            String MQTT = "tcp://na1.broker.example:60001";
            pos.syslog("MQTT " + MQTT);
            // serial is the MQTT client id. With the persistent session below, the broker ties the
            // session to that id.
            mqtt = new MqttAndroidClient(getApplicationContext(), MQTT, serial);
            mqtt.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean b, String serverURI) {
                    pos.syslog("MQTT connection " + serverURI);
                }

                @Override
                public void connectionLost(Throwable throwable) {
                    pos.syslog("MQTT connection lost!");
                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                    pos.syslog("MQTT message " + s + " " + mqttMessage);
                    // a SYNC message on the login topic triggers a sync
                    if (mqttMessage.toString().equals("SYNC")) {
                        // start delta database sync
                        new HostSyncDelta(pos, serial, login).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                }
            });
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setAutomaticReconnect(true);
            // With automatic reconnect and a session that is not cleaned, the broker keeps this
            // client's subscription across reconnects.
            mqttConnectOptions.setCleanSession(false);
            try {
                mqtt.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        pos.syslog("MQTT connection success");
                        // subscribe to login topic
                        try {
                            // The topic is the login name, at QoS 0, so a SYNC sent while offline
                            // is not redelivered. The sync started on every start below covers
                            // that gap.
                            mqtt.subscribe(login, 0, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    pos.syslog("MQTT subscribe success");
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable
                                        exception) {
                                    pos.syslog("MQTT subscribe failure!");
                                }
                            });
                        } catch (Exception e) {
                            pos.syslog("MQTT subscribe exception!");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        pos.syslog("MQTT connection failure!");
                    }
                });
            } catch (Exception e) {
                pos.syslog("MQTT connection exception!");
                e.printStackTrace();
            }
        }

        // first delta database sync
        if (login != null) {
            // Runs on every start with a login, whether or not MQTT connects.
            new HostSyncDelta(pos, serial, login).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Belvino SDK
        if (Build.MODEL.contains("Belvino")) {
            // operator login
            operator_logged_in = false;

            // Receipt Printing Service
            servicePrintBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino print service connected");
                    // Each Belvino service field is null until its connection arrives and again
                    // after a disconnect, so users must check for null.
                    servicePrintBelvino = IBelvinoReceiptPrintingService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino print service disconnected");
                    servicePrintBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_RECEIPT_PRINTING_SERVICE), servicePrintBelvinoConnection, BIND_AUTO_CREATE);

            // Accessory Service
            serviceAccessoryBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino accessory service connected");
                    serviceAccessoryBelvino = IBelvinoAccessoryManager.Stub.asInterface(iBinder);
                    AccessoryProviderFilter filter = new AccessoryProviderFilter(AccessoryType.CASH_DRAWER);
                    try {
                        // Looks up cash drawer providers as soon as the accessory service
                        // connects.
                        serviceAccessoryBelvino.getAccessoryProviders(filter,
                                new IBelvinoAccessoryManagerListener.Stub() {
                                    @Override
                                    public void onError(BelvinoError error) throws RemoteException {
                                        pos.syslog("Belvino accessory providers error");
                                    }

                                    @Override
                                    public void onSuccess(List<AccessoryProvider> accessoryProviders) throws
                                            RemoteException {
                                        pos.syslog("Belvino accessory providers success");
                                        if (accessoryProviders != null && accessoryProviders.size() > 0) {
                                            // drawers is replaced only by a non-empty list. On an
                                            // empty result or an error it keeps its previous
                                            // value, which may be null.
                                            drawers = accessoryProviders;
                                            for (AccessoryProvider accessoryProvider: drawers) pos.syslog("Belvino drawer: " + accessoryProvider.toString());
                                        } else {
                                            pos.syslog("Belvino accessory providers no drawers found");
                                        }
                                    }
                                });
                    } catch(RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino accessory service disconnected");
                    serviceAccessoryBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_ACCESSORY_SERVICE), serviceAccessoryBelvinoConnection, BIND_AUTO_CREATE);

            // Screen Service
            serviceScreenBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino screen service connected");
                    serviceScreenBelvino = IBelvinoSecondScreenService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino screen service disconnected");
                    serviceScreenBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_SECOND_SCREEN_SERVICE), serviceScreenBelvinoConnection, BIND_AUTO_CREATE);

            // Order Service
            serviceOrderBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino order service connected");
                    serviceOrderBelvino = IBelvinoOrderService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino order service disconnected");
                    serviceOrderBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_ORDER_SERVICE), serviceOrderBelvinoConnection, BIND_AUTO_CREATE);

            // Session Service
            serviceSessionBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino session service connected");
                    serviceSessionBelvino = IBelvinoSessionService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino session service disconnected");
                    serviceSessionBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_SESSION_SERVICE), serviceSessionBelvinoConnection, BIND_AUTO_CREATE);

            // Business Service
            serviceBusinessBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino business service connected");
                    serviceBusinessBelvino = IBelvinoBusinessService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino business service disconnected");
                    serviceBusinessBelvino = null;
                }
            };
            bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_BUSINESS_SERVICE), serviceBusinessBelvinoConnection, BIND_AUTO_CREATE);

            // In App Billing Service
            serviceInAppBillingBelvinoConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    pos.syslog("Belvino billing service connected");
                    serviceInAppBillingBelvino = IBelvinoInAppBillingService.Stub.asInterface(iBinder);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    pos.syslog("Belvino billing service disconnected");
                    serviceInAppBillingBelvino = null;
                }
            };
            // An explicit package is needed because Android 5.0 and later reject bindService with
            // an implicit intent.
            Intent billingIntent = new Intent("com.belvino.store.BelvinoInAppBillingService.BIND");
            billingIntent.setPackage("com.belvino.store");
            bindService(billingIntent, serviceInAppBillingBelvinoConnection, BIND_AUTO_CREATE);
        }

        // API adapter activity monitor
        if (apiAdapter != null) {
            // Mirrors the lifecycle into the API adapter monitor, paired with "onStop" below.
            apiAdapter.getActivityMonitor().onActivityEvent("onStart");
        }

        // USB scanner permission
        usbReceiver = new UsbReceiver();
        // Only broadcasts with this action reach UsbReceiver, which checks the same string.
        IntentFilter filter = new IntentFilter("com.garveza.pos_n_go.USB_PERMISSION");
        registerReceiver(usbReceiver, filter);

        // splash video on first launch, then main screen
        if (first_launch) {
            // startup video
            first_launch = false;
            try {
                setContentView(R.layout.splash);
                VideoView videoView = findViewById(R.id.videoview);
                videoView.setMediaController(null);
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loopunder5);
                videoView.setVideoURI(uri);
                // Draws the video surface above the window so it is not hidden behind the layout.
                videoView.setZOrderOnTop(true);
                videoView.start();
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        // The main screen appears only when the video completes.
                        showMainOrInvoices();
                    }
                });
            } catch (Exception e) {
                // if video not supported just continue
                pos.syslog("Animation exception: " + e);
                // Any failure in playing the video falls through to the main screen, so startup
                // never stops at the splash.
                showMainOrInvoices();
            }
        } else {
            showMainOrInvoices();
        }
    }

    /** Called when the activity stops. */
    @Override
    protected void onStop() {
        super.onStop();
        pos.syslog("onStop");

        // cleanup
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            // Nulled after unregistering, because unregisterReceiver throws for a receiver that is
            // not registered. A later stop, or a start that returned early, then skips it.
            usbReceiver = null;
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        idleStop();
        stopScan();
        if (preferences != null) {
            // The Bluetooth scanner socket is closed only when CFG_HDW_BTS is "T". Errors on close
            // are ignored.
            if (preferences.getString("CFG_HDW_BTS", "").equals("T")) {
                if (socketScanBT != null) {
                    try {
                        socketScanBT.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        // Dismissed so no dialog stays attached to a stopped activity.
        dismissDialogs();

        // MQTT disconnect. The next start makes a new client, so this one lets its service and
        // receiver go.
        if (mqtt != null) {
            try {
                mqtt.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
            mqtt.unregisterResources();
        }

        // Belvino SDK
        if (Build.MODEL.contains("Belvino")) {
            // The null checks keep unbindService from running on a connection that was never bound
            // or was already released, since it throws in that case.
            if (servicePrintBelvinoConnection != null) {
                pos.unbindService(servicePrintBelvinoConnection);
                servicePrintBelvinoConnection = null;
            }
            if (serviceAccessoryBelvinoConnection != null) {
                pos.unbindService(serviceAccessoryBelvinoConnection);
                serviceAccessoryBelvinoConnection = null;
            }
            if (serviceScreenBelvinoConnection != null) {
                pos.unbindService(serviceScreenBelvinoConnection);
                serviceScreenBelvinoConnection = null;
            }
            if (serviceOrderBelvinoConnection != null) {
                pos.unbindService(serviceOrderBelvinoConnection);
                serviceOrderBelvinoConnection = null;
            }
            if (serviceSessionBelvinoConnection != null) {
                pos.unbindService(serviceSessionBelvinoConnection);
                serviceSessionBelvinoConnection = null;
            }
            if (serviceBusinessBelvinoConnection != null) {
                pos.unbindService(serviceBusinessBelvinoConnection);
                serviceBusinessBelvinoConnection = null;
            }
            if (serviceInAppBillingBelvinoConnection != null) {
                pos.unbindService(serviceInAppBillingBelvinoConnection);
                serviceInAppBillingBelvinoConnection = null;
            }
        }

        // API adapter activity monitor
        if (apiAdapter != null) {
            apiAdapter.getActivityMonitor().onActivityEvent("onStop");
        }

    }

    /** Called when the activity resumes. */
    @Override
    public void onResume() {
        super.onResume();
        // visible gates the 60-second order poll.
        visible = true;
    }

    /** Called when the activity is paused. */
    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    /** Remembers the current layout id and sets it. */
    @Override
    public void setContentView(int id) {
        // layout_id always holds the last layout set, including the splash screen.
        layout_id = id;
        super.setContentView(id);
    }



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

                    try { socketScanBT.close(); } catch (IOException ce) {}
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

            button=findViewById(R.id.home);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    pos.finish();
                }
            });

            button=findViewById(R.id.register);
            button.setOnClickListener(new OnClickListenerAdmin());

            final EditText business_email=findViewById(R.id.business_email);
            final EditText business_name=findViewById(R.id.business_name);

            Spinner spinTimeZone=pos.findViewById(R.id.time_zone);
            ArrayAdapter<CharSequence> adaTimeZone=ArrayAdapter.createFromResource(pos, R.array.time_zone, R.layout.spinner);
            adaTimeZone.setDropDownViewResource(R.layout.spinner);
            spinTimeZone.setAdapter(adaTimeZone);
            // Time zone and country come from the Belvino business record on this path, so their
            // spinners are hidden.
            spinTimeZone.setVisibility(View.GONE);

            Spinner spinCountry=pos.findViewById(R.id.country);
            ArrayAdapter<CharSequence> adaCountry=ArrayAdapter.createFromResource(pos, R.array.country, R.layout.spinner);
            adaCountry.setDropDownViewResource(R.layout.spinner);
            spinCountry.setAdapter(adaCountry);
            spinCountry.setVisibility(View.GONE);

            final Spinner spinBusinessType=pos.findViewById(R.id.business_type);
            ArrayAdapter<CharSequence> adaBusinessType=ArrayAdapter.createFromResource(pos, R.array.business_type, R.layout.spinner);
            adaBusinessType.setDropDownViewResource(R.layout.spinner);
            spinBusinessType.setAdapter(adaBusinessType);

            final EditText tax_rate=findViewById(R.id.tax_rate);

            button=findViewById(R.id.board);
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

                    // Text that is no number fails the range check below.
                    float f_tax_rate=-1;
                    try { f_tax_rate=Float.parseFloat(tax_rate.getText().toString()); } catch (NumberFormatException e) {}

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
                                    if (null==business) {
                                        pos.syslog("Belvino business error: "+belvinoError);
                                        return;
                                    }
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
                                        // An error comes without an account: no named operator is found.
                                        pos.syslog("Belvino account name: " + (account != null ? account.name : belvinoError));

                                        pos.db.operator.name=account != null ? account.name : "";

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

        button=findViewById(R.id.home);
        // No exit button on this form, unlike the Belvino boarding form.
        button.setVisibility(View.GONE);

        button=findViewById(R.id.register);
        button.setOnClickListener(new OnClickListenerAdmin());

        final EditText business_email=findViewById(R.id.business_email);
        final EditText business_name=findViewById(R.id.business_name);

        final Spinner spinTimeZone=pos.findViewById(R.id.time_zone);
        ArrayAdapter<CharSequence> adaTimeZone=ArrayAdapter.createFromResource(pos, R.array.time_zone, R.layout.spinner);
        adaTimeZone.setDropDownViewResource(R.layout.spinner);
        spinTimeZone.setAdapter(adaTimeZone);

        final Spinner spinCountry=pos.findViewById(R.id.country);
        ArrayAdapter<CharSequence> adaCountry=ArrayAdapter.createFromResource(pos, R.array.country, R.layout.spinner);
        adaCountry.setDropDownViewResource(R.layout.spinner);
        spinCountry.setAdapter(adaCountry);

        final Spinner spinBusinessType=pos.findViewById(R.id.business_type);
        ArrayAdapter<CharSequence> adaBusinessType=ArrayAdapter.createFromResource(pos, R.array.business_type, R.layout.spinner);
        adaBusinessType.setDropDownViewResource(R.layout.spinner);
        spinBusinessType.setAdapter(adaBusinessType);

        final EditText tax_rate=findViewById(R.id.tax_rate);

        button=findViewById(R.id.board);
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

                // Text that is no number fails the range check below.
                float f_tax_rate=-1;
                try { f_tax_rate=Float.parseFloat(tax_rate.getText().toString()); } catch (NumberFormatException e) {}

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
            TextView demo=findViewById(R.id.demo);
            demo.setVisibility(View.VISIBLE);
        }


        showVersion();


        if (!android.os.Build.MODEL.contains("Belvino")) {
            ImageView logo=findViewById(R.id.logo);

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

        Button button=findViewById(R.id.admin);
        button.setOnClickListener(new OnClickListenerAdmin());

        // Before registration the admin button acts as the registration entry point.
        if (login==null) {
            button.setText(pos.getString(R.string.registration));
        }
        else {
            button.setText(pos.getString(R.string.admin));
        }

        button=findViewById(R.id.help);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.webView("https://shop.example/manual?device:"+android.os.Build.MODEL);
            }
        });

        EditText edit;

        edit=findViewById(R.id.login);
        edit.setOnEditorActionListener(new OnEditorActionListenerLogin());
        // The field takes no focus, so the system keyboard does not open. Input reaches it only
        // through the on-screen KeyboardView, which is wired to this field's InputConnection.
        edit.setTextIsSelectable(false);
        edit.setFocusable(false);

        InputConnection inputConnection=edit.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboardView=findViewById(R.id.keyboard);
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

	protected void showLoginList() {

		setContentView(R.layout.login_list);

		if (preferences.getBoolean("DEMO", false)) {

			TextView demo = findViewById(R.id.demo);

			demo.setVisibility (View.VISIBLE);

		}

		showVersion();

		if (!Build.MODEL.contains("Belvino")) {
			
			ImageView logo = findViewById(R.id.logo);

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

		Button home = findViewById(R.id.home);

		home.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				pos.finish();

			}

		});	

		if (!Build.MODEL.contains("Belvino")) {

			home.setVisibility (View.GONE);

		}

		Button admin = findViewById(R.id.admin);

		admin.setOnClickListener (new OnClickListenerAdmin ());

		if (login == null) {

			admin.setText (pos.getString(R.string.registration)); 

		} else {

			admin.setText (pos.getString(R.string.admin)); 

		}

		Button help = findViewById(R.id.help);

		help.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				webView("https://vendor.example/manual/index.py?device:" + Build.MODEL);

			}

		});	

		ListView list_operators = findViewById(R.id.list_operators);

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
	    public void onItemClick(AdapterView<?> list_operators, View v, int position, long id) {

			Trans.OperatorInvoiceCount operator_invoice_count = (Trans.OperatorInvoiceCount) list_operators.getItemAtPosition(position);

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

			TextView demo = findViewById(R.id.demo);

			demo.setVisibility (View.VISIBLE);

		}

		showVersion();

		EditText password = findViewById(R.id.password);

		password.setOnEditorActionListener (new OnEditorActionListenerPassword());

		password.setTextIsSelectable(false);

		password.setFocusable(false);

		InputConnection ic = password.onCreateInputConnection(new EditorInfo());

		KeyboardView keys = findViewById(R.id.keyboard);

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

		TextView web = findViewById(R.id.web);

		web.setText("Small merchants love us!\nPOS-n-go " + POSNGO_VERSION + " Device " + preferences.getString("TERMINAL", ""));

	}

	public void promptAdminFunctions() {

		Dialog dialog = new PosngoDialog(pos);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_admin_functions);

		Button done = dialog.findViewById(R.id.done);

		done.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

			}

		});	

		Button download = dialog.findViewById(R.id.download);

		download.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				confirmDownload();

			}

		});	

		Button host_clock_list = dialog.findViewById(R.id.admin_clock_list);

		host_clock_list.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				HostClock host_clock = new HostClock(pos, pos.serial, pos.login, "clocklist");

				host_clock.operator_id = db.operator.id;
					
				host_clock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}

		});	

		Button admin_printer = dialog.findViewById(R.id.admin_printer);

		admin_printer.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				promptPrinter();

			}

		});	

		Button admin_screen_mode = dialog.findViewById(R.id.admin_screen_mode);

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

		Button admin_scanner = dialog.findViewById(R.id.admin_scanner);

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

		Button admin_network = dialog.findViewById(R.id.admin_network);

		admin_network.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {

				dialog.dismiss();

				networkStatus(false);

			}

		});	

		Button admin_update = dialog.findViewById(R.id.admin_update);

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

		Button admin_demo = dialog.findViewById(R.id.admin_demo);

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

		Button help = dialog.findViewById(R.id.help);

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

		final EditText registration = dialog.findViewById(R.id.editRegistration);

        registration.setTextIsSelectable (false);

        registration.setFocusable (false);

        InputConnection ic = registration.onCreateInputConnection(new EditorInfo());

        KeyboardView keys = dialog.findViewById(R.id.keyboard);

        keys.setInputConnection(ic);

        keys.setExtended(true);

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

		TextView text_confirm = dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_sync));

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

															PendingIntent pi = serviceInAppBillingBelvino.getBillingIntent(getPackageName(), params).getParcelable("BUY_INTENT");

															startIntentSenderForResult(pi.getIntentSender(), 2, null, 0, 0, 0);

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

		TextView text_confirm = dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_download));

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

		TextView text_confirm = dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_update));

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

		TextView text_confirm = dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_demo_on));

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

		TextView text_confirm = dialog.findViewById(R.id.confirm);

		text_confirm.setText(pos.getString(R.string.confirm_demo_off));

		Button cancel = dialog.findViewById(R.id.cancel);

		cancel.setOnClickListener (new View.OnClickListener () {

			@Override
		    public void onClick(View v) {
	
			    dialog.dismiss();

			}

		});	

		Button ok = dialog.findViewById(R.id.ok);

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

    private class OnItemClickListenerInvoice implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            view.setSelected(true);

            Db.Ticket ticket = (Db.Ticket) parent.getItemAtPosition(position);

            // load the selected ticket
            db.ticket.id = ticket.id;
            db.selectTicketWhereId();

            pos.syslog("Selected ticket " + db.ticket.id);

            showInvoiceDetails();
        }
    }

    public void confirmSettle() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        TextView text = dialog.findViewById(R.id.confirm);
        text.setText(pos.getString(R.string.confirm_settle));

        final Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Cancel skips settlement but still runs a host sync, passing paymode false so the
                // batch time is updated.
                new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // perform settlement with the configured payment module
                String paymode = preferences.getString("CFG_PAY_MOD", "");

                if (paymode.equals("HLC")) {
                    taskPayHelcim = new PayHelcim(pos, "settle");
                    taskPayHelcim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("PVT")) {
                    taskPayPivotal = new PayPivotal(pos, "settle");
                    taskPayPivotal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("SPN")) {
                    taskPaySpin = new PaySpin(pos, "settle");
                    taskPaySpin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("SND")) {
                    taskPaySoundPayments = new PaySoundPayments(pos, "settle");
                    taskPaySoundPayments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("PAX")) {
                    taskPayPAX = new PayPAX(pos, "settle");
                    taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("ING")) {
                    taskPayIngenico = new PayIngenico(pos, "settle");
                    taskPayIngenico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // The dialog is neither cancelable nor closed by an outside touch, so it can only end
        // through Cancel or OK, and both start a background task.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A non-zero settlement code shows the module's message and stops there. The host sync runs
     * only after a successful settlement.
     */
    public void settleComplete(int code, final String message) {
        if (code != 0) {
            alert(message);
            return;
        }

        new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void syncDone(int code, final String message, final String warning, boolean paymode) {
        pos.syslog("Host sync result: " + String.valueOf(code) + " " + message + ", " + warning);
        // Any non-zero code ends here without touching BATCH or resetting the transaction. -1 also
        // sets the network status, and every negative code adds the generic sync warning before
        // the host message.
        if (code != 0) {
            if (code == -1)
                pos.networkStatus(true);

            if (code < 0)
                alert(pos.getString(R.string.sync_warning));

            alert(message);

            return;
        }

        // update batch time
        if (paymode != true) {

            long time = new Date().getTime();

            SharedPreferences.Editor editor = pos.preferences.edit();
            editor.putLong("BATCH", time);
            editor.commit();
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_message_scanner);

        TextView text = dialog.findViewById(R.id.message);
        text.setText(message);

        TextView scanner_off = dialog.findViewById(R.id.scanner_off);
        // The scanner toggle is offered only after a plain sync, only when an ApiAdapter exists,
        // and never on the two Elo models named here. The same rule hides the button further down.
        if (paymode == true || apiAdapter == null ||
                Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15"))
            scanner_off.setVisibility(View.GONE);

        Button scanner = dialog.findViewById(R.id.scanner);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reader state is read and flipped on a worker thread so the ApiAdapter calls
                // do not block the UI thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        if (apiAdapter.isBarCodeReaderEnabled()) {
                            syslog("Elo scanner disabled");
                            apiAdapter.setBarCodeReaderEnabled(false);
                        } else {
                            syslog("Elo scanner enabled");
                            apiAdapter.setBarCodeReaderEnabled(true);
                        }
                    }
                });

                // start in background
                thread.start();
            }
        });
        if (paymode == true || apiAdapter == null ||
                Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15"))
            scanner.setVisibility(View.GONE);

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The transaction is reset only after a successful sync, when the operator
                // confirms.
                trans.init();

                showMain();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

        // The warning is shown only after the result dialog, so it appears on top of it; the text
        // "OK" means there is nothing to warn about.
        if (warning.equals("OK") != true) {
            alert(warning);
        }
    }

    public void showInvoices() {

        // tables configured: show tables unless in invoice screen mode
        if (!preferences.getString("CFG_GUI_TBL", "").equals("")) {

            if (preferences.getString("SCREEN_MODE", "").equals("I"))
                showOrders();
            else
                restaurant.showRestaurant();
        }
        else {
            showOrders();
        }
    }

    public void showOrders() {

        // stop scanning
        stopScan();

        // The mode is set before the layout is replaced so later handlers see invoice mode.
        trans.productMode = Trans.ProductMode.PRODUCT_MODE_INVOICE;

        // set GUI for invoices
        setContentView(R.layout.invoices);

        if (preferences.getBoolean("DEMO", false)) {
            TextView demo = findViewById(R.id.demo);
            demo.setVisibility(View.VISIBLE);
        }
        TextView header = findViewById(R.id.invoice_header);
        header.setText(db.operator.name);

        Button logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operator_logged_in = false;
                showMain();
            }
        });
        // On a Belvino with CFG_GUI_LOG set to "F", logout is replaced by Home, which finishes the
        // activity instead of returning to operator login.
        if (Build.MODEL.contains("Belvino"))
            if (preferences.getString("CFG_GUI_LOG", "").equals("F")) {
                logout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pos.finish();
                    }
                });
                logout.setText("Home");
            }

        Button admin = findViewById(R.id.admin);
        admin.setOnClickListener(new OnClickListenerAdmin());
        if (login == null)
            admin.setText(pos.getString(R.string.registration));
        else
            admin.setText(pos.getString(R.string.admin));
        // The admin button stays visible only on a Belvino with CFG_GUI_LOG set to "F", the same
        // case that turns logout into Home.
        if (Build.MODEL.contains("Belvino") == false ||
                (Build.MODEL.contains("Belvino") == true && preferences.getString("CFG_GUI_LOG", "").equals("F") == false))
            admin.setVisibility(View.GONE);

        Button schedule = findViewById(R.id.invoice_schedule);
        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.schedule.showSchedule();
            }
        });
        if (!preferences.getString("CFG_GUI_SCH", "").equals("T"))
            schedule.setVisibility(View.GONE);

        Button waitlist = findViewById(R.id.invoice_waitlist);
        waitlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.waitlist.showWaitlist();
            }
        });
        if (!preferences.getString("CFG_GUI_WTL", "").equals("T"))
            waitlist.setVisibility(View.GONE);

        Button fast_order = findViewById(R.id.invoice_fast_order);
        fast_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isDisabled()) {
                    confirmation(pos.getString(R.string.daily_batch_sync));
                    return;
                }

                // set invoice header and reference
                trans.newTicket(0, pos.getString(R.string.invoice_fast_order), "", "", "", "");
                pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                showFastOrder();

                promptOrderType(true);
            }
        });
        if (!preferences.getString("CFG_GUI_FAS", "").equals("T"))
            fast_order.setVisibility(View.GONE);

        Button new_ = findViewById(R.id.invoice_new);
        new_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_NEW) == false) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                // check preference for registered customer (or reference capture)
                String config = preferences.getString("CFG_GUI_CUS", "");

                // require registered customer for ordering
                if (config.equals("C") && !preferences.getString("CFG_GUI_CUP", "").equals("F")) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_INVOICE_CREATE;
                    customer.promptCustomer();
                }
                else if (config.equals("R") && !preferences.getString("CFG_GUI_CUP", "").equals("F")) {

                    // capture customer reference
                    promptReferenceInvoice(true);
                }
                else {
                    // Only the direct path checks the batch-sync lock here; the reference path
                    // checks it in promptReferenceInvoice.
                    if (trans.isDisabled()) {
                        confirmation(pos.getString(R.string.daily_batch_sync));
                        return;
                    }

                    // set invoice header and reference
                    trans.newTicket(0, "", "", "", "", "");
                    pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                    showOrder();

                    promptOrderType(true);
                }
            }
        });

        Button inv_functions = findViewById(R.id.invoice_functions);
        inv_functions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptInvoiceFunctions();
            }
        });

        // select menu products
        Button items = findViewById(R.id.invoice_items);
        items.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // return to fast order screen for fast orders
                if (db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order)))
                    showFastOrder();
                else
                    showOrder();
            }
        });
        // Items, Pay, Print and Void stay hidden until a ticket is picked; showInvoiceDetails
        // makes them visible.
        items.setVisibility(View.INVISIBLE);

        Button pay = findViewById(R.id.invoice_pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayments();
            }
        });
        pay.setVisibility(View.INVISIBLE);

        Button print = findViewById(R.id.invoice_print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tax and total are recalculated first so the receipt matches the ticket's current
                // lines.
                trans.calculateTax();
                trans.calculateTotal();

                // print receipt in background
                new PrintReceipt(pos, 0, SCREEN_INVOICES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        print.setVisibility(View.INVISIBLE);

        final Button invVoid = findViewById(R.id.invoice_void);
        invVoid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_VOID) == false) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                confirmVoid();
            }
        });
        invVoid.setVisibility(View.INVISIBLE);

        Button online = findViewById(R.id.invoice_online);
        online.setText(trans.shopCount + " " + pos.getString(R.string.shop_orders));
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopOrder.showShopOrders();
            }
        });
        if (!preferences.getString("CFG_GUI_ONL", "").equals("T"))
            online.setVisibility(View.GONE);

        ListView list = findViewById(R.id.list_invoices);
        List<Db.Ticket> tickets = new ArrayList<Db.Ticket>();

        // Only open tickets (status 0) of the logged-in operator are listed.
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        if (db.selectTicketWhereOperatorIdAndStatus() == 0) {
            tickets.add((Db.Ticket) db.ticket.clone());
            // Each row is cloned because db.ticket is the one buffer that selectTicketNext
            // refills; adding it directly would fill the list with the same object, all showing
            // the last ticket read.
            while (db.selectTicketNext() == 0)
                tickets.add((Db.Ticket) db.ticket.clone());
        }
        ArrayAdapterInvoices adapter = new ArrayAdapterInvoices(pos, tickets);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListenerInvoice());
        list.setOnItemLongClickListener(new OnItemLongClickListenerInvoice());

        // hide layout l1 on A920
        if (Build.MODEL.equals("A920")) {
            LinearLayout l1 = findViewById(R.id.l1);
            l1.setVisibility(View.GONE);
        }

        // Belvino second screen
        if (Build.MODEL.contains("Belvino")) {
            if (serviceScreenBelvino != null) {
                // The welcome screen is restored only if an order was shown on the Belvino screen,
                // and the flag is cleared so this happens once.
                if (belvinoScreenShowing) {
                    belvinoScreenShowing = false;
                    try {
                        serviceScreenBelvino.displayWelcome("", null, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (apiAdapter != null) {
            // The customer display is dimmed and cleared on a worker thread to keep the ApiAdapter
            // calls off the UI thread.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    apiAdapter.cfdSetBacklight(false);
                    apiAdapter.cfdClear();
                }
            });

            // start in background
            thread.start();
        }
    }

    public void showInvoiceDetails() {

        // set GUI to display items
        Button items = findViewById(R.id.invoice_items);
        items.setVisibility(View.VISIBLE);

        Button pay = findViewById(R.id.invoice_pay);
        pay.setVisibility(View.VISIBLE);

        Button print = findViewById(R.id.invoice_print);
        print.setVisibility(View.VISIBLE);

        final Button invVoid = findViewById(R.id.invoice_void);
        // Void is shown unless CFG_GUI_VOD is exactly "F"; an unset value shows it.
        if (!preferences.getString("CFG_GUI_VOD", "").equals("F"))
            invVoid.setVisibility(View.VISIBLE);

        // display running balance
        trans.calculateSubtotal();
        TextView line = findViewById(R.id.line1);
        line.setText(trans.totalUnits);

        TextView label = findViewById(R.id.line1_label);
        label.setText(pos.getString(R.string.quantity));

        line = findViewById(R.id.line2);
        line.setText(trans.totalSubtotal);

        label = findViewById(R.id.line2_label);
        // With tax included the running figure is already the total, so the label changes to
        // match.
        if (trans.taxIncluded)
            label.setText(pos.getString(R.string.total));
        else
            label.setText(pos.getString(R.string.subtotal));

        showOrderDetails(false);

        // Belvino second screen
        if (Build.MODEL.contains("Belvino") && serviceScreenBelvino != null) {
            belvinoScreenShowing = true;
            List<OrderItem> orderItems = new ArrayList<>();
            pos.db.ticketline.ticket_id = pos.db.ticket.id;
            // The first line comes from the WhereTicketId select and later lines from Next; a
            // return of 0 means a row was read.
            if (pos.db.selectTicketlineWhereTicketId() == 0) {

                // capture first ticket line
                OrderItem item = new OrderItem();
                item.setName(pos.db.ticketline.name);
                // Prices go to the Belvino screen as whole-number amounts from amountToInt, and
                // quantities as floats.
                item.setUnitPrice((long) trans.amountToInt(pos.db.ticketline.price));
                item.setQuantity((float)pos.db.ticketline.units);
                orderItems.add(item);

                while ((pos.db.selectTicketlineNext()) == 0) {

                    // capture each remaining ticket line
                    item = new OrderItem();
                    item.setName(pos.db.ticketline.name);
                    item.setUnitPrice((long) trans.amountToInt(pos.db.ticketline.price));
                    item.setQuantity((float)pos.db.ticketline.units);
                    orderItems.add(item);
                }
            }
            try {
                // The currency code defaults to USD when CFG_PAY_CUR is not set.
                serviceScreenBelvino.showItem(orderItems, trans.amountToInt(trans.totalSubtotal), preferences.getString("CFG_PAY_CUR", "USD"));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void promptReference() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reference);

        final EditText customer = dialog.findViewById(R.id.editCustomer);
        customer.setText(db.ticket.customer_name);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();  // close dialog box

                // update customer name
                db.ticket.customer_name = customer.getText().toString();
                db.updateTicketWhereId();

                pos.syslog("Order reference " + db.ticket.customer_name);

                // change button label
                Button order_reference = findViewById(R.id.invoice_reference);
                // The reference button exists only in some layouts, so findViewById can return
                // null here.
                if (order_reference != null) {

                    if (db.ticket.customer_name.equals(""))
                        order_reference.setText(pos.getString(R.string.invoice_reference));
                    else
                        order_reference.setText(db.ticket.customer_name.split("\n")[0]);
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    public void promptReferenceInvoice(final boolean invoice) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reference);

        final EditText customer = dialog.findViewById(R.id.editCustomer);
        // Only an edit pre-fills the current name; a new invoice starts with an empty reference.
        if (invoice != true)    // update invoice
            customer.setText(db.ticket.customer_name);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();  // close dialog box

                if (invoice == true) {

                    // No new ticket may be opened while the daily batch sync is due. The
                    // existing-invoice path below skips this check.
                    if (trans.isDisabled()) {
                        confirmation(pos.getString(R.string.daily_batch_sync));
                        return;
                    }

                    // set invoice header and reference
                    trans.newTicket(0, customer.getText().toString(), "", "", "", "");
                    pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                    showOrder();

                    promptOrderType(true);
                }
                else {

                    // update customer name
                    if (!customer.getText().toString().equals(db.ticket.customer_name)) {

                        // A free-text name no longer matches any registered customer, so the
                        // customer id is reset to 0. Nothing is written when the text is
                        // unchanged.
                        db.ticket.customer_id = 0;
                        db.ticket.customer_name = customer.getText().toString();
                        db.updateTicketWhereId();

                        pos.syslog("Customer update invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
                    }

                    showInvoices();
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

	private class OnItemClickListenerProduct implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Db.Product product = (Db.Product)adapter.getItemAtPosition(position);
			addProduct(product.id);
		}
	}

    /**
     * Lists products by name only. -1 is passed as the resource because getView inflates its own
     * layout.
     */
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
				viewHolderProduct.textName = view.findViewById(R.id.textName);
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
				viewHolderCategory.textName = view.findViewById(R.id.textName);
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
		TextView header = dialog.findViewById(R.id.selector_header);
		header.setText(pos.getString(R.string.order_type));
		Button cancel = dialog.findViewById(R.id.cancel);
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
		ListView listSelector = dialog.findViewById(R.id.list_selector);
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
				Button button = findViewById(R.id.invoice_type);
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
		TextView question = dialog.findViewById(R.id.confirm);
		question.setText(pos.getString(R.string.confirm_void));
		Button cancel = dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button ok = dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trans.voidTicket(db.ticket.id);
				// The in-memory ticket is marked as well so that the following print sees status
				// 2.
				db.ticket.status = 2;
				PrintOrder printOrder = new PrintOrder(pos, 0, SCREEN_INVOICES);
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
		Button done = findViewById(R.id.done);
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
						promptPrintOrder(SCREEN_INVOICES);
					} else {
						showInvoices();
					}
				}
			}
		});
		Button switchScreen = findViewById(R.id.switch_screen);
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
		Button reference = findViewById(R.id.invoice_reference);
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
		Button orderType = findViewById(R.id.invoice_type);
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
		Button code = findViewById(R.id.code);
		code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptCode();
			}
		});
		Button search = findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptDescription();
			}
		});
		if (Build.MODEL.equals("A920")) {
			search.setVisibility(Button.GONE);
		}
		Button pay = findViewById(R.id.invoice_pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!preferences.getString("CFG_PRT_ORD", "").equals("")) {
					promptPrintOrder(SCREEN_PAYMENTS);
				} else {
					showPayments();
				}
			}
		});
		if (db.ticket.id == 0) {
			pay.setVisibility(Button.GONE);
		}
		Button orderFunctions = findViewById(R.id.order_functions);
		orderFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptOrderFunctions();
			}
		});
		if (db.ticket.id == 0) {
			orderFunctions.setVisibility(Button.GONE);
		}
		Button scanner = findViewById(R.id.scanner);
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
		RelativeLayout relativeSeat = findViewById(R.id.relative_seat);
		TextView header = findViewById(R.id.detail_header);
		// Seat controls appear only for a saved ticket with CFG_GUI_SEA "T", and they take the
		// place of the detail header.
		if (db.ticket.id == 0 || !preferences.getString("CFG_GUI_SEA", "").equals("T")) {
			relativeSeat.setVisibility(RelativeLayout.GONE);
		} else {
			header.setVisibility(TextView.GONE);
			Button seatAdd = findViewById(R.id.seat_add);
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
			Button seatPrev = findViewById(R.id.seat_prev);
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
			Button seatNext = findViewById(R.id.seat_next);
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
			Button holds = findViewById(R.id.holds);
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
		ListView listCategories = findViewById(R.id.list_categories);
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
		ListView listCategories = findViewById(R.id.list_items);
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
		ListView listProducts = findViewById(R.id.list_items);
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

    private class OnItemClickListenerScreenProducts implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Db.ScreenProducts screenProducts = (Db.ScreenProducts) parent.getItemAtPosition(position);
            addProduct(screenProducts.id);
        }
    }

    /**
     * Opens the scale prompt and starts reading in the background. The done button abandons the
     * reading and falls back to manual weight entry.
     */
    private void promptScale()
    {
        scaleDialog = new PosngoDialog(pos);
        scaleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scaleDialog.setContentView(R.layout.prompt_scale);

        Button cancel = scaleDialog.findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissScale();
                promptWeight();
            }
        });

        scaleDialog.getWindow().setLayout(popup_width, popup_height);
        scaleDialog.show();

        // Set before any dismissScale call, which cancels it without a null check.
        taskScale = new Scale(pos, "read");
        taskScale.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void dismissScale()
    {
        scaleDialog.dismiss();
        taskScale.cancel();
    }

    /**
     * Mode 0 means a weight was read. Any other mode closes the scale prompt and reopens manual
     * entry, and -1 also reports a network problem.
     */
    public void scaleWeight(int mode, String message, String weight)
    {
        dismissScale();
        if(mode != 0)
        {
            promptWeight();
            if(mode == -1) pos.networkStatus(true);
            alert(message);
            return;
        }
        ticketlineWeight(weight);

        /* refresh details view */
        showOrderDetails(true);
    }

    public void ticketlineWeight(String weight)
    {
        syslog("Weight: "+weight);
        // Keeps only digits, then strips leading zeros but leaves a lone "0", so "000" becomes "0"
        // and "0350" becomes "350".
        weight = weight.replaceAll("[^0-9]", "");                   /* remove everything but numbers */
        weight = weight.replaceFirst("^0+(?!$)", "");        /* remove leading zeros */

        // Six digits at most: a longer reading is ignored and leaves the ticket line unchanged.
        if(weight.length() > 6) return;                             /* max six digits */

        db.ticketlineAttribute.ticketline_id = db.ticketline.id;
        db.ticketlineAttribute.attribute = db.productAttribute.attribute;
        db.ticketlineAttribute.value = weight;
        db.insertTicketlineAttribute();

        /* scale mode: 1g, 10g, 100g or 1kg */
        int price = trans.amountToInt(db.ticketline.price);
        int value = Integer.parseInt(db.ticketlineAttribute.value);
        int newprice = 0;

        // Integer math truncates. For example, with price 1250 and a weight of 350 in 10g mode:
        // 1250*350/10 = 43750.
        switch(trans.scaleMode)
        {
            case SCALE_MODE_1G   : newprice = ((price*value)/1   );     break;
            case SCALE_MODE_10G  : newprice = ((price*value)/10  );     break;
            case SCALE_MODE_100G : newprice = ((price*value)/100 );     break;
            case SCALE_MODE_1KG  : newprice = ((price*value)/1000);     break;
            default              :                                      break;
        }

        db.ticketline.price = trans.intToAmount(newprice);
        db.updateTicketlinePriceWhereId();

        if(apiAdapter != null)
        {
            // Name and price are copied into finals before the thread starts, because
            // db.ticketline is a shared row that later queries overwrite.
            final String line1 = db.ticketline.name;
            final String line2 = db.ticketline.price;

            // Display calls run off the UI thread.
            new Thread(new Runnable()
            {
                public void run()
                {
                    apiAdapter.cfdSetBacklight(true);
                    apiAdapter.cfdClear();
                    apiAdapter.cfdSetLine(1, line1);
                    apiAdapter.cfdSetLine(2, line2);
                }
            }).start();
        }
    }

    private class OnItemClickListenerProductButtons implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Db.Product product = (Db.Product) parent.getItemAtPosition(position);
            // "..." is the back entry. It returns to the category buttons rather than adding a
            // product.
            if(product.name.equals("..."))
            {
                showCategoryButtons();
                return;
            }
            addProduct(product.id);
        }
    }

    private class OnItemClickListenerCategoryButtons implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            view.setSelected(true);
            Db.Category category = (Db.Category) parent.getItemAtPosition(position);
            // "..." is the back entry added by the button lists. It returns to the top level.
            if(category.name.equals("..."))
            {
                showCategoryButtons();
                return;
            }

            db.category.id = category.id;
            // id_parent is set to the chosen id so the next query lists the children of this
            // category.
            db.category.id_parent = category.id;
            db.category.color = category.color;
            showItemButtons();
        }
    }

    private class OnItemClickListenerEdit implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Tapping a line reopens the screen that matches the ticket type: fast order or
            // regular order.
            if(db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order)))
                showFastOrder();
            else
                showOrder();
        }
    }

    public void showOrderDetails(boolean highlightCurrentSeat)
    {
        List<Db.Ticketline> list = new ArrayList<>();
        TextView seatNumber = findViewById(R.id.seat_number);
        // Rows are filtered to the current seat only when seats are enabled ("T") and the caller
        // asks for highlighting. Otherwise every line of the ticket is listed, with seat reset to
        // 0.
        if(preferences.getString("CFG_GUI_SEA", "").equals("T") && highlightCurrentSeat)
        {
            if (seatNumber != null)
                seatNumber.setText(String.valueOf(trans.currentSeat) + "/" + String.valueOf(db.ticket.seats));
            pos.syslog("Current seat " + trans.currentSeat);
            db.ticketline.ticket_id = db.ticket.id;
            db.ticketline.seat = trans.currentSeat;
            if (db.selectTicketlineWhereTicketIdAndSeat() == 0)
            {
                // db.ticketline is a single cursor row that each select or next call overwrites,
                // so every row must be cloned before it is kept.
                list.add((Db.Ticketline)db.ticketline.clone());
                while(db.selectTicketlineNext() == 0)
                    list.add((Db.Ticketline) db.ticketline.clone());
            }
        }
        else
        {
            db.ticketline.ticket_id = db.ticket.id;
            db.ticketline.seat = 0;
            if (db.selectTicketlineWhereTicketId() == 0)
            {
                list.add((Db.Ticketline) db.ticketline.clone());
                while (db.selectTicketlineNext() == 0)
                    list.add((Db.Ticketline) db.ticketline.clone());
            }
        }

        ListView lv = findViewById(R.id.list_details);
        // Stop when the current layout has no details list. The totals below are then left
        // untouched too.
        if(lv == null) return;

        DetailAdapter adapter = new DetailAdapter(pos, list);
        lv.setAdapter(adapter);

        if(highlightCurrentSeat)
        {
            lv.setOnItemClickListener(new MainActivity.OnItemClickListenerDetail());
            // Scroll to the last line, which is normally the one just added.
            lv.setSelection(adapter.getCount() - 1);
        }
        else
            lv.setOnItemClickListener(new MainActivity.OnItemClickListenerEdit());

        /* need valid subtotal/tax/total */
        if (trans.productMode == Trans.ProductMode.PRODUCT_MODE_FAST_ORDER)
        {
            // Recalculated here so the labels below show current totals.
            trans.calculateTax();
            trans.calculateTotal();

            TextView textView;

            textView = findViewById(R.id.line1);
            textView.setText(trans.totalSubtotal);
            textView = findViewById(R.id.line1_label);
            textView.setText(pos.getString(R.string.subtotal));

            textView = findViewById(R.id.line2);
            textView.setText(trans.totalTax);
            textView = findViewById(R.id.line2_label);
            textView.setText(pos.getString(R.string.tax));

            textView = findViewById(R.id.line3);
            textView.setText(trans.totalTotal);
            textView = findViewById(R.id.line3_label);
            textView.setText(pos.getString(R.string.total));
        }
    }

    public void showCategoryButtons()
    {
        GridView gv = findViewById(R.id.grid);
        // The A920 gets two grid columns.
        if (Build.MODEL.equals("A920"))
            gv.setNumColumns(2);

        List<Db.Category> list = new ArrayList<>();
        // An id_parent of 0 selects the top-level categories.
        db.category.id_parent = 0;
        if(db.selectCategoryWhereIdParent() == 0)
        {
            list.add((Db.Category) db.category.clone());
            while (db.selectCategoryNext() == 0)
                list.add((Db.Category) db.category.clone());
        }

        gv.setAdapter(new ArrayAdapterCategoryButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerCategoryButtons());
    }

    private void showItemButtons()
    {
        GridView gv = findViewById(R.id.grid);
        List<Db.Category> list = new ArrayList<>();
        // The first entry is a "..." back button, cloned from the selected category so it keeps
        // that category's id and color. Later selects overwrite db.category.name.
        db.category.name = "...";
        list.add((Db.Category) db.category.clone());
        if(db.selectCategoryWhereIdParent() == 0)
        {
            list.add((Db.Category) db.category.clone());
            while (db.selectCategoryNext() == 0)
                list.add((Db.Category) db.category.clone());
        }
        // A size of one means only the back entry is present and there are no subcategories, so go
        // straight to the products.
        if(list.size() == 1)
        {
            showProductButtons();
            return;
        }
        gv.setAdapter(new ArrayAdapterCategoryButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerCategoryButtons());
    }

    private void showProductButtons()
    {
        GridView gv = findViewById(R.id.grid);
        List<Db.Product> list = new ArrayList<>();
        // The "..." back entry is cloned before category_id is set, so its values come from
        // whatever product was loaded last.
        db.product.name = "...";
        list.add((Db.Product) db.product.clone());
        db.product.category_id = db.category.id;
        if(db.selectProductWhereCategoryId() == 0)
        {
            list.add((Db.Product) db.product.clone());
            while (db.selectProductNext() == 0)
                list.add((Db.Product) db.product.clone());
        }
        gv.setAdapter(new ArrayAdapterProductButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerProductButtons());
    }

    public void showFastOrder()
    {
        setContentView(R.layout.order_fast);
        trans.productMode = Trans.ProductMode.PRODUCT_MODE_FAST_ORDER;
        // Fast order always starts on seat 1.
        trans.currentSeat = 1;
        // With tax included, the subtotal and tax rows are hidden.
        if(trans.taxIncluded)
        {
            LinearLayout l1 = findViewById(R.id.l1);
            l1.setVisibility(View.GONE);
            LinearLayout l2 = findViewById(R.id.l2);
            l2.setVisibility(View.GONE);
        }
        Button done = findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With CFG_GUI_APO set to "T", done and pay first print the order, and the
                // separate order-print button is hidden further down.
                if(preferences.getString("CFG_GUI_APO", "").equals("T") )
                {
                    PrintOrder task = new PrintOrder(pos, 0, SCREEN_INVOICES);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                    showInvoices();
            }
        });
        Button button = findViewById(R.id.switch_screen);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showOrder();
            }
        });
        if(Build.MODEL.contains("Belvino")) button.setVisibility(View.GONE);
        if(Build.MODEL.equals("A920")) button.setVisibility(View.GONE);

        Button invoice_type = findViewById(R.id.invoice_type);
        // An empty options string shows the default order-type label.
        if(db.ticket.options.equals(""))
            invoice_type.setText(pos.getString(R.string.order_type));
        else
            invoice_type.setText(db.ticket.options);
        invoice_type.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                promptOrderType(false);
            }
        });
        // The order-type button is shown only when CFG_GUI_TYP is non-empty.
        if(preferences.getString("CFG_GUI_TYP", "").equals(""))
            invoice_type.setVisibility(View.GONE);

        if(Build.MODEL.contains("Belvino")) invoice_type.setVisibility(View.GONE);
        if(Build.MODEL.equals("A920")) button.setVisibility(View.GONE);

        Button invoice_pay = findViewById(R.id.invoice_pay);
        invoice_pay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(preferences.getString("CFG_GUI_APO", "").equals("T") )
                {
                    PrintOrder task = new PrintOrder(pos, 0, SCREEN_PAYMENTS);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                    showPayments();
            }
        });

        Button invoice_print = findViewById(R.id.invoice_print);
        invoice_print.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PrintReceipt task = new PrintReceipt(pos, 0, SCREEN_FAST_ORDER);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button invoice_order = findViewById(R.id.invoice_order);
        invoice_order.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PrintOrder task = new PrintOrder(pos, 0, SCREEN_FAST_ORDER);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(preferences.getString("CFG_GUI_APO", "").equals("T") ) invoice_order.setVisibility(View.GONE);

        GridView gv = findViewById(R.id.grid);
        if (Build.MODEL.equals("A920"))
            gv.setNumColumns(2);

        List<Db.ScreenProducts> list = new ArrayList<>();
        if(db.selectScreenProducts() == 0)
        {
            list.add((Db.ScreenProducts) db.screenProducts.clone());
            while (db.selectScreenProductsNext() == 0)
                list.add((Db.ScreenProducts) db.screenProducts.clone());
        }

        gv.setAdapter(new ArrayAdapterScreenProducts(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerScreenProducts());

        showOrderDetails(true);
    }

    public void promptCode()
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_code);

        final EditText code = dialog.findViewById(R.id.editCode);
        // Not focusable, so the system keyboard stays closed. Input comes from the in-dialog
        // KeyboardView through this InputConnection.
        code.setTextIsSelectable(false);
        code.setFocusable(false);

        InputConnection ic = code.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                pos.hideKeyboard(v);
                dialog.dismiss();

                // In inventory mode the raw code goes to the inventory without a product lookup.
                if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
                {
                    pos.inventory.codeDone(code.getText().toString());
                    return;
                }

                db.product.code = code.getText().toString();
                // An empty code does nothing.
                if(db.product.code.length() > 0)
                {
                    if(db.selectProductWhereCode() == 0)
                        addProduct(db.product.id);
                    else
                        confirmation(pos.getString(R.string.code_not_found));
                }
            }
        });

        code.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // ENTER is consumed on both down and up so no other handler gets it, but it acts
                // only on release, so one press clicks OK once.
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP) ok.performClick();
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Only the cancel and OK buttons close this dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void promptScan(String message, boolean scan)
    {
        // Kept in a field so that scanCode can close it when a code arrives.
        scanDialog = new PosngoDialog(pos, true);
        scanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scanDialog.setContentView(R.layout.prompt_scan);

        TextView scan_message = scanDialog.findViewById(R.id.scan);
        scan_message.setText(message);

        Button done = scanDialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // In serial mode, closing the scan prompt falls back to typing the serial by hand.
                dismissScan(scan);
                if(trans.scanMode == Trans.ScanMode.SCAN_MODE_SERIAL)
                    promptSerial();
            }
        });

        scanDialog.getWindow().setLayout(popup_width, popup_height);
        scanDialog.show();

        // The scanner is started only after the dialog is shown. dismissScan stops it only when
        // the same flag is passed.
        if(scan) startScan();
    }

    private void dismissScan(boolean scan)
    {
        scanDialog.dismiss();
        if(scan) stopScan();
    }

    public void scanCode(String code)
    {
        syslog("Scan code: "+code);
        // Only letters and digits are kept before matching.
        code = code.replaceAll("[^a-zA-Z0-9]", "");                 /* remove special characters */

        if(trans.scanMode == Trans.ScanMode.SCAN_MODE_CARD)
        {
            dismissScan(true);
            scanCard(code);
        }
        else if(trans.scanMode == Trans.ScanMode.SCAN_MODE_SERIAL)
        {
            // Serial mode closes the prompt without stopping the scanner. The code is stored as an
            // attribute of the current ticket line.
            dismissScan(false);

            db.ticketlineAttribute.ticketline_id = db.ticketline.id;
            db.ticketlineAttribute.attribute = db.productAttribute.attribute;
            db.ticketlineAttribute.value = code;
            db.insertTicketlineAttribute();

            /* refresh details view */
            showOrderDetails(true);
        }
        else if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
        {
            pos.inventory.codeDone(code);
        }
        else
        {
            // A barcode with an embedded value is handled entirely by Barcode.
            if (barcode.embeddedCode(code))
                return;

            // A product lookup happens only while the order screen, which has a code field, is
            // showing. Otherwise the scan is dropped.
            if(findViewById(R.id.code) != null)
            {
                db.product.code = code;
                if(db.product.code.length() > 0)
                {
                    if(db.selectProductWhereCode() == 0)
                        addProduct(db.product.id);
                    else
                        confirmation(pos.getString(R.string.code_not_found));
                }
            }
        }
    }

    public void promptDescription()
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_description);

        final EditText description = dialog.findViewById(R.id.editDescription);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                promptProduct(description.getText().toString());
            }
        });

        description.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP) ok.performClick();
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptProduct(String name)
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_product_list);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ListView lv = dialog.findViewById(R.id.list_products);
        List<Db.Product> list = new ArrayList<>();

        db.product.name = name;
        // Name search. When nothing matches, the description prompt reopens with a message instead
        // of showing an empty list.
        if(db.selectProductWhereLikeName() == 0)
        {
            list.add((Db.Product) db.product.clone());
            while (db.selectProductNext() == 0)
                list.add((Db.Product) db.product.clone());

            lv.setAdapter(new ArrayAdapterProduct(pos, list));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    dialog.dismiss();

                    Db.Product product = (Db.Product) parent.getItemAtPosition(position);
                    // In inventory mode the chosen product's code goes to the inventory instead of
                    // onto the ticket.
                    if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
                    {
                        pos.inventory.codeDone(product.code);
                        return;
                    }
                    addProduct(product.id);
                }
            });

            dialog.getWindow().setLayout(popup_width, popup_height);
            dialog.show();
        }
        else
        {
            promptDescription();
            message(pos.getString(R.string.description_not_found));
        }
    }

    /**
     * The minus button shows when units are negative or above the printed count, so already
     * printed units cannot be reduced. The check mark hides while 0 <= units < printed+10. For
     * example, with printed = 2, minus shows from 3 units and the check mark from 12 units, or for
     * any negative count.
     */
    private void validateQty(Button minus, Button checkMark)
    {
        /* 1) printed quantity */
        if(db.ticketline.units < 0 || db.ticketline.units > db.ticketline.printed)
            minus.setVisibility(View.VISIBLE);
        else
            minus.setVisibility(View.INVISIBLE);

        /* 2) amount protection */
        if(db.ticketline.units >= 0 && db.ticketline.units < db.ticketline.printed+10)
            checkMark.setVisibility(View.INVISIBLE);
        else
            checkMark.setVisibility(View.VISIBLE);
    }

    private void showItemDetails() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_details);

        EditText price = dialog.findViewById(R.id.price);
        price.setText(db.ticketline.price);
        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher();
        // Seeded with the current price so the watcher's first change is measured against the
        // stored value.
        currencyTextWatcher.lastAmount = db.ticketline.price;
        price.addTextChangedListener(currencyTextWatcher);
        // The field cannot take focus, so the system keyboard never opens. The only input is the
        // on-screen KeyboardView, through the connection made below.
        price.setTextIsSelectable(false);
        price.setFocusable(false);
        InputConnection inputConnection = price.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboardView = dialog.findViewById(R.id.keyboard);
        keyboardView.setInputConnection(inputConnection);
        keyboardView.setExtended(true);
        // A zero price can always be typed. A nonzero price stays editable only if CFG_GUI_CHI is
        // not "F" and the operator has the item sell price right. Either check can cut the
        // keyboard off.
        if (db.ticketline.price.equals("0.00")) {
            if (preferences.getString("CFG_GUI_PRI", "").equals("F")) {}
        } else {
            if (preferences.getString("CFG_GUI_CHI", "").equals("F")) {
                keyboardView.clearInputConnection();
            }
            if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_SELL_PRICE)) {
                keyboardView.clearInputConnection();
            }
        }

        TextView qty = dialog.findViewById(R.id.qty);
        qty.setText(String.valueOf(db.ticketline.units));
        final Button qty_dec = dialog.findViewById(R.id.qty_dec);
        final Button qty_dec10 = dialog.findViewById(R.id.qty_dec10);
        final Button qty_inc = dialog.findViewById(R.id.qty_inc);
        final Button qty_inc10 = dialog.findViewById(R.id.qty_inc10);
        qty_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity decremented");
                // Zero is skipped: from 1 the count goes straight to -1, so these buttons never
                // turn a nonzero count into 0. Negative counts are allowed.
                if (db.ticketline.units == 1) {
                    db.ticketline.units = -1;
                } else {
                    db.ticketline.units--;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_dec10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity decremented 10");
                // Same zero skip in steps of ten: 10 goes to -10, while 5 goes to -5, since only
                // an exact 10 would land on 0.
                if (db.ticketline.units == 10) {
                    db.ticketline.units = -10;
                } else {
                    db.ticketline.units -= 10;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity incremented");
                // Mirror of the decrement rule: -1 goes to 1, never 0.
                if (db.ticketline.units == -1) {
                    db.ticketline.units = 1;
                } else {
                    db.ticketline.units++;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_inc10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity incremented 10");
                // -10 goes to 10, never 0. For example, -3 plus ten gives 7.
                if (db.ticketline.units == -10) {
                    db.ticketline.units = 10;
                } else {
                    db.ticketline.units += 10;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        validateQty(qty_dec, qty_dec10);
        // The attribute lookup takes its key from this field, so it must be set before the select.
        db.productAttribute.product_id = db.ticketline.product_id;
        final int attribute = db.selectProductAttributeWhereProductId();
        // A return of 0 is treated as an attribute row being loaded (see the same test in
        // showModGroup). Products with an attribute row cannot have their quantity changed here.
        if (attribute == 0) {
            qty_dec.setVisibility(View.INVISIBLE);
            qty_dec10.setVisibility(View.INVISIBLE);
            qty_inc.setVisibility(View.INVISIBLE);
            qty_inc10.setVisibility(View.INVISIBLE);
        }

        final Button item_functions = dialog.findViewById(R.id.item_functions);
        item_functions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a ticket id of 0, only the note entry is offered. Discount, tax type and
                // seat entries need a nonzero ticket id.
                if (db.ticket.id == 0) {
                    Context wrapper = new ContextThemeWrapper(pos, R.style.popup_menu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, item_functions);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.note);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            if (id == 1) {
                                pos.syslog("Note for ticketline " + db.ticketline.id);
                                promptNote();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                } else {
                    Context wrapper = new ContextThemeWrapper(pos, R.style.popup_menu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, item_functions);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.note);
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.discount);
                    if (preferences.getString("CFG_GUI_CTT", "").equals("T")) {
                        popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.product_tax_type);
                    }
                    if (preferences.getString("CFG_GUI_SEA", "").equals("T")) {
                        popupMenu.getMenu().add(Menu.NONE, 4, 4, R.string.seat_move);
                        popupMenu.getMenu().add(Menu.NONE, 5, 5, R.string.seat_share);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            // The note choice leaves the details dialog open under the note
                            // prompt. Every other choice dismisses it.
                            if (id == 1) {
                                pos.syslog("Note for ticketline " + db.ticketline.id);
                                promptNote();
                            }
                            if (id == 2) {
                                pos.syslog("Discount for ticketline " + db.ticketline.id);
                                promptItemDiscount();
                                dialog.dismiss();
                            }
                            if (id == 3) {
                                pos.syslog("Tax for ticketline " + db.ticketline.id);
                                promptItemTaxType();
                                dialog.dismiss();
                            }
                            if (id == 4) {
                                pos.syslog("Seat for ticketline " + db.ticketline.id);
                                restaurant.promptSeatMove();
                                dialog.dismiss();
                            }
                            if (id == 5) {
                                pos.syslog("Seat for ticketline " + db.ticketline.id);
                                restaurant.promptSeatShare();
                                dialog.dismiss();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });

        final Button remove = dialog.findViewById(R.id.remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Attribute 32: instant inventory product
                if (attribute == 0 && db.productAttribute.attribute == 32) {
                    trans.instantInventoryMode = Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_REMOVE;
                    inventory.instantInventory(db.ticketline.product_id, 1);
                } else {
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                }
            }
        });
        // Once a line has been printed it can no longer be removed from this dialog.
        if (db.ticketline.printed > 0) {
            remove.setVisibility(View.GONE);
        }

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lowPrice = "";
                EditText price = dialog.findViewById(R.id.price);
                String p = price.getText().toString();
                db.ticketline.price = pos.trans.validateAmount(p);
                // The product record is loaded by its id field, and this select overwrites
                // db.product with that product's row.
                db.product.id = db.ticketline.product_id;
                db.selectProductWhereId();
                // The warning applies only when the product has a positive buy price. A buy price
                // of 0 never warns. Prices are compared as integers from amountToInt, not as
                // strings.
                if (pos.trans.amountToInt(db.product.buy) > 0 &&
                    pos.trans.amountToInt(db.ticketline.price) < pos.trans.amountToInt(db.product.buy)) {
                    lowPrice = db.product.buy;
                }
                db.updateTicketlineWhereId();
                trans.updateTicketlineUnitsIterative();
                pos.syslog("Updated ticketline " + db.ticketline.id);
                showOrderDetails(true);
                dialog.dismiss();
                // The alert comes after the details dialog is dismissed and the order is redrawn,
                // so it is not hidden behind them.
                if (lowPrice.length() > 0) {
                    alert(pos.getString(R.string.below_product_buy) + " " + lowPrice);
                }
            }
        });

        price.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up so the next handler never sees it.
                // OK fires only on key up, which keeps it to one click per press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ok.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Back and outside touches are ignored. The dialog closes only through cancel, OK or
        // remove.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Edits db.ticketline.note in memory only. It is written when the caller saves the ticketline,
     * such as the item details OK.
     */
    public void promptNote() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_note);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EditText note = dialog.findViewById(R.id.editNote);
        note.setText(db.ticketline.note);
        note.requestFocus();

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.ticketline.note = note.getText().toString();
                hideKeyboard(view);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * Attribute values 1, 2, 4, 8, 16 and 32 are handled. Any other value does nothing.
     */
    private void showAttribute() {
        syslog("Attribute: " + db.productAttribute.attribute);
        switch (db.productAttribute.attribute) {
            case 1:
                // Serial number
                if (preferences.getString("CFG_HDW_BCS", "").equals("T")) {
                    trans.scanMode = Trans.ScanMode.SCAN_MODE_SERIAL;
                    promptScan(pos.getString(R.string.scan_serial), false);
                } else {
                    promptSerial();
                }
                break;
            case 2:
            case 4:
            case 8:
            case 16:
                // Weighed product
                scaleMode();
                // Any nonempty CFG_HDW_SCL sends the weight to promptScale. An empty one asks for
                // the weight by hand.
                if (!preferences.getString("CFG_HDW_SCL", "").equals("")) {
                    promptScale();
                } else {
                    promptWeight();
                }
                break;
            case 32:
                // Instant inventory
                trans.instantInventoryMode = Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_ADD;
                inventory.instantInventory(pos.db.ticketline.product_id, -1);
                break;
        }
    }

    /**
     * Maps the weighed attribute to its unit: 2 is 1 g, 4 is 10 g, 8 is 100 g and 16 is 1 kg.
     * Other values leave trans.scaleMode unchanged.
     */
    public void scaleMode() {
        switch (db.productAttribute.attribute) {
            case 2:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_1G;
                break;
            case 4:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_10G;
                break;
            case 8:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_100G;
                break;
            case 16:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_1KG;
                break;
        }
    }

    public void promptSerial() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_serial);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EditText serial = dialog.findViewById(R.id.editSerial);
        serial.requestFocus();

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                db.ticketlineAttribute.ticketline_id = db.ticketline.id;
                db.ticketlineAttribute.attribute = db.productAttribute.attribute;
                db.ticketlineAttribute.value = serial.getText().toString();
                db.insertTicketlineAttribute();
                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void promptWeight() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_weight);

        final EditText weight = dialog.findViewById(R.id.editWeight);
        weight.setTextIsSelectable(false);
        weight.setFocusable(false);
        InputConnection inputConnection = weight.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboardView = dialog.findViewById(R.id.keyboard);
        keyboardView.setInputConnection(inputConnection);
        keyboardView.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A weighed line cannot stay without a weight. Cancel removes it.
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // An empty weight removes the line, the same as cancel.
                if (weight.getText().length() > 0) {
                    ticketlineWeight(weight.getText().toString());
                } else {
                    trans.removeTicketlinesAndModsIterative();
                }
                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * ADD mode, started from showAttribute, drops the line when qty is nonzero. REMOVE mode,
     * started from the remove button, drops it only when qty is 0.
     */
    public void instantInventoryDone(int qty, String product_id) {
        if (trans.instantInventoryMode == Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_ADD) {
            if (qty != 0) {
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        }

        if (trans.instantInventoryMode == Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_REMOVE) {
            if (qty == 0) {
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        }
    }

    /**
     * Shows the modifier group at trans.modGroupListIndex, which must be inside modGroupList. Each
     * group either finishes itself or waits for OK, then moves to the next index. Recursion ends
     * after the last group.
     */
    private void showModGroup() {
        // An order of -1 marks an automatic group. All of its modifiers are added without asking.
        if (trans.modGroupList.get(trans.modGroupListIndex).order == -1) {
            pos.syslog("Automatic modifier group");
            db.mod.mod_group_id = trans.modGroupList.get(trans.modGroupListIndex).id;
            // A return of 0 means a modifier row is loaded into db.mod. selectModNext keeps
            // loading rows until it returns nonzero.
            if (db.selectModWhereModGroupId() == 0) {
                addModifierToTicket();
                while (db.selectModNext() == 0) {
                    addModifierToTicket();
                }
            }

            showOrderDetails(true);

            // The index is advanced before recursing, so each group is shown once.
            if (trans.modGroupListIndex + 1 < trans.modGroupList.size()) {
                trans.modGroupListIndex++;
                showModGroup();
            }
        } else {

            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.modifiers);

            TextView name = dialog.findViewById(R.id.name);
            name.setText(trans.modGroupList.get(trans.modGroupListIndex).name);

            TextView max = dialog.findViewById(R.id.max);
            // A max of 0 means no limit, so the limit line is hidden.
            if (trans.modGroupList.get(trans.modGroupListIndex).max != 0) {
                max.setText(pos.getString(R.string.max_modifiers) + trans.modGroupList.get(trans.modGroupListIndex).max);
            } else {
                max.setVisibility(View.GONE);
            }

            final LinearLayout layout = dialog.findViewById(R.id.checkboxes);
            db.mod.mod_group_id = trans.modGroupList.get(trans.modGroupListIndex).id;
            if (db.selectModWhereModGroupId() == 0) {
                CheckBox checkBox = new CheckBox(pos);
                checkBox.setTextColor(getResources().getColor(R.color.posngo_button_border));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                checkBox.setText(db.mod.name);
                checkBox.setPadding(0, 5, 0, 5);
                // The checkbox id holds the modifier id. OK uses it to reload the modifier.
                checkBox.setId(db.mod.id);
                layout.addView(checkBox);
                while (db.selectModNext() == 0) {
                    CheckBox next = new CheckBox(pos);
                    next.setTextColor(getResources().getColor(R.color.posngo_button_border));
                    next.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                    next.setText(db.mod.name);
                    next.setPadding(0, 5, 0, 5);
                    next.setId(db.mod.id);
                    layout.addView(next);
                }
            }

            Button cancel = dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Points db.ticketline back to the parent line so the removal starts there,
                    // not at whatever line it currently holds.
                    pos.db.ticketline.id = trans.modGroupTicketlineParent;
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                }
            });

            Button startOver = dialog.findViewById(R.id.start_over);
            startOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    pos.db.ticketline.id = trans.modGroupTicketlineParent;
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                    // Start over removes the line and its modifiers, then adds the product again,
                    // which runs its modifier groups from the start.
                    addProduct(trans.modGroupProductParent);
                }
            });

            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (trans.modGroupList.get(trans.modGroupListIndex).max != 0) {
                        int checked = 0;
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            // The cast assumes the layout holds only the checkboxes added above.
                            CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                            if (checkBox.isChecked()) {
                                checked++;
                            }
                        }
                        // Too many choices drops the whole parent line, not just the extra picks.
                        // For example, with max 2 and three boxes checked, the line is removed and
                        // the error is shown.
                        if (checked > trans.modGroupList.get(trans.modGroupListIndex).max) {
                            pos.db.ticketline.id = trans.modGroupTicketlineParent;
                            trans.removeTicketlinesAndModsIterative();
                            showOrderDetails(true);
                            confirmation(pos.getString(R.string.max_modifier_error));
                            return;
                        }
                    }
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                        if (checkBox.isChecked()) {
                            db.mod.id = checkBox.getId();
                            // db.mod still holds the last row from the listing loop, so each
                            // checked modifier is reloaded by id before it is added.
                            db.selectModWhereId();
                            addModifierToTicket();
                        }
                    }

                    showOrderDetails(true);

                    // The next group opens only after this OK. Cancel and start over do not
                    // continue the chain.
                    if (trans.modGroupListIndex + 1 < trans.modGroupList.size()) {
                        trans.modGroupListIndex++;
                        showModGroup();
                    }
                }
            });

            dialog.getWindow().setLayout(popup_width, popup_height);
            dialog.show();
        }
    }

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
                Trans.ModGroupTicketline modGroupTicketline = (Trans.ModGroupTicketline) trans.modGroupTicketline.clone();
                trans.modGroupList.add( modGroupTicketline );
                while ( 0 == db.selectModGroupNext() ) {
                    trans.modGroupTicketline.id = db.modGroup.id;
                    trans.modGroupTicketline.name = db.modGroup.name;
                    trans.modGroupTicketline.max = db.modGroup.max;
                    trans.modGroupTicketline.order = db.modGroup.order;
                    trans.modGroupTicketline.ticketline_id = db.ticketline.id;
                    Trans.ModGroupTicketline nextModGroupTicketline = (Trans.ModGroupTicketline) trans.modGroupTicketline.clone();
                    trans.modGroupList.add( nextModGroupTicketline );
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
            String elementName = list.get( position ).name;
            // A new view gets a holder stored in its tag, and a recycled view reuses that holder
            // instead of calling findViewById again.
            if ( null == view ) {
                LayoutInflater li = (LayoutInflater) context.
                        getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                view = li.inflate( R.layout.list_selector, parent, false );
                holder = new ViewHolderTenders();
                holder.textName = view.findViewById( R.id.textName );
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
            Button done = findViewById( R.id.done );
            done.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    showInvoices();
                } } );
            Button  invoicePrint = findViewById( R.id.invoice_print );
            invoicePrint.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    PrintReceipt task = new PrintReceipt( pos, 0, SCREEN_PAYMENTS );
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                } } );
            Button cashDrawer = findViewById( R.id.cash_drawer );
            cashDrawer.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    if ( trans.isOperatorAccess( Trans.OperatorAccess.OPERATOR_ACCESS_OPEN_DRAWER ) ) {
                        PrintReceipt task = new PrintReceipt( pos, 2, SCREEN_PAYMENTS );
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
            Button paymentFunctions = findViewById( R.id.payment_functions );
            paymentFunctions.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    promptGiftFunctions();
                } } );
            Button paymentCustomer = findViewById( R.id.payment_customer );
            paymentCustomer.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    promptPaymentCustomer();
                } } );
            // Fast orders have no customer, so the customer button is hidden for them.
            if ( db.ticket.customer_name.equals( pos.getString( R.string.invoice_fast_order ) ) ) {
                paymentCustomer.setVisibility( View.GONE );
            }
            ListView listTenders = findViewById( R.id.list_tenders );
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
            String payProductCode = preferences.getString( "CFG_GUI_PPC", "" );
            if ( ! payProductCode.equals( "" ) ) {
                promptPayProduct( payProductCode );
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
                // Without the order service bound no order is sent. The listener only logs the
                // result. A RemoteException is printed and the close goes on anyway.
                if ( null != serviceOrderBelvino ) try {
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
        ListView listPayments = findViewById( R.id.list_payments );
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

    // Prompts for the tendered amount, which defaults to the total due. Cash may be
    // rounded above or below the due amount by the rounding option. Total may also
    // be negative while returning values.
    public void promptPayment() {
        // A rounding value of 1 means no rounding. It is used when the option is empty, is not a
        // number, or the tender is not cash.
        int rounding = 1;

        if (db.payment.name.equals("cash")) {
            String roundingOption = preferences.getString("CFG_TND_RND", "");
            if (!roundingOption.equals(""))
                try { rounding = Integer.parseInt(roundingOption); } catch (Exception e) {}
        }

		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_amount);

        TextView label = dialog.findViewById(R.id.name);
        String name = pos.trans.paymentName(db.payment.name);

        // The tip note is left off on Belvino models, for the terminal tender, and when CFG_GUI_TIP
        // is "F".
        label.setText(name);
        // Add note to label for payment including tip
        if (!Build.MODEL.contains("Belvino")
        && !name.equals(pos.getString(R.string.tender_terminal))
        && preferences.getString("CFG_GUI_TIP", "").equals("F") == false)
            label.setText(label.getText() + pos.getString(R.string.payment_include_tip));

        // Round payment if cash
        String tender = trans.totalDue;
        if (db.payment.name.equals("cash") && rounding != 1) {
            // Rounding changes only the suggested tender and the label; totalDue itself is left as
            // it is.
            int dueCents = trans.amountToInt(trans.totalDue);
            int roundedCents = trans.round(dueCents, rounding);

            tender = trans.intToAmount(roundedCents);
            syslog("Cash rounding tender " + dueCents + " to " + roundedCents);
            if (roundedCents != dueCents)
                label.setText(name + " " + pos.getString(R.string.rounded_amount) + " " + tender);
        }

        final EditText amount = dialog.findViewById(R.id.amount);
        amount.setText(tender);

        final CurrencyTextWatcher currencyFormatter = new CurrencyTextWatcher();
        currencyFormatter.lastAmount = tender;
        amount.addTextChangedListener(currencyFormatter);

        // Disable EditText auto-keyboard and auto-text selection
        amount.setTextIsSelectable(false);
        // With focus and selection off, the text changes only through the dialog's KeyboardView,
        // which writes through this input connection.
        amount.setFocusable(false);

        // Input connection and keyboard to edit text
        InputConnection connection = amount.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(connection);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss(); }});

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 trans.totalPayment = trans.validateAmount(amount.getText().toString());
            	 dialog.dismiss();

                       // A zero amount is refused for every tender except cash. The prompt is
                       // already dismissed, so only the confirmation is shown.
                       if (!db.payment.name.equals("cash") && trans.amountToInt(trans.totalPayment) == 0) {
                    	   confirmation(pos.getString(R.string.zero_payment_error));
                 	  	   return;
                       }

                       // Belvino devices take every non-cash payment
                       if (Build.MODEL.contains("Belvino") && !db.payment.name.equals("cash")) {
                           SharedPreferences.Editor editor = pos.preferences.edit();
                           // The ticket id is saved so that postPaymentFragment can reload the
                           // ticket once the external payment returns.
                           editor.putInt("TICKET", db.ticket.id);
                           editor.commit();
                           taskPayBelvino = new PayBelvino(pos);
                           taskPayBelvino.payment(db.operator.login, String.valueOf(db.ticket.id), trans.totalPayment, db.payment.name);
                       }
                       // Payment gateways by tender name
                       else if (db.payment.name.equals("HLC")) {
                    	   taskPayHelcim = new PayHelcim(pos, db.operator.login,
                    			   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayHelcim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("PVT")) {
                    	   taskPayPivotal = new PayPivotal(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayPivotal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("SPN")) {
                    	   taskPaySpin = new PaySpin(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPaySpin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("SND")) {
                    	   taskPaySoundPayments = new PaySoundPayments(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPaySoundPayments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("PAX")) {
                           // Prompt for payment type when payment is PAX tender
                           final Dialog dialog = new PosngoDialog(pos);
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                           dialog.setContentView(R.layout.prompt_tender);

                           // Cancel button
                           Button cancel = dialog.findViewById(R.id.cancel);
                           cancel.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss(); }});

                           // Credit button for credit payments
                           Button credit = dialog.findViewById(R.id.credit);
                           credit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();
                                   taskPayPAX = new PayPAX(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "credit");
                                   taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           // Debit button for debit payments
                           Button debit = dialog.findViewById(R.id.debit);
                           debit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();
                                   taskPayPAX = new PayPAX(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "debit");
                                   taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           dialog.getWindow().setLayout(popup_width, popup_height);
                           // The tender choice can be left only through its buttons. Cancel starts
                           // no PAX task and posts nothing.
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.show();
                       }
                       else if (db.payment.name.equals("ING")) {
                    	   taskPayIngenico = new PayIngenico(pos, db.operator.login,
                                   String.valueOf(db.ticket.id), trans.totalPayment);
                    	   taskPayIngenico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                       }
                       else if (db.payment.name.equals("CLV")) {
                    	   taskPayClover = new PayClover(pos);
                    	   taskPayClover.payment(db.operator.login, String.valueOf(db.ticket.id), trans.totalPayment);
                       }
                       else if (db.payment.name.equals("BRD")) {
                           // Prompt for payment type when payment is BroadPOS tender
                           SharedPreferences.Editor editor = pos.preferences.edit();
                           // BroadPOS also saves the ticket id before its flow starts, like Belvino.
                           // PAX and the other gateways do not save it.
                           editor.putInt("TICKET", db.ticket.id);
                           editor.commit();

                           final Dialog dialog = new PosngoDialog(pos);
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                           dialog.setContentView(R.layout.prompt_tender);

                           // Cancel button
                           Button cancel = dialog.findViewById(R.id.cancel);
                           cancel.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss(); }});

                           // Credit button for credit payments
                           Button credit = dialog.findViewById(R.id.credit);
                           credit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();

                                   taskPayBroadPOS = new PayBroadPOS(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "credit");
                                   taskPayBroadPOS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           // Debit button for debit payments
                           Button debit = dialog.findViewById(R.id.debit);
                           debit.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   dialog.dismiss();

                                   taskPayBroadPOS = new PayBroadPOS(pos, db.operator.login,
                                           String.valueOf(db.ticket.id), trans.totalPayment, "debit");
                                   taskPayBroadPOS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }});

                           dialog.getWindow().setLayout(popup_width, popup_height);
                           // Cancel on this prompt starts no BroadPOS task, but the ticket id
                           // saved above stays in preferences.
                           dialog.setCancelable(false);
                           dialog.setCanceledOnTouchOutside(false);
                           dialog.show();
        			   }
                       else {
                           // The remaining tenders go through the tip step unless CFG_GUI_TIP is
                           // "F", in which case a zero tip is posted straight away.
                           if (preferences.getString("CFG_GUI_TIP", "").equals("F"))
                               postTipPayment("0.00", "");
                           else
                               promptTip();
                       }
               	  }
               
            });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Back and outside touches are ignored, so the dialog closes only through cancel or ok.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void promptTip() {
    	
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_tip);
        
        final EditText amount = dialog.findViewById(R.id.amount);
        Button change = dialog.findViewById(R.id.change_as_tip);

        final int paymentTotalAmount = trans.amountToInt(trans.totalPayment);
        final int paymentDueAmount = trans.amountToInt(trans.totalDue);
        // Overpayment is detected separately for each sign of the due. For due -1000 and payment
        // -1200, the change is -200.
        if (paymentDueAmount > 0 && paymentTotalAmount > paymentDueAmount ||
        	paymentDueAmount < 0 && paymentTotalAmount < paymentDueAmount) {
        	int paymentTotalChange = paymentTotalAmount - paymentDueAmount;
        	trans.totalChange = trans.intToAmount(paymentTotalChange);
        	
        	// Only credit and debit turn the whole overpayment into the tip. The field is locked
        	// and the change-as-tip button is hidden so the tip cannot be edited.
        	if (!db.payment.name.equals("credit") && !db.payment.name.equals("debit")) {
        		amount.setText("0.00"); }
        	else {
        		// Credit and debit overpayment is taken as tip
                amount.setText(trans.intToAmount(paymentTotalChange));
                amount.setEnabled(false);
                change.setVisibility(View.GONE); }}
        else {
        	amount.setText("0.00");
        	trans.totalChange = "0.00";
            change.setVisibility(View.GONE); }
        
        final CurrencyTextWatcher textWatcher = new CurrencyTextWatcher();
        textWatcher.lastAmount = amount.getText().toString();
        amount.addTextChangedListener(textWatcher);
        
        change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The watcher state is reset together with the text so the filled-in change
            	// becomes its new starting amount.
            	textWatcher.lastAmount = trans.totalChange;
            	amount.setText(trans.totalChange);
            	textWatcher.first = true;
        	}});

        // Disable EditText auto-keyboard and auto-text selection
        amount.setTextIsSelectable(false);
        amount.setFocusable(false);

        // Input connection and keyboard to edit text
        InputConnection connection = amount.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(connection);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss(); }});

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	String tip = ((EditText) dialog.findViewById(R.id.amount)).getText().toString();
            	dialog.dismiss();
            	postTipPayment(tip, ""); }});
        
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void postTipPayment(String tip, String reference) {
    	int rounding = 1;

        if (db.payment.name.equals("cash")) {
            String roundingOption = preferences.getString("CFG_TND_RND", "");
            if (!roundingOption.equals(""))
                try { rounding = Integer.parseInt(roundingOption); } catch (Exception e) {}
        }

        trans.totalPaymentTip = trans.validateAmount(tip);
        
    	int total = trans.amountToInt(trans.totalDue);
        int amount = trans.amountToInt(trans.totalPayment);
        int gratuity = trans.amountToInt(trans.totalPaymentTip);
        int change = 0;
        int payment = 0;
        
        // The tip may not exceed the tendered amount; the comparison flips for a negative due. The
        // tip prompt is opened again before the message, and nothing is posted.
        if (total > 0 && gratuity > amount ||
        	total < 0 && gratuity < amount) {
        	promptTip();
            message(pos.getString(R.string.tip_exceeds_payment));
        	return; }

        // Payment amount is due less tip
        // Change may be due if payment exceeds due without tip
        if (total > 0) {
            // The tip is taken out of the tendered amount first, and only the rest is compared
            // with the due. With due 1000, tendered 1500 and tip 200, the payment is 1300, so 300
            // becomes change and 1000 is stored.
            payment = amount - gratuity;
            if (payment > total) {            
                change = payment - total;
                payment = total;
                trans.totalPaymentAmount = trans.intToAmount(payment); }
            else {
                // For cash with rounding, a payment short of the due by no more than half a
                // rounding step counts as paying the full due. With rounding 5 and total 1002, a
                // payment of 1000 passes because 1000 + 5/2 = 1002 >= 1002, so 1002 is stored.
                if (db.payment.name.equals("cash") && rounding != 1 && payment + rounding/2 >= total) {
                    syslog("Cash rounding payment to " + total);
                    payment = total; }
                trans.totalPaymentAmount = trans.intToAmount(payment); }}
        else {
            payment = amount - gratuity;
            if (payment < total) {            
                change = total - payment;
                payment = total;
                trans.totalPaymentAmount = trans.intToAmount(payment); }
            else {
                // This mirrors the rounding tolerance for a negative due. With rounding 5, total
                // -1002 and payment -1000, the check -1000 - 2 <= -1002 holds, so -1002 is stored.
                if (db.payment.name.equals("cash") && rounding != 1 && payment - rounding/2 <= total) {
                    syslog("Cash rounding payment to " + total);
                    payment = total; }
                trans.totalPaymentAmount = trans.intToAmount(payment); }}

        // Ticket id 0 is a group payment
        if (db.ticket.id == 0) {
            if (total > 0 && change > 0) {
            	syslog("Change: " + trans.intToAmount(change));
            	confirmation(pos.getString(R.string.change_amount) + " " + trans.intToAmount(change)); }
            // A group payment (ticket id 0) is posted through groupPay with the amount and tip
            // worked out above, and no payment row is inserted here.
            groupPay.postGroupPayment(trans.totalPaymentAmount, trans.totalPaymentTip, reference, db.payment.name); }
        else {
            
            // insertPayment logs and stores these fields, so they must be set before it is called.
            db.payment.amount = trans.totalPaymentAmount;
            db.payment.tip = trans.totalPaymentTip;
            db.payment.reference = reference;
            insertPayment();

            // Change is reported only for a positive due. A negative due always leaves totalChange
            // at "0.00".
            if (total > 0 && change > 0) {
                if (db.payment.name.equals("cash") && rounding != 1) {
                    // Change is rounded only after the payment has been inserted, so this rounding
                    // never alters the stored amount.
                    int roundedTotal = trans.round(change, rounding);
                    syslog("Cash rounding change from " + change + " to " + roundedTotal);
                    change = roundedTotal; }
            	trans.totalChange = trans.intToAmount(change);
            	if (!preferences.getString("CFG_GUI_CHG", "").equals("F"))
            		confirmation(pos.getString(R.string.change_amount) + " " + trans.totalChange); }
            else {
                trans.totalChange = "0.00"; }

            showPaymentDetails(); }
    }

    /**
     * This is called after an external payment flow, when the in-memory ticket may no longer be
     * the one that was paid. The ticket and its payments are reloaded before the result is posted.
     */
    public void postPaymentFragment(int status, String operation, String amount, String tip, String reference, String tender) {
        // Reload the ticket saved before the external payment was started
        db.ticket.id = preferences.getInt("TICKET", -1);
        db.selectTicketWhereId();
        pos.syslog("Payment fragment retrieved ticket " + db.ticket.id);
        showPayments();
        postPayment(status, operation, amount, tip, reference, tender);
    }

    public void postPayment(int status, String operation, String amount, String tip, String reference, String tender) {
        // Any nonzero status shows the payment details and an alert, and posts nothing. Status -1
        // also updates the network status, and -3 opens the manual transaction prompt.
        if (status != 0) {
            showPaymentDetails();
            if (status == -1)
            	networkStatus(true);
            else
            	if (status == -3)
            		promptTransaction();
            
        	alert(operation); }
        else {
            // Override tip if tipping payments disabled
            if (preferences.getString("CFG_PAY_TIP", "").equals("F"))
                tip = trans.intToAmount(0);
        	
        	if (db.ticket.id == 0) {
        		// Group payment post
        		groupPay.postGroupPayment(amount, tip, reference, tender); }
        	else {
        		// On a negative due, amount beyond the due amount is moved to the tip
        		if (trans.totalDue != null) {
	        		// For a return with due -1000 and amount -1200, the amount becomes -1000 and
	        		// the tip becomes -200. A null totalDue skips this split entirely.
	        		int paymentAmount = trans.amountToInt(amount);
	        		int totalDue = trans.amountToInt(trans.totalDue);
	        		if (totalDue < 0 && paymentAmount < totalDue) {
	        			amount = trans.intToAmount(totalDue);
	        			tip = trans.intToAmount(paymentAmount - totalDue); }}
	            
	            db.payment.amount = amount;
	            db.payment.tip = tip;
	            db.payment.reference = reference;
	            db.payment.name = tender;
	            insertPayment();
	            
	            showPaymentDetails(); }}
    }

    private void insertPayment() {
        syslog("Payment amount: " + db.payment.amount);
        syslog("Payment tip: " + db.payment.tip);
        syslog("Payment reference: " + db.payment.reference);
        syslog("Payment name: " + db.payment.name);
        // A ticket whose status is not 0 gets neither a payment row nor a state change.
        if (db.ticket.status != 0) {
            pos.syslog("Payment not posted since ticket not open");
            return; }
        db.insertPayment();
        // Mark ticket state as paid
        db.ticket.state |= 2;
        db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
     }

    /**
     * Approved reveals the credit and debit buttons. Choosing one sets the tender name and reopens
     * the amount prompt for that tender.
     */
    public void promptTransaction() {
		final Dialog dialog = new PosngoDialog(pos);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_transaction);
        
        final Button credit = dialog.findViewById(R.id.credit);
        credit.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        		dialog.dismiss();
        		
        		db.payment.name = "credit";
        	    syslog("Payment type: " + db.payment.name);
        	    promptPayment();
           }
        });
        		
        final Button debit = dialog.findViewById(R.id.debit);
        debit.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        		dialog.dismiss();
        		
        		db.payment.name = "debit";
        	    syslog("Payment type: " + db.payment.name);
        	    promptPayment();
           }
        });
        
        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   dialog.dismiss();
           }
        });
				
        Button approved = dialog.findViewById(R.id.approved);
        approved.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                credit.setVisibility(View.VISIBLE);
                debit.setVisibility(View.VISIBLE); }
        });
        
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A status of 0 is treated as success and shows nothing.
     */
    public void printComplete(int status, String operation) {
        // Show alert for any error
        if (status != 0) {  
        	alert(operation); }
    }

    /**
     * Offers to add the product with this code to the current ticket. It does nothing if a line
     * with the same code is already on the ticket, or if a non-empty code matches no product.
     */
    public void promptPayProduct(String code) {
        int found=0;

        // The Db select calls read their key from the shared record, so ticket_id must be set
        // before the query. A result of 0 means a row was loaded into db.ticketline.
        pos.db.ticketline.ticket_id=pos.db.ticket.id;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            if (pos.db.ticketline.code.equals(code)) found=1;
            // The first row comes from the initial select and the rest from selectTicketlineNext,
            // so both rows need the same code test.
            while (pos.db.selectTicketlineNext() == 0) {
                if (pos.db.ticketline.code.equals(code)) found=1;
            }
        }

        // Stops a second line from being added for a code the ticket already holds.
        if(found==1) return;

        db.product.code = code;
        String description="";
        // With an empty code the product lookup is skipped and the dialog shows an empty
        // description.
        if(db.product.code.length()>0){
            // A non-zero result means no product matched the code, so no dialog is shown.
            if (db.selectProductWhereCode() != 0) return;
            description=db.product.name;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_pay_product);
        TextView nameTextView=dialog.findViewById(R.id.product);
        nameTextView.setText(description);
        Button cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                return;
            }
        });
        Button okButton = dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Fast-order tickets are recognised by their customer name being the localized
                // fast-order label. That decides which order screen is shown before the product is
                // added.
                if(db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
                    showFastOrder();
                } else {
                    showOrder();
                }

                addProduct(db.product.id);
                return;
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * Lets the operator hold or release the ticket's unprinted parent lines. Each checkbox's view
     * id is the ticketline id, so the OK handler can reload the line it stands for.
     */
    private void promptHolds() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_holds);
        TextView name = dialog.findViewById(R.id.name);
        name.setText(pos.getString(R.string.select_item_holds));
        final LinearLayout checkboxes = dialog.findViewById(R.id.checkboxes);

        db.ticketline.ticket_id = db.ticket.id;
        // The first matching line is handled here and the rest in the loop. A ticket with no
        // matching lines gives an empty list.
        if(db.selectTicketlineWhereTicketIdAndNotPrintedAndParent() == 0) {
            CheckBox holdCheckbox = new CheckBox(pos);
            holdCheckbox.setTextColor(getResources().getColor(R.color.posngo_button_border));
            holdCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
            holdCheckbox.setText(db.ticketline.name);
            holdCheckbox.setPadding(0,5,0,5);
            holdCheckbox.setId(db.ticketline.id);
            // Bit 0 of the ticketline state is the hold flag shown by the checkbox.
            if ((db.ticketline.state & 1) == 1) {
                holdCheckbox.setChecked(true);
            } else {
                holdCheckbox.setChecked(false);
            }
            checkboxes.addView(holdCheckbox);
            while (db.selectTicketlineNext() == 0) {
                CheckBox checkbox = new CheckBox(pos);
                checkbox.setTextColor(getResources().getColor(R.color.posngo_button_border));
                checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                checkbox.setText(db.ticketline.name);
                checkbox.setPadding(0,5,0,5);
                checkbox.setId(db.ticketline.id);
                if ((db.ticketline.state & 1) == 1) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
                checkboxes.addView(checkbox);
            }
        }

        Button cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int onHold=0;
                for(int i=0; i<checkboxes.getChildCount(); i++){
                    CheckBox holdCheckbox = (CheckBox) checkboxes.getChildAt(i);
                    // db.ticketline is one shared record that the list query left on its last row,
                    // so each line is reloaded by id before its state is changed.
                    db.ticketline.id = holdCheckbox.getId();
                    db.selectTicketlineWhereId();
                    if(holdCheckbox.isChecked()) {
                        onHold=1;
                        trans.setTicketlineStateIterative(1);
                    } else {
                        trans.clearTicketlineStateIterative(1);
                    }
                    showOrderDetails(true);
                }
                // The ticket's bit 0 is set if at least one line is held and cleared when none
                // are. Both branches write the new state back to the database.
                if(onHold!=0) {
                    db.ticket.state = db.ticket.state | 1;
                    db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
                } else {
                    db.ticket.state = db.ticket.state & ~1;
                    db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
                }
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * The screen code is passed to PrintOrder unchanged. When CFG_GUI_APO is "T", the order
     * printer (mode 0) is used straight away and no dialog is shown.
     */
    public void promptPrintOrder(final int screen) {

        if(preferences.getString("CFG_GUI_APO", "").equals("T")) {

            PrintOrder printOrder = new PrintOrder(pos, 0, screen);
            printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.prompt_print_order);
            Button done = dialog.findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    printOrderDone(screen);
                }
            });
            Button order_printer = dialog.findViewById(R.id.order_printer);
            order_printer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    PrintOrder printOrder = new PrintOrder(pos, 0, screen);
                    printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            Button receipt_printer = dialog.findViewById(R.id.receipt_printer);
            receipt_printer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    PrintOrder printOrder = new PrintOrder(pos, 1, screen);
                    printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            dialog.getWindow().setLayout(popup_width, popup_height);
            // The dialog can't be cancelled or closed by touching outside, so the operator must
            // pick one of its buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Screen codes: 0 stays on the current screen, 1 goes to invoices, 2 to fast order, 3 to
     * payments. Any other value does nothing.
     */
    public void printOrderDone(int screen) {
        switch(screen) {
            case 0:
                break;
            case SCREEN_INVOICES:
                showInvoices();
                break;
            case SCREEN_FAST_ORDER:
                showFastOrder();
                break;
            case SCREEN_PAYMENTS:
                showPayments();
                break;
        }
    }

    public void printShopOrderDone(int action) {
        if(action == 1) shopOrder.printShopOrderDone();
    }

    /**
     * After payment, this may open the drawer and show the change due, then offers the receipt
     * options.
     */
    private void promptPrintReceipt() {
        // CFG_TND_OPN is a comma-separated list of payment names that open the drawer. An empty
        // setting is skipped by the check below, so splitting "" to [""] never matches a payment.
        String[] openPayments=pos.preferences.getString("CFG_TND_OPN", "").split(",");
        boolean cashDrawer=false;
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) {
            db.payment.ticket_id=db.ticket.id;
            if(db.selectPaymentWhereTicketId() == 0){
                // One matching payment on the ticket is enough. The drawer is opened once
                // (PrintReceipt mode 2), however many payments match.
                if(Arrays.asList(openPayments).contains(db.payment.name)) cashDrawer=true;
                while(db.selectPaymentNext()==0){
                    if(Arrays.asList(openPayments).contains(db.payment.name)) cashDrawer=true;
                }
            }
            if(cashDrawer) {
                PrintReceipt printCashDrawer=new PrintReceipt(pos, 2, 0);
                printCashDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Display Change Amount
        if(apiAdapter!=null) {
            final String line1 = pos.getString(R.string.change);
            final String line2 = trans.totalChange;
            // The customer display calls run on a separate thread so they stay off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    apiAdapter.cfdSetBacklight(true);
                    apiAdapter.cfdClear();
                    apiAdapter.cfdSetLine(1, line1);
                    apiAdapter.cfdSetLine(2, line2);
                }
            }).start();
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_print);
        TextView name = dialog.findViewById(R.id.change);
        name.setText(pos.getString(R.string.change_amount) + " " + trans.totalChange);
        // On Belvino devices the change amount is not shown in this dialog.
        if (android.os.Build.MODEL.contains("Belvino")) name.setVisibility(View.GONE);
        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showInvoices();
                return;
            }
        });
        Button print = dialog.findViewById(R.id.invoice_print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printReceipt=new PrintReceipt(pos, 0, SCREEN_INVOICES);
                printReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        Button cash_drawer = dialog.findViewById(R.id.cash_drawer);
        cash_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printCashDrawer=new PrintReceipt(pos, 2, SCREEN_INVOICES);
                printCashDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // When the drawer opens automatically from CFG_TND_OPN, the manual drawer buttons are
        // hidden. They are also hidden on Belvino devices.
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) cash_drawer.setVisibility(View.GONE);
        if (android.os.Build.MODEL.contains("Belvino")) cash_drawer.setVisibility(View.GONE);

        Button print_drawer = dialog.findViewById(R.id.print_drawer);
        print_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printDrawer=new PrintReceipt(pos, 1, SCREEN_INVOICES);
                printDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) print_drawer.setVisibility(View.GONE);
        if (android.os.Build.MODEL.contains("Belvino")) print_drawer.setVisibility(View.GONE);

        Button text_receipt = dialog.findViewById(R.id.text_receipt);
        text_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptTextReceipt();
            }
        });
        // CFG_PRT_SMS "F" always hides the button. "C" hides it only when no customer is attached
        // (customer_id 0). Any other value shows it. CFG_PRT_EML below follows the same rule.
        if(preferences.getString("CFG_PRT_SMS", "").equals("F") || (preferences.getString("CFG_PRT_SMS", "").equals("C") && db.ticket.customer_id==0)) text_receipt.setVisibility(View.GONE);

        Button email_receipt = dialog.findViewById(R.id.email_receipt);
        email_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptEmailReceipt();
            }
        });
        if(preferences.getString("CFG_PRT_EML", "").equals("F") || (preferences.getString("CFG_PRT_EML", "").equals("C") && db.ticket.customer_id==0)) email_receipt.setVisibility(View.GONE);

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same screen codes as printOrderDone, plus 4, which opens the seat split prompt.
     */
    public void printReceiptDone(int screen) {
        switch(screen) {
            case 0:
                break;
            case SCREEN_INVOICES:
                showInvoices();
                break;
            case SCREEN_FAST_ORDER:
                showFastOrder();
                break;
            case SCREEN_PAYMENTS:
                showPayments();
                break;
            case SCREEN_SEAT_SPLIT:
                restaurant.promptSeatSplit(false, true);
                break;
        }
    }

    private void promptEmailReceipt() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_email_receipt);

        final EditText email = dialog.findViewById(R.id.editDestination);
        // The address is prefilled only when a customer is attached and has a non-empty email.
        if(db.ticket.customer_id!=0 && db.ticket.customer_email!=null && !db.ticket.customer_email.equals("")) {
            email.setText(db.ticket.customer_email);
        }

        Button cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destination = email.getText().toString();
                pos.hideKeyboard(v);
                dialog.dismiss();
                // An empty address closes the dialog without sending anything.
                if(destination.length()>0) {
                    HostReceipt hostReceipt = new HostReceipt(pos, pos.serial, pos.login, "email", destination, 2);
                    hostReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptTextReceipt() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_phone);

        final EditText phone = dialog.findViewById(R.id.phone);
        if(db.ticket.customer_id!=0 && db.ticket.customer_reference!=null && !db.ticket.customer_reference.equals("")) {
            phone.setText(db.ticket.customer_reference);
        }
        // The field takes no focus, so the system keyboard stays hidden. Input comes from the
        // dialog's KeyboardView, which writes through the field's InputConnection.
        phone.setTextIsSelectable(false);
        phone.setFocusable(false);

        InputConnection inputConnection= phone.onCreateInputConnection(new EditorInfo());
        final KeyboardView view = dialog.findViewById(R.id.keyboard);
        view.setInputConnection(inputConnection);
        view.setExtended(true);

        Button cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destination = phone.getText().toString();
                // CFG_GUI_CID is the required number length, and 0 (also the default) turns the
                // check off. For example, with "10", the entry "5551234" (7 characters) is
                // rejected. A non-numeric setting makes parseInt throw.
                int customerLength=Integer.parseInt(pos.preferences.getString("CFG_GUI_CID", "0"));
                if(customerLength!=0 && destination.length()>0 && destination.length()!=customerLength) {
                    pos.confirmation(pos.getString(R.string.customer_id_length_error));
                    // Returns before dismiss, so the dialog stays open for a correction.
                    return;
                }
                dialog.dismiss();
                if(destination.length()>0) {
                    HostReceipt hostReceipt = new HostReceipt(pos, pos.serial, pos.login, "sms", destination, 2);
                    hostReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void sendReceiptDone(int status, String error, int payment) {
        // For payment 1 the receipts prompt is reopened before the result message is shown.
        if (payment == 1) promptReceipts();
        if(status==0) {
            message(pos.getString(R.string.receipt_send_ok));
        } else {
            confirmation(error);
        }
    }

    /**
     * Back-office menu. Each action closes the menu first, then checks operator access where
     * needed.
     */
    public void promptInvoiceFunctions() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_functions);
        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button salesOrders = dialog.findViewById(R.id.invoice_sales_orders);
        salesOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                salesOrder.showSalesOrders();
            }
        });
        // Sales orders are shown only when CFG_GUI_SOR is "T", and the customer view only when
        // CFG_GUI_CUS is "C".
        if(!preferences.getString("CFG_GUI_SOR", "").equals("T")) salesOrders.setVisibility(View.GONE);
        Button customerView = dialog.findViewById(R.id.invoice_customer);
        customerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                trans.customerMode=Trans.CustomerMode.CUSTOMER_MODE_ADMIN;
                customer.promptCustomer();
            }
        });
        if(!preferences.getString("CFG_GUI_CUS", "").equals("C")) customerView.setVisibility(View.GONE);
        Button merge = dialog.findViewById(R.id.invoice_merge);
        merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                promptInvoice(0, 3, pos.getString(R.string.select_invoice_from));
            }
        });
        Button group = dialog.findViewById(R.id.invoice_group);
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                groupPay.promptInvoices();
            }
        });
        if (android.os.Build.MODEL.contains("Belvino")) group.setVisibility(View.GONE);
        Button void_button = dialog.findViewById(R.id.invoice_void);
        void_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_VOID)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                promptInvoice(0, 9, null);
            }
        });
        // Void and the drawer buttons are hidden only by an explicit "F", so an unset value shows
        // them.
        if(preferences.getString("CFG_GUI_VOD", "").equals("F")) void_button.setVisibility(View.GONE);
        Button cash_drawer = dialog.findViewById(R.id.cash_drawer);
        cash_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_OPEN_DRAWER)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                PrintReceipt printReceipt=new PrintReceipt(pos, 2, SCREEN_INVOICES);
                printReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(preferences.getString("CFG_GUI_DRW", "").equals("F")) cash_drawer.setVisibility(View.GONE);
        Button receipts = dialog.findViewById(R.id.invoice_receipts);
        receipts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptReceipts();
            }
        });
        Button reports = dialog.findViewById(R.id.reports);
        reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptReports();
            }
        });
        Button sync = dialog.findViewById(R.id.sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Demo mode blocks sync before the access check. Sync also refuses while any
                // ticket is still open.
                if(preferences.getBoolean("DEMO", false)) {
                    confirmation(pos.getString(R.string.demo_sync));
                    return;
                }
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_END_OF_DAY)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                if(trans.isOpenTickets()) {
                    confirmation(pos.getString(R.string.sync_open_ticket));
                } else {
                    confirmSync();
                }
            }
        });
        Button clock = dialog.findViewById(R.id.clock);
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptClock();
            }
        });
        Button inventoryMode = dialog.findViewById(R.id.inventory);
        inventoryMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_INVENTORY)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                // On Belvino devices the second screen is reset to its welcome view before inventory
                // mode starts. A RemoteException is only logged, and the switch to inventory goes
                // ahead.
                if(android.os.Build.MODEL.contains("Belvino")) {
                    if(serviceScreenBelvino != null && belvinoScreenShowing) {
                        belvinoScreenShowing=false;
                        try {
                            serviceScreenBelvino.displayWelcome("", null, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                inventory.showInventory();
                // The scan mode is set before startScan, so scans are taken as inventory input.
                trans.scanMode = Trans.ScanMode.SCAN_MODE_INVENTORY;
                startScan();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * Row adapter for discount lists that shows only each discount's name.
     */
    public class ArrayAdapterDiscount extends ArrayAdapter<Db.Discount> {
        private final Context context;
        private final List<Db.Discount> list;

        public ArrayAdapterDiscount(Context context, List<Db.Discount> list) {
            // -1 stands in for a layout resource. This adapter never uses it, because getView
            // inflates list_selector itself.
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = list.get(position).name;

            View rowView;
            ViewHolderDiscount holder;

            // Recycled rows keep their ViewHolderDiscount in the view tag, so findViewById runs
            // only once per row view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_selector, parent, false);

                holder = new ViewHolderDiscount();
                holder.textName = rowView.findViewById(R.id.textName);

                rowView.setTag(holder);
                convertView = rowView;
            } else {
                holder = (ViewHolderDiscount) convertView.getTag();
            }

            holder.textName.setText(name);

            return convertView;
        }
    }

    private void promptInvoice(final int status, final int operation, String question) {
        final Dialog dialog = new PosngoDialog(pos);
        // On Android, requestWindowFeature must be called before setContentView, so this order is
        // required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_list);

        TextView name = dialog.findViewById(R.id.name);
        if (question != null) {
            name.setText(question);
        } else {
            name.setVisibility(View.GONE);
        }

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_invoices = dialog.findViewById(R.id.list_invoices);
        List<Db.Ticket> tickets = new ArrayList<>();

        // Operation codes: 1 receipt reprint, 2 order reprint, 3 merge source, 4 merge target, 5
        // split source, 6 gift receipt, 7 email receipt, 8 text receipt, 9 void. Only 3 lists
        // tickets of every operator; all others list only the current operator's tickets.
        if (operation == 3) {
            db.ticket.operator_id = db.operator.id;
            db.ticket.status = status;
            if (db.selectTicketWhereStatus() == 0) {
                // db.ticket is a single shared row that each select and selectTicketNext
                // overwrites, so every row is cloned before the next fetch. A non-zero first
                // result leaves the list empty and the dialog shows no rows.
                tickets.add((Db.Ticket) db.ticket.clone());
                while (db.selectTicketNext() == 0) {
                    tickets.add((Db.Ticket) db.ticket.clone());
                }
            }
        } else {
            db.ticket.operator_id = db.operator.id;
            db.ticket.status = status;
            if (db.selectTicketWhereOperatorIdAndStatus() == 0) {
                tickets.add((Db.Ticket) db.ticket.clone());
                while (db.selectTicketNext() == 0) {
                    tickets.add((Db.Ticket) db.ticket.clone());
                }
            }
        }

        list_invoices.setAdapter(new ArrayAdapterInvoices(pos, tickets));
        list_invoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog is dismissed before acting, because several branches open another
                // dialog or show a confirmation.
                dialog.dismiss();

                if (operation == 1) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    // Only the id is taken from the list copy. selectTicketWhereId then reloads
                    // the full row into db.ticket, so the print task runs with the chosen ticket
                    // current and not whatever row the list walk left there.
                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintReceipt(pos, 0, SCREEN_INVOICES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 2) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintOrder(pos, 1, SCREEN_INVOICES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 3) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    // A ticket that already has payments can't be a merge source. The rule is
                    // checked before mergeTicketFrom is set, so a rejected pick leaves the earlier
                    // value in place.
                    if (trans.isTicketPayments(ticket.id)) {
                        confirmation(pos.getString(R.string.merge_payments_error));
                        return;
                    }

                    trans.mergeTicketFrom = ticket.id;
                    syslog("Ticket merge from: " + trans.mergeTicketFrom);

                    // The source is kept in trans.mergeTicketFrom, then the same dialog is
                    // reopened as operation 4 to pick the target from status 0 tickets. The outer
                    // dialog is already dismissed, so the new one is not stacked on it.
                    promptInvoice(0, 4, pos.getString(R.string.select_invoice_to));
                } else if (operation == 4) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    trans.mergeTicketTo = ticket.id;
                    syslog("Ticket merge to: " + trans.mergeTicketTo);

                    // The checks run in this order and each stops the merge with its own message.
                    // The same-ticket test comes first, so the operator and seat checks always
                    // compare two different tickets.
                    if (trans.mergeTicketTo == trans.mergeTicketFrom) {
                        confirmation(pos.getString(R.string.merge_same_error));
                        return;
                    }

                    if (trans.isTicketOperatorsDifferent()) {
                        confirmation(pos.getString(R.string.merge_operator_error));
                        return;
                    }

                    if (trans.isTicketSeatsMismatch()) {
                        confirmation(pos.getString(R.string.merge_seat_error));
                        return;
                    }

                    confirmMerge();
                } else if (operation == 5) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    if (trans.isTicketPayments(ticket.id)) {
                        confirmation(pos.getString(R.string.split_payments_error));
                        return;
                    }

                    trans.splitTicketFrom = ticket.id;
                    // The customer name is kept with the source id so the split flow can carry it
                    // over. restaurant.promptSeatSplit continues from here.
                    trans.splitTicketCustomer = ticket.customer_name;
                    syslog("Ticket split from: " + trans.splitTicketFrom);

                    restaurant.promptSeatSplit(true, false);
                } else if (operation == 6) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintReceiptGift(pos, SCREEN_INVOICES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 7) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    promptEmailReceipt();
                } else if (operation == 8) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    promptTextReceipt();
                } else if (operation == 9) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    confirmVoid();
                }
            }
        });

        // The size is set after the content view and before show, so every popup opens at the
        // shared popup_width by popup_height.
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void confirmMerge() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_confirm);

        TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_merge));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The merge runs after the dialog is dismissed, then the invoice list is redrawn
                // to show the result.
                trans.mergeTicket();

                showInvoices();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptOrderFunctions() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_order_functions);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button order_customer = dialog.findViewById(R.id.order_customer);
        order_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // customer_id 0 means the ticket has no customer yet: the customer prompt opens to
                // pick one. Otherwise the linked customer is loaded. Both paths set
                // CUSTOMER_MODE_ORDER_UPDATE first.
                if (db.ticket.customer_id == 0) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_ORDER_UPDATE;
                    customer.promptCustomer();
                } else {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_ORDER_UPDATE;
                    customer.customerGet(db.ticket.customer_id);
                }
            }
        });
        // A missing setting reads as "", which hides the button. Only the exact value "C" shows
        // the customer button.
        String customerConfig = preferences.getString("CFG_GUI_CUS", "");
        if (!customerConfig.equals("C")) {
            order_customer.setVisibility(View.GONE);
        }

        Button order_customer_history = dialog.findViewById(R.id.order_customer_history);
        order_customer_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                customer.customerGetHistory(db.ticket.customer_id);
            }
        });
        // History also needs a linked customer, since it is looked up by db.ticket.customer_id.
        if (!customerConfig.equals("C") || db.ticket.customer_id == 0) {
            order_customer_history.setVisibility(View.GONE);
        }

        Button order_discount = dialog.findViewById(R.id.order_discount);
        order_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptDiscount();
            }
        });

        Button order_split = dialog.findViewById(R.id.order_split);
        order_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // As with merging, a ticket with payments can't be split. The check runs before
                // splitTicketFrom is set.
                if (trans.isTicketPayments(db.ticket.id)) {
                    confirmation(pos.getString(R.string.split_payments_error));
                    return;
                }

                trans.splitTicketFrom = db.ticket.id;
                trans.splitTicketCustomer = db.ticket.customer_name;
                syslog("Ticket split from: " + trans.splitTicketFrom);

                restaurant.promptSeatSplit(true, false);
            }
        });
        // The split button is shown only when this setting is exactly "T".
        String seatConfig = preferences.getString("CFG_GUI_SEA", "");
        if (!seatConfig.equals("T")) {
            order_split.setVisibility(View.GONE);
        }

        Button order_move = dialog.findViewById(R.id.order_move);
        order_move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                restaurant.promptSectionStand();
            }
        });
        String tableConfig = preferences.getString("CFG_GUI_TBL", "");
        // Any non-empty value shows the move button; only an empty or missing setting hides it.
        if (tableConfig.equals("")) {
            order_move.setVisibility(View.GONE);
        }

        Button order_operator = dialog.findViewById(R.id.order_operator);
        order_operator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                promptOperator();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptOperator() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.operator));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = dialog.findViewById(R.id.list_selector);

        // Remember the current operator, the list walk below overwrites it
        int currentOperatorId = db.operator.id;
        List<Trans.OperatorInvoiceCount> operators = new ArrayList<>();

        if (db.selectOperator() == 0) {
            trans.operatorInvoiceCount.id = db.operator.id;
            trans.operatorInvoiceCount.login = db.operator.login;
            trans.operatorInvoiceCount.password = db.operator.password;
            trans.operatorInvoiceCount.name = db.operator.name;
            trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id);
            // trans.operatorInvoiceCount is one reused holder, so each filled row is cloned before
            // the next operator overwrites it.
            operators.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());
            while (db.selectOperatorNext() == 0) {
                trans.operatorInvoiceCount.id = db.operator.id;
                trans.operatorInvoiceCount.login = db.operator.login;
                trans.operatorInvoiceCount.password = db.operator.password;
                trans.operatorInvoiceCount.name = db.operator.name;
                trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id);
                operators.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());
            }
        }

        // The operator walk left db.operator on the last row. Restoring only the id and reloading
        // brings back every field of the logged-in operator, not just its id.
        db.operator.id = currentOperatorId;
        db.selectOperatorWhereId();

        list_selector.setAdapter(new ArrayAdapterOperator(pos, operators));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Trans.OperatorInvoiceCount operator = (Trans.OperatorInvoiceCount) adapterView.getItemAtPosition(position);

                // The current ticket is reassigned to the chosen operator and saved straight away.
                // The dialog has no further confirmation.
                pos.db.ticket.operator_id = operator.id;
                pos.db.updateTicketWhereId();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptDiscount() {
        // The access check runs before any query or dialog, so a denied operator only sees the
        // message.
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_DISCOUNT)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.discounts));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = dialog.findViewById(R.id.list_selector);

        List<Db.Discount> discounts = new ArrayList<>();

        if (db.selectDiscount() == 0) {
            discounts.add((Db.Discount) db.discount.clone());
            while (db.selectDiscountNext() == 0) {
                discounts.add((Db.Discount) db.discount.clone());
            }
        }

        list_selector.setAdapter(new ArrayAdapterDiscount(pos, discounts));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Db.Discount discount = (Db.Discount) adapterView.getItemAtPosition(position);

                // The list walk left db.discount on the last discount row, so the chosen row is
                // copied back field by field. calculateDiscount then runs with the selected
                // discount in db.discount.
                db.discount.id = discount.id;
                db.discount.product_id = discount.product_id;
                db.discount.code = discount.code;
                db.discount.name = discount.name;
                db.discount.amount = discount.amount;
                db.discount.percent = discount.percent;
                db.discount.tax_type_id = discount.tax_type_id;

                trans.calculateDiscount();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptItemDiscount() {
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_DISCOUNT)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.discounts));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = dialog.findViewById(R.id.list_selector);

        List<Db.Discount> discounts = new ArrayList<>();

        if (db.selectDiscount() == 0) {
            discounts.add((Db.Discount) db.discount.clone());
            while (db.selectDiscountNext() == 0) {
                discounts.add((Db.Discount) db.discount.clone());
            }
        }

        list_selector.setAdapter(new ArrayAdapterDiscount(pos, discounts));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Db.Discount discount = (Db.Discount) adapterView.getItemAtPosition(position);

                db.discount.id = discount.id;
                db.discount.product_id = discount.product_id;
                db.discount.code = discount.code;
                db.discount.name = discount.name;
                db.discount.amount = discount.amount;
                db.discount.percent = discount.percent;
                db.discount.tax_type_id = discount.tax_type_id;

                // Same selection flow as the order discount, but this calls calculateDiscountItem,
                // the item-level discount.
                trans.calculateDiscountItem();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptItemTaxType() {
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_TAX)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        SelectorItem selectorItem;
        List<SelectorItem> list = new ArrayList<>();
        // The list is built before the dialog is created. Each row gets a new SelectorItem,
        // because pos.db.taxType is overwritten by every fetch.
        if (pos.db.selectTaxType() == 0) {
            selectorItem = new SelectorItem();
            selectorItem.id = pos.db.taxType.id;
            selectorItem.name = pos.db.taxType.name;
            list.add(selectorItem);
            while (pos.db.selectTaxTypeNext() == 0) {
                selectorItem = new SelectorItem();
                selectorItem.id = pos.db.taxType.id;
                selectorItem.name = pos.db.taxType.name;
                list.add(selectorItem);
            }
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.product_tax_type));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = dialog.findViewById(R.id.list_selector);

        list_selector.setAdapter(new SelectorAdapter(pos, list));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selectorItem = (SelectorItem) adapterView.getItemAtPosition(position);

                // Only id and name were kept for the list, so the full tax type row is reloaded
                // before it is applied.
                db.taxType.id = selectorItem.id;
                db.selectTaxTypeWhereId();

                // The current ticket line takes the new tax type, with its name stored as the line
                // note. The line is written before trans.updateTicketlineTaxTypeIterative runs.
                db.ticketline.tax_type_id = db.taxType.id;
                db.ticketline.note = db.taxType.name;
                db.updateTicketlineWhereId();

                trans.updateTicketlineTaxTypeIterative();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * Receipt menu; the second argument to promptInvoice picks the kind: order 2, receipt 1, gift
     * 6, email 7, text 8.
     */
    private void promptReceipts() {

        final Dialog dialog = new PosngoDialog(pos);

        // requestWindowFeature must come before setContentView, or Android throws; every dialog
        // here follows that order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_receipts);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button invoice_print_order = dialog.findViewById(R.id.invoice_print_order);
        invoice_print_order.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 2,null);
            }
        });
        // An empty or missing CFG_PRT_ORD hides order printing.
        if (preferences.getString("CFG_PRT_ORD", "").equals("")) {
            invoice_print_order.setVisibility(View.GONE);
        }

        Button invoice_print_receipt = dialog.findViewById(R.id.invoice_print_receipt);
        invoice_print_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 1,null);
            }
        });

        Button invoice_print_gift_receipt = dialog.findViewById(R.id.invoice_print_gift_receipt);
        invoice_print_gift_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 6,null);
            }
        });

        Button invoice_print_terminal_receipt = dialog.findViewById(R.id.invoice_print_terminal_receipt);
        invoice_print_terminal_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Only PVT and ING start a reprint; any other value does nothing, and the button
                // is hidden below in that case.
                final String service = preferences.getString("CFG_PAY_MOD", "");
                if (service.equals("PVT")) {
                    taskPayPivotal = new PayPivotal(pos, "reprint");
                    taskPayPivotal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if(service.equals("ING")) {
                    taskPayIngenico = new PayIngenico(pos, "reprint");
                    taskPayIngenico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        if (!preferences.getString("CFG_PAY_MOD", "").equals("PVT") && !preferences.getString("CFG_PAY_MOD","").equals("ING")) {
            invoice_print_terminal_receipt.setVisibility(View.GONE);
        }
        // On any model whose name contains "Belvino", the terminal reprint is hidden even if PVT or
        // ING is configured.
        if(Build.MODEL.contains("Belvino")){
            invoice_print_terminal_receipt.setVisibility(View.GONE);
        }

        Button invoice_email_receipt = dialog.findViewById(R.id.invoice_email_receipt);
        invoice_email_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 7,null);
            }
        });
        // Email and text receipts are hidden only when the flag is exactly "F"; a missing or empty
        // value leaves them shown.
        if (preferences.getString("CFG_PRT_EML", "").equals("F")) {
            invoice_email_receipt.setVisibility(View.GONE);
        }
        Button invoice_text_receipt = dialog.findViewById(R.id.invoice_text_receipt);
        invoice_text_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 8,null);
            }
        });
        if (preferences.getString("CFG_PRT_SMS", "").equals("F")) {
            invoice_text_receipt.setVisibility(View.GONE);
        }

        // The size is set after the content view and before show so that all popups share
        // popup_width by popup_height.
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    private void promptReports() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reports);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button report_sales_summary = dialog.findViewById(R.id.report_sales_summary);
        report_sales_summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // The access check runs after the menu is closed, so a denied operator sees only
                // the access-denied message.
                if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_SALES_REPORT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                // Report types 1 and 2 pass operator id 0 and a null name, while types 3, 4 and 6
                // pass the current operator.
                final PrintReport taskPrintReport = new PrintReport(pos, 1, 0, null);
                taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button report_sales_detail = dialog.findViewById(R.id.report_sales_detail);
        report_sales_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_SALES_REPORT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                final PrintReport taskPrintReport = new PrintReport(pos, 2, 0, null);
                taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button report_operator_sales_summary = dialog.findViewById(R.id.report_operator_sales_summary);
        report_operator_sales_summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_OPERATOR_SALES_REPORT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                final PrintReport taskPrintReport = new PrintReport(pos, 3, db.operator.id, db.operator.name);
                taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button report_operator_sales_detail = dialog.findViewById(R.id.report_operator_sales_detail);
        report_operator_sales_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_OPERATOR_SALES_REPORT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                final PrintReport taskPrintReport = new PrintReport(pos, 4, db.operator.id, db.operator.name);
                taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button order_printer_report = dialog.findViewById(R.id.report_order_printer);
        order_printer_report.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // The order printer report is gated by the operator sales report access, not the
                // sales report access.
                if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_OPERATOR_SALES_REPORT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                final PrintReport taskPrintReport = new PrintReport(pos, 6, db.operator.id, db.operator.name);
                taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (preferences.getString("CFG_PRT_ORD", "").equals("")) {
            order_printer_report.setVisibility(View.GONE);
        }

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    private void promptClock() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_clock);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button clock_in = dialog.findViewById(R.id.clock_in);
        clock_in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                confirmClockIn();
            }
        });

        Button clock_out = dialog.findViewById(R.id.clock_out);
        clock_out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                confirmClockOut();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    public void confirmClockIn() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        final TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_clock_in));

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
                HostClock hostClock = new HostClock(pos, pos.serial, pos.login, "clockin");
                // operator_id must be set before executeOnExecutor, because the task may start
                // running as soon as it is queued.
                hostClock.operator_id = db.operator.id;
                hostClock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Back and outside taps are disabled, so only Cancel or OK can close this confirmation.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Code 0 means success; any other code shows the host message instead of the standard text.
     */
    public void clockInDone(int code, String message) {
        if (code != 0) {
            confirmation(message);
            return;
        }
        confirmation(pos.getString(R.string.clock_in_ok));
    }

    public void confirmClockOut() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        final TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_clock_out));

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
                HostClock hostClock = new HostClock(pos, pos.serial, pos.login, "clockout");
                hostClock.operator_id = db.operator.id;
                hostClock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    public void clockOutDone(int code, String message, List<HostClock.Clock> clockList) {
        if (code != 0) {
            confirmation(message);
            return;
        }
        confirmation(pos.getString(R.string.clock_out_ok));
        // The clock-out report, type 5, prints only after a successful clock-out and needs
        // clockList set before execution starts.
        final PrintReport taskPrintReport = new PrintReport(pos, 5, db.operator.id, db.operator.name);
        taskPrintReport.clockList = clockList;
        taskPrintReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clockListDone(int code, String message, List<HostClock.Clock> clockList) {
        if (code != 0) {
            confirmation(message);
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        final TextView clock_list_header = dialog.findViewById(R.id.selector_header);
        clock_list_header.setText(pos.getString(R.string.clock_list));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView list_selector = dialog.findViewById(R.id.list_selector);
        // Each clock is cloned so the adapter works on copies, and changes made through the list
        // do not reach the caller's clockList.
        List<HostClock.Clock> copyClockList = new ArrayList<>();
        for (HostClock.Clock  clock : clockList) {
            copyClockList.add((HostClock.Clock)clock.clone());
        }
        ArrayAdapterClock adapter = new ArrayAdapterClock(pos, copyClockList);
        list_selector.setAdapter(adapter);

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    private void promptPrinter() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_printer);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button printer_internal = dialog.findViewById(R.id.printer_internal);
        printer_internal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // PRINTER_RCT records the receipt printer choice: "0" internal, "1" primary, "2"
                // alternate. apply writes it in the background.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PRINTER_RCT", "0");
                editor.apply();
            }
        });
        // The internal printer is offered only when an apiAdapter exists or the model name
        // contains "Belvino".
        if (apiAdapter == null && !Build.MODEL.contains("Belvino")) {
            printer_internal.setVisibility(View.GONE);
        }

        Button printer_primary = dialog.findViewById(R.id.printer_primary);
        printer_primary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PRINTER_RCT", "1");
                editor.apply();
            }
        });
        // Primary and alternate are hidden when their configured address, CFG_PRT_RCT or
        // CFG_PRT_RCT2, is empty or missing.
        if (preferences.getString("CFG_PRT_RCT", "").equals("")) {
            printer_primary.setVisibility(View.GONE);
        }

        Button printer_alternate = dialog.findViewById(R.id.printer_alternate);
        printer_alternate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PRINTER_RCT", "2");
                editor.apply();
            }
        });
        if (preferences.getString("CFG_PRT_RCT2", "").equals("")) {
            printer_alternate.setVisibility(View.GONE);
        }

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    private void promptScreenMode() {

        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_screen_mode);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button screen_mode_invoices = dialog.findViewById(R.id.screen_mode_invoices);
        screen_mode_invoices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                // SCREEN_MODE is "I" for invoices and "R" for restaurant.
                editor.putString("SCREEN_MODE", "I");
                editor.apply();
            }
        });

        Button screen_mode_restaurant = dialog.findViewById(R.id.screen_mode_restaurant);
        screen_mode_restaurant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("SCREEN_MODE", "R");
                editor.apply();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

    }

    private void promptGiftFunctions() {
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_payment_functions);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button card_gift_balance = dialog.findViewById(R.id.card_gift_balance);
        card_gift_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // cardTransaction is stored on trans before the scan starts, so the operation is
                // already set when a card result comes back.
                trans.cardTransaction = "giftbalance";
                // Only "T" uses the hardware scanner prompt; any other value falls back to the
                // camera QR scan.
                if (preferences.getString("CFG_HDW_BCG", "").equals("T")) {
                    trans.scanMode = Trans.ScanMode.SCAN_MODE_CARD;
                    promptScan(pos.getString(R.string.scan_card), true);
                } else {
                    trans.cameraMode = Trans.CameraMode.CAMERA_MODE_SCAN;
                    getCamera();
                }
            }
        });

        Button card_gift_increment = dialog.findViewById(R.id.card_gift_increment);
        card_gift_increment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                trans.cardTransaction = "giftincrement";
                if (preferences.getString("CFG_HDW_BCG", "").equals("T")) {
                    trans.scanMode = Trans.ScanMode.SCAN_MODE_CARD;
                    promptScan(pos.getString(R.string.scan_card), true);
                } else {
                    trans.cameraMode = Trans.CameraMode.CAMERA_MODE_SCAN;
                    getCamera();
                }
            }
        });

        Button card_gift_decrement = dialog.findViewById(R.id.card_gift_decrement);
        card_gift_decrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                trans.cardTransaction = "giftdecrement";
                if (preferences.getString("CFG_HDW_BCG", "").equals("T")) {
                    trans.scanMode = Trans.ScanMode.SCAN_MODE_CARD;
                    promptScan(pos.getString(R.string.scan_card), true);
                } else {
                    trans.cameraMode = Trans.CameraMode.CAMERA_MODE_SCAN;
                    getCamera();
                }
            }
        });
        Button scannerButton = dialog.findViewById(R.id.scanner);
        scannerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The toggle runs on its own thread so the UI thread does not wait on the reader
                // call; syslog is therefore called off the UI thread here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(apiAdapter.isBarCodeReaderEnabled()){
                            syslog("Elo scanner disabled");
                            apiAdapter.setBarCodeReaderEnabled(false);
                        }else {
                            syslog("Elo scanner enabled");
                            apiAdapter.setBarCodeReaderEnabled(true);
                        }
                    }
                }).start();

            }
        });
        // The button is hidden when apiAdapter is null or on the two listed Elo models, so the
        // toggle handler can only be reached with a non-null apiAdapter.
        if (apiAdapter == null || Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15")) {
            scannerButton.setVisibility(View.GONE);
        }
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void getCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            syslog("CAMERA permission granted");
            // Only picture and scan modes act; any other camera mode does nothing.
            switch (trans.cameraMode) {
                case CAMERA_MODE_PICTURE:
                    CameraCapture cameraCapture = new CameraCapture(this);
                    cameraCapture.captureImage();
                    break;
                case CAMERA_MODE_SCAN:
                    cameraScan();
                    break;
                default:
                    break;
            }
        } else {
            syslog("CAMERA permission requested");
            // When Android says a rationale should be shown (access was denied before), the camera
            // error tells why, and access is asked for again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                confirmation(pos.getString(R.string.camera_error));
            }
            String[] permissions = new String[] {Manifest.permission.CAMERA};
            // Request code 1 must match the case in onRequestPermissionsResult, which resumes
            // the same camera mode once access is granted.
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty if the request is interrupted, so its length is
                // checked first; an empty or denied result shows the camera error.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    syslog("CAMERA permission request granted");
                    switch (trans.cameraMode) {
                        case CAMERA_MODE_PICTURE:
                            CameraCapture cameraCapture = new CameraCapture(this);
                            cameraCapture.captureImage();
                            break;
                        case CAMERA_MODE_SCAN:
                            cameraScan();
                            break;
                        default:
                            break;
                    }
                } else {
                    confirmation(pos.getString(R.string.camera_error));
                }
                break;
            }
        }
    }

    /**
     * The captured image is passed straight to customer, which must already be set.
     */
    public void cameraCaptureDone(Bitmap bitmap) {
        customer.customerCameraCaptureDone(bitmap);
    }

    public void cameraScan() {
        // This replaces the whole activity layout with the scanner, so the normal screen comes
        // back only through showPayments.
        setContentView(R.layout.scanner);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // Only QR codes are decoded; other barcode formats are ignored by this scanner.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        DefaultDecoderFactory factory = new DefaultDecoderFactory(formats, null, null);
        barcodeScannerView.getBarcodeView().setDecoderFactory(factory);
        barcodeScannerView.resume();
        // decodeSingle delivers at most one result to callback and then stops decoding.
        barcodeScannerView.decodeSingle(callback);
        // Give up scanning after 30 seconds and go back to the payments screen
        final Runnable r= new Runnable()
        {
            public void run()
            {
                // barcodeHandler doubles as the "still scanning" flag: once it is null the timeout
                // does nothing, so whatever ends the scan first should clear it to keep this from
                // pausing the view and switching screens.
                if(barcodeHandler != null) {
                    barcodeHandler.removeCallbacksAndMessages(null);
                    barcodeHandler = null;
                    barcodeScannerView.pause();
                    showPayments();
                }
            }
        };
        barcodeHandler = new Handler();
        // 30000 ms gives the 30-second limit; the no-argument Handler posts to the looper of the
        // thread that called cameraScan.
        barcodeHandler.postDelayed(r,30000);
    }

    /**
     * The scanned number is kept on trans for the later callbacks. A gift load goes straight to
     * the amount prompt. Gift use and balance both ask the host for the balance first, and
     * giftBalanceDone then branches on cardTransaction. Any other cardTransaction value only
     * stores the number.
     */
    private void scanCard(String cardNumber){
        trans.cardNumber = cardNumber;
        if (trans.cardTransaction.equals("giftincrement")) {
            promptGiftAmount(null);
        } else if (trans.cardTransaction.equals("giftdecrement")) {
            HostCard task = new HostCard(pos, pos.serial, pos.login, "giftbalance");
            task.card = trans.cardNumber;
            task.amount = trans.cardAmount;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (trans.cardTransaction.equals("giftbalance")) {
            HostCard task = new HostCard(pos, pos.serial, pos.login, "giftbalance");
            task.card = trans.cardNumber;
            task.amount = trans.cardAmount;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void promptGiftAmount(String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        // requestWindowFeature must come before setContentView; Android refuses window features
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        final EditText num = dialog.findViewById(R.id.amount);

        // A null amount leaves the field empty; otherwise it is prefilled, as giftBalanceDone does
        // with a capped amount.
        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        // The watcher is seeded after any prefill, so it starts from the text already shown rather
        // than from an empty field.
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        // The field cannot take focus, so the system keyboard stays closed. Input arrives only
        // from the dialog's KeyboardView through this InputConnection.
        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            // The amount is stored on trans before the task starts, because the *Done callback
            // reads it back from trans to book the payment and print the receipt. Cancel stores
            // nothing.
            public void onClick(View v) {
                EditText num = dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                trans.cardAmount = amount;

                if (trans.cardTransaction.equals("giftincrement")) {
                    HostCard task = new HostCard(pos, pos.serial, pos.login, trans.cardTransaction);
                    // Load and use send different trans_type codes. A cardTransaction other than
                    // these two sends no request.
                    task.trans_type = "L";
                    task.operator_id = db.operator.id;
                    task.card = trans.cardNumber;
                    task.amount = trans.cardAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (trans.cardTransaction.equals("giftdecrement")) {
                    HostCard task = new HostCard(pos, pos.serial, pos.login, trans.cardTransaction);
                    task.trans_type = "S";
                    task.operator_id = db.operator.id;
                    task.card = trans.cardNumber;
                    task.amount = trans.cardAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // The size is set on the window after setContentView and before show, so every prompt
        // opens at popup_width by popup_height.
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void giftIncrementDone(int result, String message, String name, String card_balance) {
        // A non-zero result shows the host's message and books nothing.
        if (result != 0) {
            confirmation(message);
            return;
        }

        // The payment fields are filled before insertPayment, and showPayments runs after it so
        // the list includes the new row.
        db.payment.amount = "-" + trans.cardAmount; // loading gift cards is payment (negative amount) that increases card balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "gift_card_load";
        insertPayment();
        showPayments();

        // The receipt prints on a background thread while the confirmation is shown.
        PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, name, trans.cardAmount, card_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
        confirmation(message2);
    }

    public void giftDecrementDone(int result, String message, String name, String card_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        db.payment.amount = trans.cardAmount; // using gift cards is payment that decreases card balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "gift_card";
        insertPayment();
        showPayments();

        PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, name, trans.cardAmount, card_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
        confirmation(message2);
    }

    public void giftBalanceDone(int result, String message, String card_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // For a gift payment, the prompt is prefilled with the smaller of the card balance and the
        // total due. A card holding less than the total prefills its whole balance; one holding
        // more prefills just the total.
        if (trans.cardTransaction.equals("giftdecrement")) { // prompt for amount using balance
            int balanceCents = trans.amountToInt(card_balance);
            int dueCents = trans.amountToInt(trans.totalDue);
            String amount = trans.intToAmount(Math.min(balanceCents, dueCents));
            promptGiftAmount(amount);
        } else { // print gift card balance
            PrintGift print = new PrintGift(pos, trans.cardTransaction, trans.cardNumber, null, null, card_balance);
            print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            String message2 = pos.getString(R.string.card_gift_balance_amount) + " " + card_balance;
            confirmation(message2);
        }
    }

    /**
     * Customer options for the current ticket. A customer_id of 0 means no customer is attached.
     */
    private void promptPaymentCustomer() {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_payment_customer);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button customer = dialog.findViewById(R.id.customer);
        customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Both branches set the same mode. With no customer the operator is asked to pick
                // one; otherwise the attached customer is fetched.
                if (db.ticket.customer_id == 0) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_PAYMENT_UPDATE;
                    MainActivity.this.customer.promptCustomer();
                } else {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_PAYMENT_UPDATE;
                    MainActivity.this.customer.customerGet(db.ticket.customer_id);
                }
            }
        });

        Button account_balance = dialog.findViewById(R.id.account_balance);
        account_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountbalance";
                HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The account and loyalty requests send db.ticket.customer_id, so their buttons are hidden
        // when no customer is attached.
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_balance.setVisibility(View.GONE);
        }

        Button account_payment = dialog.findViewById(R.id.account_payment);
        account_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountpayment";
                promptAccountAmount(null);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_payment.setVisibility(View.GONE);
        }

        Button account_charge = dialog.findViewById(R.id.account_charge);
        account_charge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.accountTransaction = "accountcharge";
                // A charge prefills the total due, while an account payment starts with an empty
                // field.
                promptAccountAmount(trans.totalDue);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            account_charge.setVisibility(View.GONE);
        }

        Button loyalty_balance = dialog.findViewById(R.id.loyalty_balance);
        loyalty_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                trans.loyaltyTransaction = "loyaltybalance";
                HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, trans.loyaltyTransaction);
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            loyalty_balance.setVisibility(View.GONE);
        }
        // The preference must be exactly "T". A missing key reads as "" and hides the button.
        // Either this check or the customer check alone is enough to hide it.
        if (!preferences.getString("CFG_GUI_LOY", "").equals("T")) { // hide if gui loyalty is turned off
            loyalty_balance.setVisibility(View.GONE);
        }

        Button loyalty_redeem = dialog.findViewById(R.id.loyalty_redeem);
        loyalty_redeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The request sent is a balance query, while loyaltyTransaction is set to redeem.
                // loyaltyBalanceDone uses that value to open the redeem amount prompt instead of
                // just showing the balance.
                trans.loyaltyTransaction = "loyaltyredeem";
                HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, "loyaltybalance");
                task.operator_id = db.operator.id;
                task.customer_id = db.ticket.customer_id;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (db.ticket.customer_id == 0) { // hide if no customer
            loyalty_redeem.setVisibility(View.GONE);
        }
        if (!preferences.getString("CFG_GUI_LOY", "").equals("T")) { // hide if gui loyalty is turned off
            loyalty_redeem.setVisibility(View.GONE);
        }

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptAccountAmount(String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        final EditText num = dialog.findViewById(R.id.amount);

        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText num = dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                // The amount is stored on trans even when accountTransaction matches neither
                // branch and no request is sent.
                trans.accountAmount = amount;

                if (trans.accountTransaction.equals("accountpayment")) {
                    HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.accountAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (trans.accountTransaction.equals("accountcharge")) {
                    HostAccount task = new HostAccount(pos, pos.serial, pos.login, trans.accountTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.accountAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void accountPaymentDone(int result, String message, String name, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // An account payment is booked as a negative amount, the reverse of a charge.
        db.payment.amount = "-" + trans.accountAmount; // account payment decreases customer balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "account_payment";
        insertPayment();
        showPayments();

        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, name, trans.accountAmount, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    public void accountChargeDone(int result, String message, String name, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // A charge is booked as a positive amount under the name "account".
        db.payment.amount = trans.accountAmount; // account charge increases customer balance
        db.payment.tip = "0.00";
        db.payment.reference = name;
        db.payment.name = "account";
        insertPayment();
        showPayments();

        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, name, trans.accountAmount, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    public void accountBalanceDone(int result, String message, String account_balance) {
        if (result != 0) {
            confirmation(message);
            return;
        }

        // A balance query prints and confirms only; no payment is booked.
        PrintAccount print = new PrintAccount(pos, trans.accountTransaction, db.ticket.customer_name, null, null, account_balance);
        print.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String message2 = pos.getString(R.string.account_balance_amount) + " " + account_balance;
        confirmation(message2);
    }

    private void promptLoyaltyAmount(String points_balance, String amount_balance, String amount) {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_amount);

        TextView name = dialog.findViewById(R.id.name);
        // The label above the amount field shows the loyalty balance passed in as amount_balance.
        name.setText(pos.getString(R.string.loyalty_balance_amount) + " " + amount_balance);

        final EditText num = dialog.findViewById(R.id.amount);

        if (amount != null) {
            num.setText(amount);
        }

        CurrencyTextWatcher currency = new CurrencyTextWatcher();
        currency.lastAmount = num.getText().toString();
        num.addTextChangedListener(currency);

        num.setTextIsSelectable(false);
        num.setFocusable(false);

        InputConnection ic = num.onCreateInputConnection(new EditorInfo());

        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText num = dialog.findViewById(R.id.amount);
                String amount = num.getText().toString();

                dialog.dismiss();

                trans.loyaltyAmount = amount;

                // Only a redeem sends a request. Any other loyaltyTransaction value just stores
                // the amount.
                if (trans.loyaltyTransaction.equals("loyaltyredeem")) {
                    HostLoyalty task = new HostLoyalty(pos, pos.serial, pos.login, trans.loyaltyTransaction);
                    task.operator_id = db.operator.id;
                    task.customer_id = db.ticket.customer_id;
                    task.amount = trans.loyaltyAmount;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void loyaltyEarnDone(int result, String hostMessage, String card, String points, String points_balance, String amount_balance) {
        // The receipt prompt runs before the result check, so it appears even when the earn
        // request failed.
        promptPrintReceipt();

        if (result != 0) {
            confirmation(hostMessage);
            return;
        }

        String message = "";
        message += pos.getString(R.string.loyalty_points_earned);
        message += " ";
        message += points;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_points);
        message += " ";
        message += points_balance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_amount);
        message += " ";
        message += amount_balance;
        confirmation(message);
    }

    public void loyaltyRedeemDone(int result, String hostMessage, String card, String points, String points_balance, String amount_balance) {
        if (result != 0) {
            confirmation(hostMessage);
            return;
        }

        db.payment.amount = trans.loyaltyAmount; // loyalty redeem decreases customer balance
        db.payment.tip = "0.00";
        // The payment reference is the card value from the host reply, not a name as in the gift
        // and account flows.
        db.payment.reference = card;
        db.payment.name = "points";
        insertPayment();
        showPayments();

        String message = "";
        message += pos.getString(R.string.loyalty_points_redeemed);
        message += " ";
        message += points;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_points);
        message += " ";
        message += points_balance;
        message += "\n\n";
        message += pos.getString(R.string.loyalty_balance_amount);
        message += " ";
        message += amount_balance;
        confirmation(message);
    }

    public void loyaltyBalanceDone(int result, String hostMessage, String points_balance, String amount_balance) {
        if (result != 0) {
            confirmation(hostMessage);
            return;
        }

        // The redeem amount is capped at the smaller of the loyalty amount balance and the total
        // due, the same rule the gift card flow applies.
        if (trans.loyaltyTransaction.equals("loyaltyredeem")) { // prompt for amount using balance
            int balanceAmount = trans.amountToInt(amount_balance);
            int dueAmount = trans.amountToInt(trans.totalDue);
            int amount = Math.min(balanceAmount, dueAmount);
            String redemption = trans.intToAmount(amount);
            promptLoyaltyAmount(points_balance, amount_balance, redemption);
        } else { // show loyalty balance
            String message = "";
            message += pos.getString(R.string.loyalty_balance_points);
            message += " ";
            message += points_balance;
            message += "\n\n";
            message += pos.getString(R.string.loyalty_balance_amount);
            message += " ";
            message += amount_balance;
            confirmation(message);
        }
    }

    /**
     * Each region button stores its host under "URL" and clears "HOST". apply() writes in the
     * background, and "done" leaves both keys unchanged.
     */
    private void promptServer() {
        // creating the dialog
        final Dialog dialog = new PosngoDialog(pos);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_server);

        Button done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button na1 = dialog.findViewById(R.id.na1);
        na1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "na1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button na2 = dialog.findViewById(R.id.na2);
        na2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "na2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button ca1 = dialog.findViewById(R.id.ca1);
        ca1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "ca1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button ca2 = dialog.findViewById(R.id.ca2);
        ca2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "ca2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button eu1 = dialog.findViewById(R.id.eu1);
        eu1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "eu1.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        Button eu2 = dialog.findViewById(R.id.eu2);
        eu2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("URL", "eu2.register.example");
                edit.putString("HOST", "");
                edit.apply();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    static class ViewHolderDiscount {
        private TextView textName;
    }

    private class OnItemClickListenerPayment implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Card, gift card, account and points payments cannot be deleted from this list.
            // Tapping any other type asks for confirmation first.
            final Db.Payment payment = (Db.Payment) parent.getItemAtPosition(position);
            switch (payment.name) {
                case "credit":
                case "debit":
                case "gift_card":
                case "gift_card_load":
                case "account":
                case "account_payment":
                case "points":
                    break;
                default:
                    final Dialog dialog = new PosngoDialog(pos);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.prompt_confirm);
                    ((TextView) dialog.findViewById(R.id.confirm)).setText(pos.getString(R.string.confirm_delete_payment));
                    ((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The id is passed to deletePaymentWhereId through db.payment, so it
                            // has to be set before that call.
                            db.payment.id = payment.id;
                            db.deletePaymentWhereId();
                            showPaymentDetails();
                        }
                    });
                    dialog.getWindow().setLayout(popup_width, popup_height);
                    dialog.show();
            }
        }
    }
    static class ViewHolderTenders {
        private TextView textName;
    }

    /**
     * Builds the network dialog every time. With onlyConnError, the dialog is shown only if a
     * problem was found.
     */
    public void networkStatus(boolean onlyConnError) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.network);

        boolean hasErrors = false;

        ConnectivityManager cm = (ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        final TextView textViewDevice = dialog.findViewById(R.id.network_device);
        String terminal = preferences.getString("TERMINAL", "");
        textViewDevice.setText(terminal);

        final TextView textViewConnected = dialog.findViewById(R.id.network_connected_value);

        // getActiveNetworkInfo returns null when there is no network, so it is null-checked before
        // isConnected.
        boolean connected = network != null && network.isConnected();
        if (connected) {
            textViewConnected.setText(pos.getString(R.string.network_connected_yes));
            textViewConnected.setTextColor(getResources().getColor(R.color.posngo_button_text));
        } else {
            textViewConnected.setText(pos.getString(R.string.network_connected_no));
            textViewConnected.setTextColor(getResources().getColor(R.color.posngo_caution));
            final TextView textViewWarning = dialog.findViewById(R.id.warning);
            textViewWarning.setText(pos.getString(R.string.network_error_disconnected));
            textViewWarning.setVisibility(View.VISIBLE);
            hasErrors = true;
        }

        // Details and server check only while connected
        if (connected) {
            final TextView textViewType = dialog.findViewById(R.id.network_type_value);
            switch (network.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    textViewType.setText(pos.getString(R.string.network_type_wifi));
                    textViewType.setTextColor(getResources().getColor(R.color.posngo_button_text));
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    textViewType.setText(pos.getString(R.string.network_type_ethernet));
                    textViewType.setTextColor(getResources().getColor(R.color.posngo_button_text));
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    textViewType.setText(pos.getString(R.string.network_type_mobile));
                    textViewType.setTextColor(getResources().getColor(R.color.posngo_button_text));
                    break;
                default:
                    textViewType.setText(pos.getString(R.string.network_type_unknown));
                    textViewType.setTextColor(getResources().getColor(R.color.posngo_caution));
            }

            final TextView textViewSsid = dialog.findViewById(R.id.network_ssid_value);
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) pos.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssidActual = wifiInfo.getSSID();
                    // Android reports the SSID in double quotes when it can be read as text. The
                    // quotes are stripped so it can be compared with the configured name.
                    if (ssidActual.startsWith("\"") && ssidActual.endsWith("\"")) {
                        ssidActual = ssidActual.substring(1, ssidActual.length() - 1);
                    }
                    textViewSsid.setText(ssidActual);
                    textViewSsid.setTextColor(getResources().getColor(R.color.posngo_button_text));

                    String ssid = preferences.getString("CFG_HDW_WIF", "");
                    // An empty CFG_HDW_WIF means no SSID is expected, and any network is accepted.
                    if (!ssid.equals("") && !ssid.equals(ssidActual)) {
                        textViewSsid.setTextColor(getResources().getColor(R.color.posngo_caution));
                        final TextView textViewWarning = dialog.findViewById(R.id.warning);

                        if (Build.MODEL.equals("PayPoint ESY13P1") || Build.MODEL.equals("Elo-PP-13") || Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15") || Build.MODEL.contains("Belvino")) { // No Android settings button for these devices
                            textViewWarning.setText(pos.getString(R.string.network_error_ssid) + " " + ssid);
                        } else {
                            textViewWarning.setText(pos.getString(R.string.network_error_ssid_settings) + " " + ssid);
                        }
                        textViewWarning.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                }
            }

            final TextView textViewIp = dialog.findViewById(R.id.network_ip_value);

            StringBuilder strIP = new StringBuilder();
            try {
                Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (enumNetworkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                    Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                    while (enumInetAddress.hasMoreElements()) {
                        InetAddress inetAddress = enumInetAddress.nextElement();

                        // Only private addresses are listed, one per line. Loopback and link-local
                        // addresses are left out.
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                            strIP.append(inetAddress.getHostAddress()).append("\n");
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            textViewIp.setText(strIP.toString());
            textViewIp.setTextColor(getResources().getColor(R.color.posngo_button_text));

            // The server check does network I/O, which Android does not allow on the main thread.
            // The result is applied to the dialog back on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syslog("Network status server...");
                    Host host = new Host(pos);
                    final int result = host.connect();
                    host.disconnect();
                    syslog("Network status server: " + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textViewServer = dialog.findViewById(R.id.network_server);
                            String hostnameActual = pos.preferences.getString("HOST", "");
                            textViewServer.setText(hostnameActual);
                            // A result of 0 means the host connect succeeded. Any other value
                            // shows the server name in the caution color.
                            if (result == 0) {
                                textViewServer.setTextColor(getResources().getColor(R.color.posngo_button_text));
                            } else {
                                textViewServer.setTextColor(getResources().getColor(R.color.posngo_caution));
                            }
                        }
                    });
                }
            }).start();
        }

        final Button button_settings = dialog.findViewById(R.id.settings);
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        // The settings button is shown only when there are errors, and never on the listed models,
        // which have no settings screen to open.
        if (!hasErrors) {
            button_settings.setVisibility(View.GONE);
        } // Settings button only when there are errors

        if (Build.MODEL.equals("PayPoint ESY13P1") || Build.MODEL.equals("Elo-PP-13") || Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15") || Build.MODEL.contains("Belvino")) { // No Android settings button for these devices
            button_settings.setVisibility(View.GONE);
        }

        ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Even when the dialog is not shown, the server check above has already started.
        if (onlyConnError) {
            if (!hasErrors) {
                return;
            }
        }

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void confirmation(String message) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_message);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void alert(String message) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_alert);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void message(String message) {
        Toast toast = Toast.makeText(pos, message, Toast.LENGTH_LONG);
        try {
            ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        }
        catch (Exception e) {}
        toast.show();
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) pos.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Closes every tracked dialog that is still showing, then empties the list so no dismissed
     * dialog is kept.
     */
    public void dismissDialogs() {
        for (PosngoDialog dlgRemove : dialogs) {
            if (dlgRemove.isShowing()) {
                dlgRemove.dismiss();
            }
        }
        dialogs.clear();
    }

    public void syslog(String msg) {
        Log.v("POS-n-go", msg);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 returns from the PayBelvino payment. Code 2 opens the main screen on
        // success and closes the activity otherwise.
        if (requestCode == 1) { // PayBelvino result
            taskPayBelvino  = new PayBelvino(pos);
            taskPayBelvino.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                showMain();
            } else {
                pos.finish();
            }
        }
        if (requestCode == 3) { // CameraCapture result
            new CameraCapture(pos).captureDone(resultCode);
        }
    }

    public void webView(String url) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.webview);

        Button button = dialog.findViewById(R.id.done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebView webview = dialog.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebBrowser());
        webview.loadUrl(url);

        dialog.getWindow().setLayout(screen_width, screen_height);
        dialog.show();
    }

    private class WebBrowser extends WebViewClient {

        ProgressDialog progress = null;

        /**
         * Links open inside this WebView instead of handing off to an external browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog is created only if none exists yet. It is dismissed on finish
            // but the field is not cleared, so later page starts do not show it again.
            if (this.progress == null) {
                this.progress = ProgressDialog.show(pos, null, pos.getString(R.string.loading));
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (this.progress != null) this.progress.dismiss();
            super.onPageFinished(view, url);
        }
    }

    /**
     * The idle logout runs only when timeout (in seconds) is above zero. Otherwise idleHandler
     * stays null, and idleReset and idleStop do nothing.
     */
    public void idleStart() {

        if (timeout > 0) {
            // This handler is used only to post idleCallback, so it has no messages to handle.
            idleHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
            };
            idleReset();
        }
    }

    public void idleStop() {
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleCallback);
            idleHandler = null;
        }
    }

    public void idleReset() {
        if (idleHandler != null) {
            // The pending callback is removed before reposting, so at most one is queued and every
            // interaction restarts the full countdown. For example, timeout 120 gives 120000 ms.
            idleHandler.removeCallbacks(idleCallback);
            idleHandler.postDelayed(idleCallback, timeout * 1000);
        }
    }

    /**
     * Every touch or key on the activity restarts the idle countdown.
     */
    @Override
    public void onUserInteraction() {
        idleReset();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In scan mode, digits (Unicode 48 to 57) and newline (10, sent by Enter) are taken from
        // key events before any focused view gets them. Any other key passes through unchanged.
        if (keyCodeScan) {
            boolean isNumber = false;
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar >= 48 && unicodeChar <= 57) {
                isNumber = true;
            }

            if (isNumber || unicodeChar == 10) {
                // Both the down and the up event are consumed, but only the up event is acted on,
                // so each key is counted once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (unicodeChar == 10) { //enter
                        // Enter ends the code. The buffer is sent even if it is empty, then it is
                        // reset for the next scan.
                        pos.scanCode(keyCodeBuffer);
                        keyCodeBuffer = "";
                    } else {
                        keyCodeBuffer = keyCodeBuffer + (char) unicodeChar;
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Formats input as cents moving left: typing 1, 2, 3 gives 0.01, 0.12, 1.23. Backspace from
     * 1.23 leaves "1.2", which becomes 0.12.
     */
    public static class CurrencyTextWatcher implements TextWatcher {
        boolean first = true;
        String lastAmount;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skip empty or unchanged values
            String newValue = s.toString();
            // Besides skipping blank input, comparing with lastAmount stops the recursion caused
            // by this method rewriting the same Editable.
            if (newValue.equals("") || newValue.equals(lastAmount)) {
                return;
            }
            // The sign sticks: if the previous amount was negative, the new value stays negative
            // even when the edit removed the minus.
            boolean isNegative = false;
            if (newValue.startsWith("-")) {
                newValue = newValue.substring(1);
                isNegative = true;
            } else if (lastAmount.startsWith("-")) {
                isNegative = true;
            }
            // First change keeps only the first character
            if (first) {
                newValue = newValue.substring(0, 1);
                first = false;
            }
            // Remove a . if it exists
            newValue = newValue.replace(".", "");
            // Remove leading zeros
            while (newValue.startsWith("0")) {
                newValue = newValue.substring(1);
            }

            // Pad zeros if needed
            int i = newValue.length();
            if (i == 0) {
                newValue = "0.00" + newValue;
            } else if (i == 1) {
                newValue = "0.0" + newValue;
            } else if (i == 2) {
                newValue = "0." + newValue;
            } else if (i > 2) {
                // Place decimal point before the last two digits
                newValue = newValue.substring(0, i - 2) + "." + newValue.substring(i - 2, i);
            }
            s.clear(); // should empty Editable
            // lastAmount is updated before append because append re-enters afterTextChanged, and
            // the equality check at the top then returns instead of reformatting again.
            if (isNegative) {
                lastAmount = "-" + newValue;
                s.append("-" + newValue);
            } else {
                lastAmount = newValue;
                s.append(newValue);
            }
        }
    }

    public class ArrayAdapterClock extends ArrayAdapter<HostClock.Clock> {
        private final Context context;
        private final List<HostClock.Clock> list;

        public ArrayAdapterClock(Context _context, List<HostClock.Clock> _list) {
            super(_context, -1, _list);
            context = _context;
            list = _list;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderClock holder;
            final String operator_name = list.get(position).operator_name;
            final String date = list.get(position).date;
            final String clock_in = list.get(position).clock_in;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_clock, parent, false);

                holder = new ViewHolderClock();
                holder.textOperatorName = view.findViewById(R.id.textOperatorName);
                holder.textDate = view.findViewById(R.id.textDate);
                holder.textClockIn = view.findViewById(R.id.textClockIn);

                view.setTag(holder);

            } else {
                holder = (ViewHolderClock) view.getTag();
            }

            holder.textOperatorName.setText(operator_name);
            holder.textDate.setText(date);
            holder.textClockIn.setText(clock_in);

            return view;
        }
    }

    static class ViewHolderClock {
        private TextView textOperatorName;
        private TextView textDate;
        private TextView textClockIn;
    }

    public class ArrayAdapterScreenProducts extends ArrayAdapter<Db.ScreenProducts> {
        private final Context context;
        private final List<Db.ScreenProducts> list;

        public ArrayAdapterScreenProducts(Context context, List<Db.ScreenProducts> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            String thisColor = list.get(position).color;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = itemView.findViewById(R.id.layout);
                currentViewHolder.textName = itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(Color.parseColor("#" + thisColor));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + thisColor));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    public class ArrayAdapterProductButtons extends ArrayAdapter<Db.Product> {
        private final Context context;
        private final List<Db.Product> list;

        public ArrayAdapterProductButtons(Context context, List<Db.Product> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = itemView.findViewById(R.id.layout);
                currentViewHolder.textName = itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(Color.parseColor("#" + db.category.color));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + db.category.color));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    public class ArrayAdapterCategoryButtons extends ArrayAdapter<Db.Category> {
        private final Context context;
        private final List<Db.Category> list;

        public ArrayAdapterCategoryButtons(Context context, List<Db.Category> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            String thisColor = list.get(position).color;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = itemView.findViewById(R.id.layout);
                currentViewHolder.textName = itemView.findViewById(R.id.textName);

                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(Color.parseColor("#" + thisColor));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + thisColor));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    static class ViewHolderButton {
        private LinearLayout layout;
        private TextView textName;
    }

    private class OnItemClickListenerDetail implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            Db.Ticketline item = (Db.Ticketline)parent.getItemAtPosition(position);
            db.ticketline.id = item.id;
            db.selectTicketlineWhereId();
            pos.syslog("Selected ticketline " + db.ticketline.id);
            if (db.ticketline.ticketline_id_parent != 0){
                confirmation(pos.getString(R.string.edit_modifier_error));
            }
            else {
                if (db.selectTicketlineWhereIdParentAndNotTicketId() == 1) {
                    confirmation(pos.getString(R.string.edit_split_error));
                }
                else {
                    showItemDetails();
                }
            }

        }
    }

    static class ViewHolderProduct {
        private TextView textName;
    }

    static class ViewHolderCategory {
        private TextView textName;
    }

    private class OnItemLongClickListenerInvoice implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            itemView.setSelected(true);

            Db.Ticket item = (Db.Ticket)parent.getItemAtPosition(position);
            db.ticket.id = item.id;
            db.selectTicketWhereId();
            pos.syslog("Selected ticket " + db.ticket.id);

            if (!db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
                String cfgGuiCus = preferences.getString("CFG_GUI_CUS", "");
                if (cfgGuiCus.equals("C")) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_INVOICE_UPDATE;
                    customer.promptCustomer();
                }
                else if (cfgGuiCus.equals("R")) {
                    promptReferenceInvoice(false);
                }
            }
            return true;
        }
    }

    public class ArrayAdapterInvoices extends ArrayAdapter<Db.Ticket> {
        private final Context context;
        private final List<Db.Ticket> list;

        public ArrayAdapterInvoices(Context context, List<Db.Ticket> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisId = String.valueOf(list.get(position).id);
            String thisTime = list.get(position).time.substring(0, 2) + ":" + list.get(position).time.substring(2, 4) + ":" + list.get(position).time.substring(4);
            String thisCustomer = list.get(position).customer_name;

            if (thisCustomer.equals("") && list.get(position).stand != 0) {
                String[] cfg_gui_tbl = pos.preferences.getString("CFG_GUI_TBL", "").split(",");
                thisCustomer = cfg_gui_tbl[list.get(position).section].split(":")[0] + " " + list.get(position).stand;
            }

            ViewHolderInvoices currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_invoices, parent, false);
                currentViewHolder = new ViewHolderInvoices();
                currentViewHolder.textId = itemView.findViewById(R.id.textId);
                currentViewHolder.textTime = itemView.findViewById(R.id.textTime);
                currentViewHolder.textCustomer = itemView.findViewById(R.id.textCustomer);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderInvoices) itemView.getTag();
            }
            currentViewHolder.textId.setText(thisId);
            currentViewHolder.textTime.setText(thisTime);
            currentViewHolder.textCustomer.setText(thisCustomer);
            currentViewHolder.textCustomer.setPadding(0, 10, 0, 10);
            return itemView;
        }
    }

    static class ViewHolderInvoices {
        private TextView textId;
        private TextView textTime;
        private TextView textCustomer;
    }

    // Operator

    public class ArrayAdapterOperator extends ArrayAdapter<Trans.OperatorInvoiceCount> {
        private final Context context;
        private final List<Trans.OperatorInvoiceCount> list;

        public ArrayAdapterOperator(Context context, List<Trans.OperatorInvoiceCount> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            int thisCount = list.get(position).count;
            String thisInvoices = "";
            if (thisCount > 1) {
                thisInvoices = thisCount + " " + pos.getString(R.string.invoices);
            }
            else if (thisCount == 1) {
                thisInvoices = thisCount + " " + pos.getString(R.string.invoice);
            }

            ViewHolderOperator currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_operators, parent, false);
                currentViewHolder = new ViewHolderOperator();
                currentViewHolder.textName = itemView.findViewById(R.id.textName);
                currentViewHolder.textInvoiceCount = itemView.findViewById(R.id.textInvoiceCount);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderOperator) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);
            currentViewHolder.textInvoiceCount.setText(thisInvoices);
            currentViewHolder.textName.setPadding(0, 10, 0, 10);
            return itemView;
        }
    }

    static class ViewHolderOperator {
        private TextView textName;
        private TextView textInvoiceCount;
    }

    // Operator login

    private class OnEditorActionListenerLogin implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                db.operator.login = view.getText().toString();
                pos.syslog("Looking for operator: " + db.operator.login);
                if (db.operator.login.length() > 0) {
                    int rc = db.selectOperatorWhereLogin();
                    if (rc == 0) {
                        pos.syslog("Operator found");
                        pos.syslog(db.operator.name);
                        if (db.operator.password.equals("")) {
                            pos.syslog("Logged in");
                            operator_logged_in = true;
                            showInvoices();
                        }
                        else {
                            showPassword();
                        }
                    }
                    else {
                        view.setText("");
                    }
                }
            }
            return false;
        }
    }

}
