/*
 * Runs MainActivity under Robolectric as a scripted device; it serves both as the steps-file
 * runner in run() and as the harness that HostTest drives. start() brings up the socket servers,
 * the MQTT broker and service binding, and the device stubs, then the activity. step() parses one
 * line and acts on the top window, a device or another party, then settle() drains the main looper
 * and the counted background tasks. After that, given() appends newly started activities and new
 * device output to events, which screen() prints after a dump of the visible views. The servers
 * and broker are static and outlive each instance, while seen keeps per-device baselines so that
 * only what is new gets printed; model() must come before start(), and start() before any step.
 */
package com.garveza.pos_n_go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.elo.device.DeviceManager;
import com.elo.device.peripherals.Cfd;
import com.elo.device.peripherals.Printer;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import co.belvino.os.model.Intents;

import stubs.BelvinoDevice;
import stubs.HostServer;
import stubs.PaxPrinter;
import stubs.PaymentTerminal;
import stubs.PrinterServer;
import stubs.UpdateServer;

/**
 * The Android host of the app under Robolectric: starts MainActivity, runs a steps file on it and
 * prints each screen. Run by the README's start command: mvn -q test -Dtest=Launch -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Static, so the servers survive across test instances; the first start() of each instance
     * stops the previous ones before starting new ones.
     */
    public static HostServer host;
    public static Process broker;
    public static PaymentTerminal terminal;
    public static PrinterServer printer;
    /**
     * Replaced on every start(), so callers must read it again after a restart.
     */
    public MainActivity pos;
    /**
     * Non-null once an activity is open; the next start() closes that activity through its
     * lifecycle first.
     */
    ActivityController<MainActivity> controller;
    boolean started;
    /**
     * Created at most once per instance, when Build.MODEL contains Belvino.
     */
    public BelvinoDevice belvino;
    // What the app started and the devices were given during the last step, printed after the screen
    final StringBuilder events = new StringBuilder();
    // How much of each device's record was printed already
    final Map<String, Object> seen = new HashMap<>();
    /**
     * The last permission request that settle() granted, so the same request is never answered
     * twice.
     */
    ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        // A first pass applies the lines that must take effect before the app starts; btscan lines
        // are not skipped in the second pass, so they also run as scan steps.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.startsWith("model ")) model(line.substring(6));
            if (line.startsWith("btscan ")) Devices.pairScanner();
        }
        // The update server serves the file named by the apk property, or target/resources.ap_ by
        // default.
        UpdateServer.start(UpdateServer.PORT, Paths.get(System.getProperty("apk", "target/resources.ap_")));
        start();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // Blank, # and model lines are skipped; every other line is echoed, run, and followed
            // by the screen it leaves.
            if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("model ")) continue;
            System.out.println("> " + line);
            step(line);
            print();
        }
    }

    /** Sets Build.MODEL, which the app branches on (Belvino, Elo, A920). Before start(). */
    public static void model(String model) {
        // Build.MODEL is a static final field, so it is set by reflection; start() and given()
        // read it, so it must be set before start().
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
    }

    /** Starts the stand-ins on the first start of this run, then the app as the device would, and lets the splash video end.
     *  Again, it closes the running app (pause, stop, destroy) and opens it anew on the same device, its settings and database kept. */
    public MainActivity start() throws Exception {
        if (!started) {
            // Each new run (each test) begins on fresh stand-ins, as their data files seed them
            if (host != null) { host.stop(); terminal.stop(); printer.stop(); }
            host = again(() -> HostServer.start(HostServer.PORT, Paths.get("stubs/host-data.txt")));
            terminal = again(() -> PaymentTerminal.start(PaymentTerminal.PORT));
            printer = again(() -> PrinterServer.start(PrinterServer.PORT, Paths.get("target/printer")));
            started = true;
            // This call only records baselines in seen (added() prints nothing on first sight),
            // and events is then cleared, so nothing from before the start is reported.
            given();
            events.setLength(0);
        }
        // Settling after destroy lets the old activity's teardown run before the new one binds its
        // services; HostTest's bound-connection count depends on this.
        if (controller != null) { controller.pause().stop().destroy(); settle(); }
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mqtt();
        Devices.attach();
        if (Build.MODEL.contains("Belvino") && belvino == null) belvino();
        // Routes the app's AsyncTasks onto the counted pool, so settle() can tell when they have
        // finished.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            tasks.execute(() -> { try { task.run(); } finally { pending.decrementAndGet(); } });
        });
        // setup() drives the new activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pos = controller.get();
        settle();
        VideoView video = pos.findViewById(R.id.videoview);
        // Robolectric does not play video, so the splash's completion listener is fired by hand to
        // move past it.
        if (video != null && shadowOf(video).getOnCompletionListener() != null) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            settle();
        }
        // Records what startup started and gave the devices, which is left in events for the first
        // print.
        given();
        return pos;
    }

    /** Gives the app a Belvino device's OS services (stubs.BelvinoDevice) for the components it binds. */
    void belvino() throws Exception {
        belvino = new BelvinoDevice(RuntimeEnvironment.getApplication(), Paths.get("stubs/belvino-device.json"));
        bind(Intents.COMPONENT_BELVINO_BUSINESS_SERVICE, belvino.businessService);
        bind(Intents.COMPONENT_BELVINO_SESSION_SERVICE, belvino.sessionService);
        bind(Intents.COMPONENT_BELVINO_ACCESSORY_SERVICE, belvino.accessoryService);
        bind(Intents.COMPONENT_BELVINO_SECOND_SCREEN_SERVICE, belvino.screenService);
        bind(Intents.COMPONENT_BELVINO_ORDER_SERVICE, belvino.orderService);
        bind(Intents.COMPONENT_BELVINO_RECEIPT_PRINTING_SERVICE, belvino.printService);
        Intent billing = new Intent("com.belvino.store.BelvinoInAppBillingService.BIND").setPackage("com.belvino.store");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.belvino.store", "com.belvino.store.BelvinoInAppBillingService"), belvino.billingService);
    }

    /** Answers the app's bindService for that component with the binder. */
    static void bind(ComponentName component, android.os.IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(Intents.getComponentIntent(component), component, binder);
    }

    /** Starts the MQTT broker (mosquitto) unless one listens on 127.0.0.1:60001, and binds Paho's MqttService for the app. */
    static void mqtt() throws Exception {
        // Polls up to 50 times at 100 ms (about 5 s), launching the broker process only once per
        // JVM; if it still does not listen, the method carries on regardless.
        for (int i = 0; i < 50 && !listening(60001); i++) {
            if (broker == null) {
                broker = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            }
            Thread.sleep(100);
        }
        // A fresh MqttService is created on each start, and its binder answers the app's
        // bindService for that component.
        MqttService service = Robolectric.setupService(MqttService.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MqttService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    static boolean listening(int port) {
        // Any connect failure counts as nothing listening; a successful socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts a stand-in on its port, which the one stopped just before frees a moment later. */
    static <T> T again(Callable<T> start) throws Exception {
        // Only BindException is retried, every 20 ms; the 101st failure is rethrown, and any other
        // exception propagates on the first try.
        for (int i = 0; ; i++) {
            try { return start.call(); } catch (BindException e) { if (i == 100) throw e; Thread.sleep(20); }
        }
    }

    /** Runs one step on the top window (click, longclick, type, item, tap, back), or the part of time (wait), the device
     *  (restart, scan, weigh, btscan, keys, qr, picture, pay) or another party (host, publish, decline, silent). */
    public void step(String line) throws Exception {
        // Splits into at most three parts: "type editRegistration 482913" gives
        // w[1]="editRegistration" and w[2]="482913", while "type x" gives only two parts, so the
        // field is cleared. rest is everything after the verb.
        String[] w = line.trim().split(" ", 3);
        String rest = line.trim().substring(w[0].length()).trim();
        // Cleared first, so screen() reports only what this step caused.
        events.setLength(0);
        switch (w[0]) {
            // A showing popup menu item with that title takes precedence over a view with the same
            // name.
            case "click": if (!menu(rest)) view(rest).performClick(); break;
            case "longclick": view(rest).performLongClick(); break;
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int p = Integer.parseInt(w[2]);
                // Idling first lets a pending adapter update land before the row is built.
                shadowOf(Looper.getMainLooper()).idle();
                // getView with a null convertView builds a new row view just for the click.
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
                break;
            case "tap": tap(view(w[1]), w[2].split(" ")); break;
            case "back":
                Dialog d = dialog();
                if (d != null) d.onBackPressed(); else pos.onBackPressed();
                break;
            // Sleeps real time so background threads progress, then advances the looper clock by
            // the same amount so timed callbacks fire; "wait 1000" covers one second of each.
            case "wait": Thread.sleep(Long.parseLong(w[1])); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1]))); break;
            case "restart": start(); break;
            case "scan": Devices.scan(w[1]); break;
            case "weigh": Devices.weigh(Integer.parseInt(w[1])); break;
            case "btscan": Devices.scanBT(pos.socketScanBT, w[1]); break;
            case "keys": Devices.keys(pos, w[1]); break;
            case "qr": Devices.showQr(pos.barcodeScannerView, rest); break;
            case "picture": Devices.takePicture(pos); break;
            case "pay": pay(w[1].equals("approve")); break;
            case "host":
                // For example, "host operator\t3" gives the table "operator" and the one unit "3".
                String[] units = line.substring(line.indexOf("host ") + 5).split("\t", -1); // untrimmed: a last unit may be empty
                host.put(units[0], Arrays.copyOfRange(units, 1, units.length));
                break;
            case "publish": publish(rest); break;
            case "decline": terminal.decline(w[1], w[2]); break;
            case "silent": terminal.silent(w[1]); break;
            default: throw new IllegalArgumentException("unknown step " + line);
        }
        // Every step ends settled and recorded, so the next step sees a quiet app.
        settle();
        given();
    }

    /** The shown view of that id name or text on the top window, else the step fails. */
    View view(String name) {
        View v = find(top(), name);
        // The failure message carries the dump of the current screen.
        if (v == null) throw new IllegalStateException("no view " + name + " on " + screen());
        return v;
    }

    /** A touch at that fraction of the drawn view. */
    void tap(View v, String[] at) {
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // The fractions scale the view's size: a width of 400 with "0.25" gives x=100.
        float x = v.getWidth() * Float.parseFloat(at[0]), y = v.getHeight() * Float.parseFloat(at[1]);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing one second lets delayed touch handlers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks the item of that title on the popup menu on show. */
    boolean menu(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // With no popup, or one already dismissed, the caller falls back to clicking a view.
        if (menu == null || !shadowOf(menu).isShowing()) return false;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                menu.dismiss();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        return false;
    }

    /** The Belvino device's payment activity answers the latest payment request. */
    void pay(boolean approved) {
        ShadowActivity.IntentForResult request = null;
        // Drains every started-for-result activity and keeps the last one as the request to
        // answer.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(pos).getNextStartedActivityForResult()) != null; ) request = next;
        // The result data comes from the Belvino stub, built for that request and outcome.
        shadowOf(pos).receiveResult(request.intent, approved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, belvino.pay(request.intent, approved));
    }

    /** The back office publishes the message on the terminal's topic, once the app has subscribed, and the app receives it. */
    void publish(String message) throws Exception {
        // Waits up to about 5 s for the subscription log, then counts messages already received,
        // so the wait below ends on a new one.
        for (int i = 0; i < 100 && logged("MQTT subscribe success") == 0; i++) pause(50);
        int received = logged("MQTT message");
        MqttClient client = new MqttClient("tcp://na1.broker.example:60001", MqttClient.generateClientId(), null);
        client.connect();
        // The topic is the LOGIN preference, which registration sets to the terminal code (T1001
        // in HostTest); the message is sent at QoS 0 and not retained.
        client.publish(pos.preferences.getString("LOGIN", ""), message.getBytes(), 0, false);
        client.disconnect();
        client.close();
        for (int i = 0; i < 100 && logged("MQTT message") == received; i++) pause(50);
    }

    int logged(String start) {
        // Counts are cumulative over the whole run, so callers compare them before and after.
        return (int) ShadowLog.getLogsForTag("POS-n-go").stream().filter(e -> e.msg.startsWith(start)).count();
    }

    void pause(int ms) throws InterruptedException {
        // Idling lets main-thread callbacks that write the MQTT logs run between sleeps.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    /** Notes the activities the app started and what the devices and the card terminal were given since last asked. */
    void given() {
        Intent intent;
        // Drains Robolectric's queue of started activities, so each one is reported once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            events.append("started: ").append(intent.getAction()).append(' ').append(intent.getData()).append(' ').append(intent.getType()).append('\n');
        if (belvino != null) {
            changed("belvino screen", belvino.screenItems + " " + belvino.screenTotal + " " + belvino.screenCurrency);
            added("belvino order", belvino.orders);
            added("belvino printed", belvino.printed);
            added("belvino drawer", belvino.opened);
        }
        if (Build.MODEL.startsWith("Elo")) {
            Cfd cfd = DeviceManager.getInstance().getCfd();
            changed("elo display", cfd.getLine(1) + " / " + cfd.getLine(2));
            changed("elo reader", DeviceManager.getInstance().getBarCodeReader().isEnabled() ? "on" : "off");
            added("elo printer", Printer.getInstance().getJobs());
        }
        // Checked on every model, unlike the Elo branch above.
        added("a920 printer", PaxPrinter.getInstance().jobs());
        // terminal is null until the first start().
        if (terminal != null) added("terminal slip", terminal.slips());
    }

    void changed(String what, String now) {
        // put returns the previous value, so a first sighting (null) or any change is reported.
        if (!now.equals(seen.put(what, now))) events.append(what).append(": ").append(now).append('\n');
    }

    void added(String what, List<?> all) {
        // On the first call, before is null and the sublist is empty, so only the baseline is
        // kept; later, with before=2 and three items, only item 2 is printed.
        Integer before = (Integer) seen.put(what, all.size());
        for (Object item : all.subList(before == null ? all.size() : before, all.size()))
            events.append(what).append(": ").append(item).append('\n');
    }

    /** Runs steps one after another and gives the screen they end on. */
    public String run(String... steps) throws Exception {
        // Each step clears events, so the returned screen carries only the last step's events.
        for (String step : steps) step(step);
        return screen();
    }

    /** Registers the started app with the stand-in host's seeded code, which downloads all tables. */
    public String register() throws Exception {
        return register("482913");
    }

    /** Registers with that seeded code, whose terminal has the settings of a group of jobs. */
    public String register(String code) throws Exception {
        return run("click ok", "click admin", "type editRegistration " + code, "click ok", "click ok");
    }

    // The app's AsyncTasks run on this pool, counted so that settle() knows when they are done
    static final ExecutorService tasks = Executors.newCachedThreadPool();
    /**
     * Counts tasks handed to the pool but not yet finished.
     */
    static final AtomicInteger pending = new AtomicInteger();

    /** Idles the main looper and lets background tasks finish; grants a permission the app asks for, as a user would. */
    public void settle() {
        // Stops after three quiet passes in a row, or after 600 passes; busy passes sleep 50 ms
        // and quiet ones 10 ms.
        for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(pos).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // An int array of zeros reports every permission as PERMISSION_GRANTED, which is
                // 0.
                pos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            // Tasks parked in Devices waiting on device input are not counted as busy, so settle()
            // does not spin until its pass limit.
            boolean busy = pending.get() > Devices.waiting.get();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 50 : 10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown dialog still on screen (closing a prompt shows the one under it again). */
    public Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown list keeps closed dialogs, so it is scanned from newest to oldest for one
        // still showing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    public View top() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : pos.getWindow().getDecorView();
    }

    /** The shown view with that id name, else the shown view showing that text (the keypad's keys; never a field). */
    View find(View root, String name) {
        // All-digit names never look up an id, so "1" finds the keypad key whose text is 1.
        int id = name.matches("\\d+") ? 0 : pos.getResources().getIdentifier(name, "id", pos.getPackageName());
        View v = id == 0 ? null : shown(root, id, null);
        return v != null ? v : shown(root, 0, name);
    }

    View shown(View v, int id, String text) {
        // An invisible view hides its whole subtree, even children marked visible.
        if (v.getVisibility() != View.VISIBLE) return null;
        // EditText is excluded so that typed text never matches a name.
        if (id != 0 ? v.getId() == id : v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The top window: each visible view's id name, class and text, the popup menu on show, then any toast or alert,
     *  and what the last step started and gave the devices. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        dump(top(), s);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; menu != null && shadowOf(menu).isShowing() && i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).isVisible()) s.append("menu: ").append(menu.getMenu().getItem(i).getTitle()).append('\n');
        if (ShadowToast.getTextOfLatestToast() != null) s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) s.append("alert: ").append(shadowOf(alert).getMessage()).append('\n');
        return s.append(events).toString();
    }

    void dump(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app's own resource package, are dumped by name;
        // framework and generated ids are skipped.
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            s.append(pos.getResources().getResourceEntryName(v.getId())).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) s.append(' ').append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView) v).getDrawable().getIntrinsicHeight());
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) s.append(" [").append(((AdapterView<?>) v).getAdapter().getCount()).append(" items]");
            s.append('\n');
        } else if (v instanceof CompoundButton) {
            // The check boxes the app adds without an id (modifiers, holds, seats): click them by their text.
            s.append(v.getClass().getSimpleName()).append(" \"").append(((TextView) v).getText()).append(((CompoundButton) v).isChecked() ? "\" checked\n" : "\"\n");
        }
        // Recurses into children only after the visibility check above, so hidden subtrees are
        // left out.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), s);
    }

    void print() {
        // Used by run() after start and after each step.
        System.out.println(screen());
    }
}
