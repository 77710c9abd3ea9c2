package com.garveza.pos_n_go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.HostServer;

/**
 * The Android host of the app under Robolectric: starts MainActivity, runs a steps file on it and
 * prints each screen. Run by the README's start command: mvn -q test -Dtest=Launch -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static HostServer host;
    public MainActivity pos;
    public StringBuilder out = new StringBuilder();

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.startsWith("model ")) model(line.substring(6));
        }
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

    /** Starts the stand-ins once, then the app as the device would, and lets the splash video end. */
    public MainActivity start() throws Exception {
        if (host == null) host = HostServer.start(HostServer.PORT, Paths.get("stubs/host-data.txt"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        pos = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        VideoView video = pos.findViewById(R.id.videoview);
        if (video != null && shadowOf(video).getOnCompletionListener() != null) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            settle();
        }
        return pos;
    }

    /** Runs one step on the top window: click, longclick, type, item, back, wait. */
    public void step(String line) throws Exception {
        String[] w = line.trim().split(" ", 3);
        View top = top();
        View v = w.length > 1 ? find(top, w[1]) : null;
        if (w.length > 1 && v == null && !w[0].equals("wait")) throw new IllegalStateException("no view " + w[1] + " on " + screen());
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
            case "wait": Thread.sleep(Long.parseLong(w[1])); break;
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

    /** Idles the main looper and lets background tasks finish. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 50 : 10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public View top() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : pos.getWindow().getDecorView();
    }

    /** The view with that id name, else the visible view showing that text (the keypad's keys). */
    View find(View root, String name) {
        int id = pos.getResources().getIdentifier(name, "id", pos.getPackageName());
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
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), s);
    }

    void print() {
        System.out.println(screen());
    }
}
