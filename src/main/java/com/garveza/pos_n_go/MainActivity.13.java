package com.garveza.pos_n_go;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main POS activity that builds the menu popups, starts background tasks for clock-in and
 * clock-out, reports, card and receipt actions, and handles camera permission and QR scanning.
 * Popups are PosngoDialog instances on pos.
 */
public class MainActivity  extends Activity {
    public SharedPreferences preferences;
    public MainActivity pos;
    public Db db;
    public String serial;
    public String login;
    public int popup_width;
    public int popup_height;
    public Trans trans;
    public Customer customer;
    public PayPivotal taskPayPivotal = null;
    public PayIngenico taskPayIngenico = null;
    public DecoratedBarcodeView barcodeScannerView;
    public Handler barcodeHandler = null;

    public ApiAdapter apiAdapter = null;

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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button invoice_print_order = (Button) dialog.findViewById(R.id.invoice_print_order);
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

        Button invoice_print_receipt = (Button) dialog.findViewById(R.id.invoice_print_receipt);
        invoice_print_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 1,null);
            }
        });

        Button invoice_print_gift_receipt = (Button) dialog.findViewById(R.id.invoice_print_gift_receipt);
        invoice_print_gift_receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                promptInvoice(1, 6,null);
            }
        });

        Button invoice_print_terminal_receipt = (Button) dialog.findViewById(R.id.invoice_print_terminal_receipt);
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

        Button invoice_email_receipt = (Button) dialog.findViewById(R.id.invoice_email_receipt);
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
        Button invoice_text_receipt = (Button) dialog.findViewById(R.id.invoice_text_receipt);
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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button report_sales_summary = (Button) dialog.findViewById(R.id.report_sales_summary);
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

        Button report_sales_detail = (Button) dialog.findViewById(R.id.report_sales_detail);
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

        Button report_operator_sales_summary = (Button) dialog.findViewById(R.id.report_operator_sales_summary);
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

        Button report_operator_sales_detail = (Button) dialog.findViewById(R.id.report_operator_sales_detail);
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

        Button order_printer_report = (Button) dialog.findViewById(R.id.report_order_printer);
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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button clock_in = (Button) dialog.findViewById(R.id.clock_in);
        clock_in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                confirmClockIn();
            }
        });

        Button clock_out = (Button) dialog.findViewById(R.id.clock_out);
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

        final TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_clock_in));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                HostClock clockookrunner = new HostClock(pos, pos.serial, pos.login, "clockin");
                // operator_id must be set before executeOnExecutor, because the task may start
                // running as soon as it is queued.
                clockookrunner.operator_id = db.operator.id;
                clockookrunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

        final TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_clock_out));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                HostClock clockookrunner = new HostClock(pos, pos.serial, pos.login, "clockout");
                clockookrunner.operator_id = db.operator.id;
                clockookrunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

        final TextView clock_list_header = (TextView) dialog.findViewById(R.id.selector_header);
        clock_list_header.setText(pos.getString(R.string.clock_list));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView list_selector = (ListView) dialog.findViewById(R.id.list_selector);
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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button printer_internal = (Button) dialog.findViewById(R.id.printer_internal);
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

        Button printer_primary = (Button) dialog.findViewById(R.id.printer_primary);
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

        Button printer_alternate = (Button) dialog.findViewById(R.id.printer_alternate);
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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button screen_mode_inovices = (Button) dialog.findViewById(R.id.screen_mode_invoices);
        screen_mode_inovices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                // SCREEN_MODE is "I" for invoices and "R" for restaurant.
                editor.putString("SCREEN_MODE", "I");
                editor.apply();
            }
        });

        Button screen_mode_restaurant = (Button) dialog.findViewById(R.id.screen_mode_restaurant);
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

        Button ok = (Button) dialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button card_gift_balance = (Button) dialog.findViewById(R.id.card_gift_balance);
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

        Button card_gift_increment = (Button) dialog.findViewById(R.id.card_gift_increment);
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

        Button card_gift_decrement = (Button) dialog.findViewById(R.id.card_gift_decrement);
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
        Button scannerButton = (Button) dialog.findViewById(R.id.scanner);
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
            // When Android says a rationale should be shown, no request is made and nothing is
            // shown, so tapping again takes the same path with no visible result.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                String[] permissions = new String[] {Manifest.permission.CAMERA};
                // Request code 1 must match the case in onRequestPermissionsResult, which resumes
                // the same camera mode once access is granted.
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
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
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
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

}
