package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends Activity {

    public Db db;
    public int popup_height;
    public int popup_width;
    public MainActivity pos;
    public SharedPreferences preferences;
    public int screen_height;
    public int screen_width;

    public int timeout = 0;
    public Handler idleHandler = null;

    // Keys
    public boolean keyCodeScan = false;
    public String  keyCodeBuffer = "";

    // Scanner
    public UsbDevice deviceScanUSB = null;

    public ArrayList<PosngoDialog> dialogs = new ArrayList<PosngoDialog> ();

    public class ArrayAdapterDiscount extends ArrayAdapter<Db.Discount> {
        private final Context context;
        private final List<Db.Discount> list;

        public ArrayAdapterDiscount(Context _context, List<Db.Discount> _list) {
            // The resource id -1 is never used because getView inflates list_selector itself.
            super(_context, -1, _list);
            context = _context;
            list = _list;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolderDiscount holder;
            final String name = list.get(position).name;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_selector, parent, false);

                holder = new ViewHolderDiscount();
                holder.textName = (TextView) view.findViewById(R.id.textName);

                view.setTag(holder);

            } else {
                // Recycled rows reuse the holder stored in the tag, so findViewById runs only once
                // per row view.
                holder = (ViewHolderDiscount) view.getTag();
            }

            holder.textName.setText(name);

            return view;
        }
    }

    static class ViewHolderDiscount {
        private TextView textName;
    }

    private class OnItemClickListenerScreenProducts implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Db.ScreenProducts p = (Db.ScreenProducts) parent.getItemAtPosition(position);
            addProduct(p.id);
        }
    }

    private long debounceTime = 0L;

    private class OnItemClickListenerTender implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps within 1000 ms of the last accepted tap are ignored, so a double tap cannot
            // open two payment prompts. elapsedRealtime is not affected by changes to the wall
            // clock.
            if (SystemClock.elapsedRealtime() - debounceTime < 1000) {
                return;
            }
            debounceTime = SystemClock.elapsedRealtime();
            Trans.PaymentType p = (Trans.PaymentType) parent.getItemAtPosition(position);
            db.payment.name = p.type;
            syslog("Payment type: " + db.payment.name);
            promptPayment();
        }
    }

    private class OnItemClickListenerPayment implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Card, gift card, account and points payments cannot be deleted from this list.
            // Tapping any other type asks for confirmation first.
            final Db.Payment p = (Db.Payment) parent.getItemAtPosition(position);
            switch (p.name) {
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
                            db.payment.id = p.id;
                            db.deletePaymentWhereId();
                            showPaymentDetails();
                        }
                    });
                    dialog.getWindow().setLayout(popup_width, popup_height);
                    dialog.show();
            }
        }
    }

    public class ArrayAdapterTenders extends ArrayAdapter<Trans.PaymentType> {

        private final Context context;
        private final List<Trans.PaymentType> list;

        public ArrayAdapterTenders(Context _context, List<Trans.PaymentType> _list) {
            super(_context, -1, _list);
            context = _context;
            list = _list;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolderTenders holder;
            final String name = list.get(position).name;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_selector, parent, false);

                holder = new ViewHolderTenders();
                holder.textName = (TextView) view.findViewById(R.id.textName);
                view.setTag(holder);
            } else {
                holder = (ViewHolderTenders) view.getTag();
            }

            holder.textName.setText(name);
            // The padding is set on every bind, so recycled rows keep the same spacing.
            holder.textName.setPadding(0, 10, 0, 10);

            return view;
        }
    }
    static class ViewHolderTenders {
        private TextView textName;
    }

    /**
     * Holds the activity only weakly, so a queued scan does not keep a destroyed activity alive.
     * setTarget rebinds it to a new instance.
     */
    static class ScanHandler extends Handler {
        private WeakReference<MainActivity> pos;

        ScanHandler(MainActivity activity) {
            pos = new WeakReference<>(activity);
        }

        public void setTarget(MainActivity activity) {
            pos.clear();
            pos = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message must carry the scanned text under the key "code".
            pos.get().scanCode(msg.getData().getString("code"));
        }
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

        final TextView textViewDevice = (TextView) dialog.findViewById(R.id.network_device);
        String terminal = preferences.getString("TERMINAL", "");
        textViewDevice.setText(terminal);

        final TextView textViewConnected = (TextView) dialog.findViewById(R.id.network_connected_value);

        // getActiveNetworkInfo returns null when there is no network, so it is null-checked before
        // isConnected.
        boolean connected = network != null && network.isConnected();
        if (connected) {
            textViewConnected.setText(pos.getString(R.string.network_connected_yes));
            textViewConnected.setTextColor(getResources().getColor(R.color.posngo_button_text));
        } else {
            textViewConnected.setText(pos.getString(R.string.network_connected_no));
            textViewConnected.setTextColor(getResources().getColor(R.color.posngo_caution));
            final TextView textViewWarning = (TextView) dialog.findViewById(R.id.warning);
            textViewWarning.setText(pos.getString(R.string.network_error_disconnected));
            textViewWarning.setVisibility(View.VISIBLE);
            hasErrors = true;
        }

        // Details and server check only while connected
        if (connected) {
            final TextView textViewType = (TextView) dialog.findViewById(R.id.network_type_value);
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

            final TextView textViewSsid = (TextView) dialog.findViewById(R.id.network_ssid_value);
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
                        final TextView textViewWarning = (TextView) dialog.findViewById(R.id.warning);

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

            final TextView textViewIp = (TextView) dialog.findViewById(R.id.network_ip_value);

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
                            TextView textViewServer = (TextView) dialog.findViewById(R.id.network_server);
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

        final Button button_settings = (Button) dialog.findViewById(R.id.settings);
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
    public PayBelvino taskPayBelvino = null;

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
    }

    public void webView(String url) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.webview);

        Button button = (Button) dialog.findViewById(R.id.done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebView webview = (WebView) dialog.findViewById(R.id.webview);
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

    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.garveza.pos_n_go.USB_PERMISSION".equals(action)) {
                boolean permission_granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission_granted) {
                    syslog("USB permission OK");
                } else {
                    // If the user denies access, the scanner device is dropped so it is not used
                    // without permission.
                    deviceScanUSB = null;
                    syslog("USB permission ERROR");
                }
            }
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

    /**
     * When the idle time runs out, every tracked dialog is closed and the operator is logged out
     * before the main screen is shown.
     */
    private Runnable idleCallback = new Runnable() {
        @Override
        public void run() {
            dismissDialogs();
            operator_logged_in = false;
            showMain();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In scan mode, digits (Unicode 48 to 57) and newline (10, sent by Enter) are taken from
        // key events before any focused view gets them. Any other key passes through unchanged.
        if (keyCodeScan) {
            boolean isNumber = false;
            int j = event.getUnicodeChar();
            if (j >= 48 && j <= 57) {
                isNumber = true;
            }

            if (isNumber || j == 10) {
                // Both the down and the up event are consumed, but only the up event is acted on,
                // so each key is counted once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (j == 10) { //enter
                        // Enter ends the code. The buffer is sent even if it is empty, then it is
                        // reset for the next scan.
                        pos.scanCode(keyCodeBuffer);
                        keyCodeBuffer = "";
                    } else {
                        keyCodeBuffer = keyCodeBuffer + (char) j;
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
                holder.textOperatorName = (TextView) view.findViewById(R.id.textOperatorName);
                holder.textDate = (TextView) view.findViewById(R.id.textDate);
                holder.textClockIn = (TextView) view.findViewById(R.id.textClockIn);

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

    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // EXTRA_PLUGGED is 0 when running on battery. A missing extra reads as -1, so no
            // warning is shown.
            int pluggedInt = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int levelInt = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // Warn only while running on battery
            if (pluggedInt == 0 && levelInt <= 25)
                message(pos.getString(R.string.low_battery) + levelInt + "%");
            // At exactly 20 percent a dialog is also shown, once per broadcast at that level.
            if (pluggedInt == 0 && levelInt == 20)
                confirmation(pos.getString(R.string.low_battery) + " " + levelInt + "%");
        }
    }


}
