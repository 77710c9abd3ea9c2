// Stand-in for the Belvino device OS SDK: the device's customer-facing second screen.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.api.model.OrderItem;

import java.util.List;

public interface IBelvinoSecondScreenService extends IInterface
{
    void displayWelcome(String message, String title, String imageUri) throws RemoteException;

    // total is in cents of currency
    void showItem(List<OrderItem> items, long total, String currency) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, there is no Proxy or onTransact, so asInterface gives null
     * for another process's binder.
     */
    public static abstract class Stub extends Binder implements IBelvinoSecondScreenService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoSecondScreenService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoSecondScreenService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
