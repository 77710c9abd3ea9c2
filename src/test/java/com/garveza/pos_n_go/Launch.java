package com.garveza.pos_n_go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import co.belvino.os.model.Intents;

import stubs.BelvinoDevice;
import stubs.HostServer;
import stubs.PaymentTerminal;
import stubs.PrinterServer;
import stubs.UpdateServer;

/**
 * The Android host of the app under Robolectric: starts MainActivity, runs a steps file on it and
 * prints each screen. Run by the README's start command: mvn -q test -Dtest=Launch -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static HostServer host;
    public static Process broker;
    public static PaymentTerminal terminal;
    public static PrinterServer printer;
    public MainActivity pos;
    boolean started;
    public BelvinoDevice belvino;

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.startsWith("model ")) model(line.substring(6));
        }
        UpdateServer.start(UpdateServer.PORT, Paths.get(System.getProperty("apk", "target/resources.ap_")));
        start();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("model ")) continue;
            System.out.println("> " + line);
            step(line);
            print();
        }
    }

    /** Sets Build.MODEL, which the app branches on (Belvino, Elo, A920). Before start(). */
    public static void model(String model) {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
    }

    /** Starts the stand-ins on the first start of this run, then the app as the device would, and lets the splash video end. */
    public MainActivity start() throws Exception {
        if (!started) {
            // Each new run (each test) begins on fresh stand-ins, as their data files seed them
            if (host != null) { host.stop(); terminal.stop(); printer.stop(); }
            host = again(() -> HostServer.start(HostServer.PORT, Paths.get("stubs/host-data.txt")));
            terminal = again(() -> PaymentTerminal.start(PaymentTerminal.PORT));
            printer = again(() -> PrinterServer.start(PrinterServer.PORT, Paths.get("target/printer")));
            started = true;
        }
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mqtt();
        Devices.attach();
        if (Build.MODEL.contains("Belvino")) belvino();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            tasks.execute(() -> { try { task.run(); } finally { pending.decrementAndGet(); } });
        });
        pos = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        VideoView video = pos.findViewById(R.id.videoview);
        if (video != null && shadowOf(video).getOnCompletionListener() != null) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            settle();
        }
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
        for (int i = 0; i < 50 && !listening(60001); i++) {
            if (broker == null) {
                broker = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            }
            Thread.sleep(100);
        }
        MqttService service = Robolectric.setupService(MqttService.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MqttService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts a stand-in on its port, which the one stopped just before frees a moment later. */
    static <T> T again(Callable<T> start) throws Exception {
        for (int i = 0; ; i++) {
            try { return start.call(); } catch (BindException e) { if (i == 100) throw e; Thread.sleep(20); }
        }
    }

    /** Runs one step on the top window: click, longclick, type, item, back, wait (real time and the app's clock); scan CODE and weigh GRAMS on the stand-in devices. */
    public void step(String line) throws Exception {
        String[] w = line.trim().split(" ", 3);
        View top = top();
        View v = w.length > 1 ? find(top, w[0].endsWith("click") ? line.trim().substring(w[0].length() + 1) : w[1]) : null;
        if (w.length > 1 && v == null && !w[0].matches("wait|scan|weigh")) throw new IllegalStateException("no view " + w[1] + " on " + screen());
        switch (w[0]) {
            case "click": v.performClick(); break;
            case "longclick": v.performLongClick(); break;
            case "type": ((TextView) v).setText(w.length > 2 ? w[2] : ""); break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) v;
                int p = Integer.parseInt(w[2]);
                shadowOf(Looper.getMainLooper()).idle();
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
                break;
            case "back":
                Dialog d = dialog();
                if (d != null) d.onBackPressed(); else pos.onBackPressed();
                break;
            case "wait": Thread.sleep(Long.parseLong(w[1])); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1]))); break;
            case "scan": Devices.scan(w[1]); break;
            case "weigh": Devices.weigh(Integer.parseInt(w[1])); break;
            default: throw new IllegalArgumentException("unknown step " + line);
        }
        settle();
    }

    /** Runs steps one after another and gives the screen they end on. */
    public String run(String... steps) throws Exception {
        for (String step : steps) step(step);
        return screen();
    }

    /** Registers the started app with the stand-in host's seeded code, which downloads all tables. */
    public String register() throws Exception {
        return run("click ok", "click admin", "type editRegistration 482913", "click ok", "click ok");
    }

    // The app's AsyncTasks run on this pool, counted so that settle() knows when they are done
    static final ExecutorService tasks = Executors.newCachedThreadPool();
    static final AtomicInteger pending = new AtomicInteger();

    /** Idles the main looper and lets background tasks finish. */
    public void settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pending.get() > Devices.waiting.get();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 50 : 10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown dialog still on screen (closing a prompt shows the one under it again). */
    public Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    public View top() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : pos.getWindow().getDecorView();
    }

    /** The view with that id name, else the visible view showing that text (the keypad's keys). */
    View find(View root, String name) {
        int id = name.matches("\\d+") ? 0 : pos.getResources().getIdentifier(name, "id", pos.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        return v != null ? v : id != 0 ? pos.findViewById(id) : byText(root, name);
    }

    View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The top window: each visible view's id name, class and text, then any toast or alert. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        dump(top(), s);
        if (ShadowToast.getTextOfLatestToast() != null) s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) s.append("alert: ").append(shadowOf(alert).getMessage()).append('\n');
        return s.toString();
    }

    void dump(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            s.append(pos.getResources().getResourceEntryName(v.getId())).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) s.append(" [").append(((AdapterView<?>) v).getAdapter().getCount()).append(" items]");
            s.append('\n');
        } else if (v instanceof CompoundButton) {
            // The check boxes the app adds without an id (modifiers, holds, seats): click them by their text.
            s.append(v.getClass().getSimpleName()).append(" \"").append(((TextView) v).getText()).append(((CompoundButton) v).isChecked() ? "\" checked\n" : "\"\n");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), s);
    }

    void print() {
        System.out.println(screen());
    }
}
