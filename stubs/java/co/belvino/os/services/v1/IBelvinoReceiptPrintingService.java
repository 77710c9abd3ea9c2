// Stand-in for the Belvino device OS SDK: the device's receipt printing service.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.os.model.AccessoryProvider;

public interface IBelvinoReceiptPrintingService extends IInterface
{
    void printText(String text) throws RemoteException;

    void openCashDrawer(AccessoryProvider drawer) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, it has no Proxy or onTransact, so asInterface gives null for
     * a binder from another process.
     */
    public static abstract class Stub extends Binder implements IBelvinoReceiptPrintingService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptPrintingService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoReceiptPrintingService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoReceiptPrintingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
