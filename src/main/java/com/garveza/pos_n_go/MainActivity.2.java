package com.garveza.pos_n_go;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.VideoView;
import co.belvino.os.model.AccessoryProvider;
import co.belvino.os.model.AccessoryProviderFilter;
import co.belvino.os.model.AccessoryType;
import co.belvino.os.model.Intents;
import co.belvino.os.model.BelvinoError;
import co.belvino.os.services.v1.IBelvinoAccessoryManager;
import co.belvino.os.services.v1.IBelvinoAccessoryManagerListener;
import co.belvino.os.services.v1.IBelvinoBusinessService;
import co.belvino.os.services.v1.IBelvinoInAppBillingService;
import co.belvino.os.services.v1.IBelvinoOrderService;
import co.belvino.os.services.v1.IBelvinoReceiptPrintingService;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;
import co.belvino.os.services.v1.IBelvinoSessionService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Main POS screen. onStart rebuilds the device setup, receivers, background tasks and service
 * bindings, and onStop takes them down again, so each start must be paired with a stop.
 */
public class MainActivity extends Activity {
    public String POSNGO_VERSION = "3.14";

    public ShopOrder shopOrder;

    public boolean visible;
    public int popup_height, popup_width, screen_height, screen_width;
    public int layout_id;
    public BatteryReceiver batteryReceiver = null;
    public BroadcastReceiver usbReceiver = null;

    public Handler shopHandler = null;
    public MainActivity pos;
    public SharedPreferences preferences;

    public Trans trans;
    public boolean first_launch;
    public int timeout = 0;
    public Barcode barcode;
    public Scale taskScale = null;

    public BluetoothSocket socketScanBT = null;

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
    public ApiAdapter apiAdapter = null;
    public List<AccessoryProvider> drawers;
    public boolean operator_logged_in;
    public String login;
    public String serial;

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

    /**
     * The level is used as a percent as delivered, without reading EXTRA_SCALE.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_PLUGGED is 0 when running on battery. The -1 default keeps both checks below
            // from firing when the extra is missing.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // battery is not charging
            if ((plugged == 0) && (level <= 25)) {
                // battery is low and not charging
                message(pos.getString(R.string.low_battery) + level + "%");
            }
            // At exactly 20% this fires together with the message above, so the user gets both a
            // message and a confirmation. Other levels at or below 25 only show the message.
            if ((plugged == 0) && (level == 20)) {
                // battery at 20% and not charging
                confirmation(pos.getString(R.string.low_battery) + " " + level + "%");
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
                VideoView videoView = (VideoView) findViewById(R.id.videoview);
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

        // MQTT disconnect
        if (mqtt != null) {
            try {
                mqtt.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Belvino SDK
        if (Build.MODEL.contains("Belvino")) {
            // The null checks keep unbindService from running on a connection that was never bound
            // or was already released, since it throws in that case.
            if (servicePrintBelvinoConnection != null) {
                pos.unbindService(servicePrintBelvinoConnection);
                servicePrintBelvinoConnection = null;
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

}
