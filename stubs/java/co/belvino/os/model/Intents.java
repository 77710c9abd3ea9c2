// Stand-in for the Belvino device OS SDK: the components of the device's OS services and the intent
// that binds each one.
package co.belvino.os.model;

import android.content.ComponentName;
import android.content.Intent;

public class Intents {
    private static final String PACKAGE = "co.belvino.os";

    public static final ComponentName COMPONENT_BELVINO_RECEIPT_PRINTING_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoReceiptPrintingService");
    public static final ComponentName COMPONENT_BELVINO_ACCESSORY_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoAccessoryManager");
    public static final ComponentName COMPONENT_BELVINO_SECOND_SCREEN_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoSecondScreenService");
    public static final ComponentName COMPONENT_BELVINO_ORDER_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoOrderService");
    public static final ComponentName COMPONENT_BELVINO_SESSION_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoSessionService");
    public static final ComponentName COMPONENT_BELVINO_BUSINESS_SERVICE =
            new ComponentName(PACKAGE, "co.belvino.os.services.v1.BelvinoBusinessService");

    public static Intent getComponentIntent(ComponentName component) {
        return new Intent().setComponent(component);
    }
}
