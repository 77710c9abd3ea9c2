package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    Launch app = new Launch();
    MainActivity pos;

    void start(String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(settings[i], settings[i + 1]).commit();
        pos = app.start();
    }

    /** Starts the app with these settings, a cashier, a tax and four products, and opens a new order. */
    void order(String... settings) throws Exception {
        start(settings);
        Db db = pos.db;
        db.operator.id = 1; db.operator.login = "ben"; db.operator.password = ""; db.operator.name = "Ben"; db.operator.access = 4095;
        db.insertOperator();
        db.tax.id = 1; db.tax.name = "GST"; db.tax.rate = "0.05"; db.tax.order = 1; db.tax.tax_type_id = 1;
        db.insertTax();
        product(1, "1001", "Coffee", "2.50", 0);
        product(2, "01234", "Ham", "0.00", 0);
        product(3, "05678", "Cheese", "18.00", 16);
        product(4, "3001", "Phone", "99.00", 1);
        pos.showMain();
        app.step("item list_operators 0");
        app.step("click invoice_new");
    }

    void product(int id, String code, String name, String sell, int attribute) {
        Db db = pos.db;
        db.product.id = id; db.product.code = code; db.product.name = name; db.product.buy = "0.00"; db.product.sell = sell;
        db.product.category_id = 1; db.product.tax_type_id = 1;
        db.insertProduct();
        db.productAttribute.product_id = id; db.productAttribute.attribute = attribute;
        if (attribute != 0) db.insertProductAttribute();
    }

    void assertLine(String name, String price) {
        assertTrue(app.screen(), app.screen().contains("textName TextView \"" + name + "\"\ntextPrice TextView \"" + price + "\""));
    }

    @Test
    public void scannedCodeAddsProduct() throws Exception {
        order();
        app.step("scan 1001");
        assertLine("Coffee", "2.50");
    }

    @Test
    public void unknownCodeShowsNotFound() throws Exception {
        order();
        app.step("scan 4711");
        assertTrue(app.screen().contains("Code not found."));
    }

    @Test
    public void embeddedPriceAndWeight() throws Exception {
        order("CFG_HDW_BPR", "2", "CFG_HDW_BWT", "21");
        app.step("scan 201234002507");
        assertLine("Ham", "2.50");
        app.step("scan 2105678005003");
        assertLine("Cheese", "9.00");
    }

    @Test
    public void bluetoothScanOnPaymentsGoesToCard() throws Exception {
        Devices.pairScanner();
        order("CFG_HDW_SCN", "SCN", "CFG_HDW_BTS", "T", "CFG_HDW_BCG", "T");
        app.step("scan 1001");
        app.step("click invoice_pay");
        app.step("click payment_functions");
        app.step("click card_gift_balance");
        Devices.scanBT(pos.socketScanBT, "CARD77");
        app.settle();
        assertEquals("CARD77", pos.trans.cardNumber);
        assertFalse(pos.keyCodeScan);
    }

    @Test
    public void serialIsStoredOnLine() throws Exception {
        order("CFG_HDW_BCS", "T");
        app.step("scan 3001");
        app.step("scan SN42");
        pos.db.ticketlineAttribute.value = null;
        pos.db.selectTicketlineAttributeWhereTicketlineId();
        assertEquals("SN42", pos.db.ticketlineAttribute.value);
    }

    @Test
    public void scaleWeighsProduct() throws Exception {
        order("CFG_HDW_SCL", Devices.SCALE);
        app.step("scan 05678");
        app.step("weigh 500");
        assertLine("Cheese", "9.00");
    }

    @Test
    public void absentScaleFallsBackToManualWeight() throws Exception {
        order("CFG_HDW_SCL", "FFFF:0001");
        app.step("scan 05678");
        assertTrue(app.screen(), app.screen().contains("The scale can not be reached."));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.editWeight) != null));
    }

    @Test
    public void manualWeightWithoutScale() throws Exception {
        order();
        app.step("scan 05678");
        app.step("type editWeight 250");
        app.step("click ok");
        assertLine("Cheese", "4.50");
    }

    @Test
    public void cameraScanReadsQrAndTimesOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        order();
        app.step("scan 1001");
        app.step("click invoice_pay");
        app.step("click payment_functions");
        app.step("click card_gift_balance");
        Devices.showQr(pos.barcodeScannerView, "GIFT5");
        app.settle();
        assertEquals("GIFT5", pos.trans.cardNumber);
        app.step("click payment_functions");
        app.step("click card_gift_balance");
        assertNotNull(pos.findViewById(R.id.zxing_barcode_scanner));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(pos.findViewById(R.id.list_tenders));
    }

    @Test
    public void customerPictureIsTakenAndPosted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start("LOGIN", "T1001");
        pos.trans.customer = 501;
        pos.trans.cameraMode = Trans.CameraMode.CAMERA_MODE_PICTURE;
        pos.getCamera();
        Devices.takePicture(pos);
        app.settle();
        ImageView picture = app.dialog().findViewById(R.id.picture);
        assertEquals(640, picture.getDrawable().getIntrinsicWidth());
        assertEquals(480, picture.getDrawable().getIntrinsicHeight());
        app.step("click ok");
        assertTrue(Launch.host.rows("customerpicture").stream().anyMatch(r -> r[0].equals("501")));
    }
}
