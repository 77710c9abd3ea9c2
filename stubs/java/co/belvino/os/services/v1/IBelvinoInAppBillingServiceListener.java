// Stand-in for the Belvino device OS SDK: the answer of IBelvinoInAppBillingService.getSubscriptions.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoInAppBillingServiceListener extends IInterface
{
    void onResponse(String response, BelvinoError error, String postData) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, it has no Proxy or onTransact; asInterface gives null for
     * another process's binder.
     */
    public static abstract class Stub extends Binder implements IBelvinoInAppBillingServiceListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoInAppBillingServiceListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoInAppBillingServiceListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoInAppBillingServiceListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
