/*
 * Checks product entry by barcode, keyboard wedge, paired scanner, scale, typed weight and camera
 * QR. order registers a terminal, restarts so the scanner settings are read, signs in and opens an
 * invoice. Each test then feeds a code or weight and checks the resulting line with assertLine.
 * SCANNING selects the terminal with the scanners and the scale. QR selects the one reading gift
 * cards by camera. 482913 is used where no scale is set up.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The customer picture taken by the camera app is CustomerTest's (customerPictureIsTakenAndPosted was a copy of it).
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** 482919: terminal T1006 with the scanners, the scale and the embedded codes; 482920: T1007, gift cards by camera QR. */
    static final String SCANNING = "482919", QR = "482920";
    Launch app = new Launch();

    /** Registers with that code, opens the app again (onStart reads the scanner settings), logs anna in, opens an invoice. */
    String order(String code) throws Exception {
        app.start();
        app.register(code);
        return app.run("restart", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵", "click invoice_new");
    }

    /** From the invoice with an orange juice on it to the gift card balance's card prompt. */
    String giftBalance() throws Exception {
        return app.run("scan 1003", "click invoice_pay", "click payment_functions", "click card_gift_balance");
    }

    void assertLine(String name, String price) {
        // Name and price must be adjacent, so a matching price on some other line does not pass.
        assertTrue(app.screen(), app.screen().contains("textName TextView \"" + name + "\"\ntextPrice TextView \"" + price + "\""));
    }

    @Test
    public void scannedCodeAddsProduct() throws Exception {
        order(SCANNING);
        app.step("scan 1003");
        assertLine("Orange juice", "3.50");
    }

    @Test
    public void unknownCodeShowsNotFound() throws Exception {
        order(SCANNING);
        assertTrue(app.run("scan 4711").contains("Code not found."));
    }

    @Test
    public void embeddedPriceAndWeight() throws Exception {
        order(SCANNING);
        // The prices come from the scanned codes and the terminal's embedded-code settings rather
        // than a stored product price.
        app.step("scan 201234002507");
        assertLine("Ham", "2.50");
        app.step("scan 2105678005003");
        assertLine("Salami by kg", "12.00");
    }

    @Test
    public void wedgeScanAddsProduct() throws Exception {
        order(SCANNING);
        app.step("keys 1003");
        assertLine("Orange juice", "3.50");
    }

    @Test
    public void bluetoothScanAddsProductAndOnPaymentsGoesToCard() throws Exception {
        // The scanner is paired before order so the app finds it when it starts.
        Devices.pairScanner();
        order(SCANNING);
        app.step("btscan 1003");
        assertLine("Orange juice", "3.50");
        assertTrue(app.run("click invoice_pay", "click payment_functions", "click card_gift_balance").contains("scan TextView"));
        String screen = app.run("btscan 6001002003");
        // On the card prompt the paired scanner's input is taken as the card number, and the scan
        // view closes.
        assertTrue(screen, screen.contains("Gift card balance: 50.00") && !screen.contains("scan TextView"));
    }

    @Test
    public void serialIsStoredOnLine() throws Exception {
        order(SCANNING);
        // The second scan is taken as the serial of the product just added.
        app.run("scan 3001", "scan SN42");
        // value is cleared first so a value left from before cannot pass the check.
        app.pos.db.ticketlineAttribute.value = null;
        app.pos.db.selectTicketlineAttributeWhereTicketlineId();
        assertEquals("SN42", app.pos.db.ticketlineAttribute.value);
    }

    @Test
    public void scaleWeighsProduct() throws Exception {
        order(SCANNING);
        // 9.00 for 500 here and 4.50 for 250 typed below both work out to 18.00 per kg of cheese.
        app.run("scan 2003", "weigh 500");
        assertLine("Cheese by kg", "9.00");
    }

    @Test
    public void absentScaleFallsBackToManualWeight() throws Exception {
        app.start();
        // The scale setting is changed before register to a device that is not present, so
        // weighing fails and, after ok, the typed weight field appears.
        app.step("host setting\tT1006\tCFG_HDW_SCL\tFFFF:0001");
        app.register(SCANNING);
        String screen = app.run("restart", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵",
                "click invoice_new", "scan 2003");
        assertTrue(screen, screen.contains("The scale can not be reached."));
        assertTrue(app.run("click ok").contains("editWeight"));
    }

    @Test
    public void manualWeightWithoutScale() throws Exception {
        order("482913");
        app.run("scan 2003", "type editWeight 250", "click ok");
        assertLine("Cheese by kg", "4.50");
    }

    @Test
    public void cameraScanReadsQrAndTimesOut() throws Exception {
        order(QR);
        assertTrue(giftBalance().contains("zxing_barcode_scanner"));
        assertTrue(app.run("qr 6001002003").contains("Gift card balance: 50.00"));
        app.run("click ok", "click payment_functions", "click card_gift_balance");
        // Idling the main looper for 30 s lets the camera prompt time out and return to the
        // tenders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String screen = app.screen();
        assertTrue(screen, screen.contains("list_tenders") && !screen.contains("zxing_barcode_scanner"));
    }
}
