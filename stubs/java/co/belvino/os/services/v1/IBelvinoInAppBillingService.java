// Stand-in for the Belvino device OS SDK: the device store's in-app billing service.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBelvinoInAppBillingService extends IInterface
{
    void getSubscriptions(String packageName, String requestId, IBelvinoInAppBillingServiceListener listener) throws RemoteException;

    // The answer holds the purchase PendingIntent under "BUY_INTENT".
    Bundle getBillingIntent(String packageName, Bundle params) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, there is no Proxy or onTransact, so asInterface gives null
     * for a binder from another process.
     */
    public static abstract class Stub extends Binder implements IBelvinoInAppBillingService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoInAppBillingService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoInAppBillingService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
