// Stand-in for the scanning and weighing devices: the USB barcode scanner (a keyboard) and the USB
// scale (a HID point of sale scale), Android USB devices given to the app through Robolectric's
// ShadowUsbManager, with the UsbDeviceConnection whose transfers on their IN endpoint return the
// reports they send; the Bluetooth scanner, a bonded device whose socket carries its lines; the
// camera, whose QR frame goes through the scanner view's own decoder, and the camera app that
// takes the customer picture; the keyboard-wedge scanner, whose keys reach the activity.
package com.garveza.pos_n_go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import javax.imageio.ImageIO;

@Implements(UsbDeviceConnection.class)
public class Devices extends ShadowUsbDeviceConnection {
    /** The scale's ids, as CFG_HDW_SCL names it. */
    public static final String SCALE = "1234:5678";
    /**
     * Holds one queue per plugged endpoint. The map is concurrent because the test thread fills it
     * while app threads poll it. An endpoint missing from it makes bulkTransfer return -1 at once.
     */
    static final Map<UsbEndpoint, BlockingQueue<byte[]>> reports = new ConcurrentHashMap<>();
    /** Tasks waiting in a transfer for a report: Launch.settle counts them as idle. */
    public static final AtomicInteger waiting = new AtomicInteger();
    /** Interfaces the app holds: a task of an earlier test lets go once its device is gone. */
    static final AtomicInteger claimed = new AtomicInteger();
    static UsbEndpoint scanner, scale;

    /** Plugs in the scanner, with the ids initScan knows, and the scale. Before the app starts. */
    public static void attach() throws InterruptedException {
        // The file provider keeps the folders of the test that used it first; the camera app
        // writes into this test's
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Dropping the previous test's queues makes its endpoints unknown, so their next transfers
        // end with -1. It also restarts the device path numbering.
        reports.clear();
        // Waits up to 200 × 10 ms, 2 s in all, for those tasks to release their interfaces, then
        // carries on regardless.
        for (int i = 0; i < 200 && claimed.get() > 0; i++) Thread.sleep(10);
        scanner = device(0x0C2E, 0x0BE1, 8);
        scale = device(0x1234, 0x5678, 6);
    }

    static UsbEndpoint device(int vendorId, int productId, int size) {
        // 0x81 is an IN endpoint address of interrupt type. The packet size is given per device: 8
        // bytes for the scanner's key reports and 6 for the scale.
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, size, 10);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The path number is the count of queues so far plus 2. After the clear the scanner is 002
        // and the scale 003, because each queue is added only after its device is built.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (reports.size() + 2), vendorId, productId,
                0, 0, 0, null, null, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
        // true marks the device as already permitted, so the app needs no permission request for
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        reports.put(endpoint, new LinkedBlockingQueue<byte[]>());
        return endpoint;
    }

    /** The scanner types the code's letters and digits as key reports (press, release), then Enter. */
    public static void scan(String code) {
        for (char c : (code + "\n").toCharArray()) {
            char k = Character.toLowerCase(c);
            // Maps each character to a key code. The newline gives 0x28 and '0' gives 0x27. '1' to
            // '9' count up from 0x1E, so '3' is 0x20. Letters of either case count up from 0x04,
            // so 'b' is 0x05. Anything else gives 0 and is skipped.
            int key = c == '\n' ? 0x28 : c == '0' ? 0x27 : c >= '1' && c <= '9' ? 0x1E + c - '1' : k >= 'a' && k <= 'z' ? 0x04 + k - 'a' : 0;
            if (key == 0) continue;
            // An uppercase letter sets the first byte to 0x02, so 'B' sends {0x02, 0, 0x05, 0,
            // ...}. The all-zero report that follows releases the key.
            send(scanner, new byte[] {(byte) (Character.isUpperCase(c) ? 0x02 : 0), 0, (byte) key, 0, 0, 0, 0, 0});
            send(scanner, new byte[8]);
        }
    }

    /** The scale reports a steady weight in grams. */
    public static void weigh(int grams) {
        // Grams go low byte first, then high byte, so 1500 g is 0xDC then 0x05. Only 16 bits fit,
        // so weights above 65535 wrap.
        send(scale, new byte[] {3, 4, 2, 0, (byte) grams, (byte) (grams >> 8)});
    }

    /** Queues the report and waits up to 2 s for the app to read it; an unread report is dropped. */
    static void send(UsbEndpoint endpoint, byte[] report) {
        // attach must have run first; otherwise the queue is null and add throws.
        BlockingQueue<byte[]> queue = reports.get(endpoint);
        queue.add(report);
        // Checks every 10 ms and stops early once the app has taken the report; an interrupt also
        // ends the wait.
        for (int i = 0; i < 200 && !queue.isEmpty(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        // Clearing drops a report the app never read, so a later transfer can't pick it up.
        queue.clear();
    }

    /** The keyboard-wedge scanner types the code's digits, then Enter, as key events to the activity. */
    public static void keys(Activity activity, String code) {
        for (char c : (code + "\n").toCharArray()) {
            // Digits map through their KEYCODE_ name, so '7' becomes KEYCODE_7, and each key goes
            // down then up.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.keyCodeFromString("KEYCODE_" + c);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** Pairs the Bluetooth scanner "SCN-1" with the adapter. Before the app starts. */
    public static void pairScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports itself enabled with exactly this one bonded device, and the connect
        // permission is granted up front.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("SCN-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The Bluetooth scanner sends the code as a line on its socket. The shadow socket's pipe takes data only while
     *  the thread that read it last lives, and the app reads each screen's scans on a new thread: that mark goes. */
    public static void scanBT(BluetoothSocket socket, String code) throws Exception {
        ReflectionHelpers.setField(socket.getInputStream(), "readSide", null);
        // Each scan ends with CR LF and is sent as ASCII bytes.
        shadowOf(socket).getInputStreamFeeder().write((code + "\r\n").getBytes(StandardCharsets.US_ASCII));
        // The 300 ms pause gives the app's reader thread time to take the line before the test
        // moves on.
        Thread.sleep(300);
    }

    /** The camera sees a QR code of the text: the frame goes through the scanner view's decoder. */
    public static void showQr(DecoratedBarcodeView scanner, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        // Pixels go row by row: i % 200 is the column and i / 200 the row, so i = 201 is (1, 1).
        // Set modules become opaque black and the rest opaque white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        BarcodeView view = scanner.getBarcodeView();
        // Uses the view's own decoder factory with no extra hints, so the frame is read the way
        // the app's scanner reads it.
        Result result = view.getDecoderFactory().createDecoder(new HashMap<DecodeHintType, Object>()).decode(new RGBLuminanceSource(200, 200, pixels));
        // The callback is private to the view, so it is read by reflection; a frame that doesn't
        // decode calls nothing.
        if (result != null) ((BarcodeCallback) ReflectionHelpers.getField(view, "callback")).barcodeResult(new BarcodeResult(result, null));
    }

    /** The camera app takes an 800x600 picture into the file the app named, and returns. */
    public static void takePicture(Activity activity) throws Exception {
        // Takes the next pending request the activity started for a result, so the app must just
        // have launched the capture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The provider shares the files folder: the picture's file is the uri's last segment there
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(activity.getFilesDir(), uri.getLastPathSegment()));
        // Returns RESULT_OK with no data; the app finds the picture in its own file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Claims always succeed, and the count lets attach wait for an earlier test's tasks to let
        // go.
        claimed.incrementAndGet();
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        claimed.decrementAndGet();
        return true;
    }

    /** A transfer on a stand-in's endpoint waits up to the timeout for its next report. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        BlockingQueue<byte[]> queue = reports.get(endpoint);
        // Endpoints not in the map, such as those dropped by attach, fail at once.
        if (queue == null) return -1;
        waiting.incrementAndGet();
        try {
            // Blocks until a report arrives or the timeout passes; a timeout returns -1, like a
            // failed transfer.
            byte[] report = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) return -1;
            // Copies at most the buffer length. An 8-byte report into a 64-byte buffer returns 8,
            // while a 4-byte buffer gets the first 4 bytes and returns 4.
            System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
            return Math.min(length, report.length);
        } catch (InterruptedException e) {
            return -1;
        } finally {
            // Lowers the count on every exit, including timeout and interrupt.
            waiting.decrementAndGet();
        }
    }
}
