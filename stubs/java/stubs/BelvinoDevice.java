// Stand-in for the device OS services of a Belvino device: the business, session, accessory, second
// screen, order and receipt printing services, the store's in-app billing service and the payment
// activity. They answer from the data the device is given (stubs/belvino-device.json: the business
// record, the signed-in user, the cash drawers) and keep what the app sends them. The billing
// service finds no active subscription until subscribe() is called.
package stubs;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import co.belvino.api.model.Business;
import co.belvino.api.model.Order;
import co.belvino.api.model.OrderItem;
import co.belvino.model.Utils;
import co.belvino.os.model.AccessoryProvider;
import co.belvino.os.model.AccessoryProviderFilter;
import co.belvino.os.model.AccessoryType;
import co.belvino.os.services.v1.IBelvinoAccessoryManager;
import co.belvino.os.services.v1.IBelvinoAccessoryManagerListener;
import co.belvino.os.services.v1.IBelvinoBusinessReadListener;
import co.belvino.os.services.v1.IBelvinoBusinessService;
import co.belvino.os.services.v1.IBelvinoInAppBillingService;
import co.belvino.os.services.v1.IBelvinoInAppBillingServiceListener;
import co.belvino.os.services.v1.IBelvinoOrderService;
import co.belvino.os.services.v1.IBelvinoOrderServiceListener;
import co.belvino.os.services.v1.IBelvinoReceiptPrintingService;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;
import co.belvino.os.services.v1.IBelvinoSessionService;
import co.belvino.os.services.v1.IBelvinoSessionServiceListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BelvinoDevice {
    public static final String PURCHASE = "com.belvino.store.PURCHASE";

    private final Context context;
    private final String business;
    private final String user;
    public final List<AccessoryProvider> drawers = new ArrayList<>();
    private final Set<String> subscribed = new HashSet<>();

    // What the app sent: the second screen's items, total and currency (null items when it shows
    // its welcome), the orders, the printed texts and the drawers opened.
    public List<OrderItem> screenItems;
    public long screenTotal;
    public String screenCurrency;
    public final List<Order> orders = new ArrayList<>();
    public final List<String> printed = new ArrayList<>();
    public final List<AccessoryProvider> opened = new ArrayList<>();
    private int approvals;

    public BelvinoDevice(Context context, Path data) throws IOException {
        this.context = context;
        JsonObject device = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        business = device.get("business").toString();
        user = device.get("user").getAsString();
        for (JsonElement drawer : device.getAsJsonArray("drawers"))
            drawers.add(new AccessoryProvider(drawer.getAsString(), AccessoryType.CASH_DRAWER));
    }

    /** The store's answer from now on: this package has an active subscription. */
    public void subscribe(String packageName) {
        subscribed.add(packageName);
    }

    public final IBelvinoBusinessService.Stub businessService = new IBelvinoBusinessService.Stub() {
        @Override
        public void getBusiness(IBelvinoBusinessReadListener listener) throws RemoteException {
            listener.onResponse(Utils.getGsonObject().fromJson(business, Business.class), null);
        }
    };

    public final IBelvinoSessionService.Stub sessionService = new IBelvinoSessionService.Stub() {
        @Override
        public void getCurrentUser(IBelvinoSessionServiceListener listener) throws RemoteException {
            listener.onResponse(new Account(user, "co.belvino"), null);
        }
    };

    public final IBelvinoAccessoryManager.Stub accessoryService = new IBelvinoAccessoryManager.Stub() {
        @Override
        public void getAccessoryProviders(AccessoryProviderFilter filter, IBelvinoAccessoryManagerListener listener) throws RemoteException {
            listener.onSuccess(filter.getType() == AccessoryType.CASH_DRAWER ? new ArrayList<>(drawers) : new ArrayList<AccessoryProvider>());
        }
    };

    public final IBelvinoSecondScreenService.Stub screenService = new IBelvinoSecondScreenService.Stub() {
        @Override
        public void displayWelcome(String message, String title, String imageUri) {
            screenItems = null;
            screenTotal = 0;
        }

        @Override
        public void showItem(List<OrderItem> items, long total, String currency) {
            screenItems = new ArrayList<>(items);
            screenTotal = total;
            screenCurrency = currency;
        }
    };

    public final IBelvinoOrderService.Stub orderService = new IBelvinoOrderService.Stub() {
        @Override
        public void createOrder(Order order, String requestId, IBelvinoOrderServiceListener listener) throws RemoteException {
            orders.add(order);
            listener.orderResponse(order, String.valueOf(orders.size()), null);
        }
    };

    public final IBelvinoReceiptPrintingService.Stub printService = new IBelvinoReceiptPrintingService.Stub() {
        @Override
        public void printText(String text) {
            printed.add(text);
        }

        @Override
        public void openCashDrawer(AccessoryProvider drawer) throws RemoteException {
            if (!drawers.contains(drawer))
                throw new RemoteException("No such cash drawer " + drawer);
            opened.add(drawer);
        }
    };

    public final IBelvinoInAppBillingService.Stub billingService = new IBelvinoInAppBillingService.Stub() {
        @Override
        public void getSubscriptions(String packageName, String requestId, IBelvinoInAppBillingServiceListener listener) throws RemoteException {
            String list = subscribed.contains(packageName) ? "{\"total\":\"1\",\"list\":[{\"status\":\"ACTIVE\"}]}" : "{\"total\":\"0\",\"list\":[]}";
            listener.onResponse(list, null, null);
        }

        @Override
        public Bundle getBillingIntent(String packageName, Bundle params) {
            Intent purchase = new Intent(PURCHASE).setPackage("com.belvino.store").putExtra("packageName", packageName);
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    };

    /**
     * The payment activity's answer to the app's request: approved, the amount and tender of the
     * request with an approval reference (result Activity.RESULT_OK), or declined (RESULT_CANCELED).
     */
    public Intent pay(Intent request, boolean approved) {
        Intent answer = new Intent()
                .putExtra("amount", request.getLongExtra("amount", 0))
                .putExtra("tender", request.getStringExtra("tender"));
        if (!approved)
            return answer.putExtra("message", "Declined");
        return answer.putExtra("message", "Approved").putExtra("reference", String.format("%06d", ++approvals));
    }
}
