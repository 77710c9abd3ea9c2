// Stand-in for the Belvino device OS SDK: the answer of IBelvinoOrderService.createOrder.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.api.model.Order;
import co.belvino.os.model.BelvinoError;

public interface IBelvinoOrderServiceListener extends IInterface
{
    void orderResponse(Order order, String orderId, BelvinoError error) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, there is no Proxy or onTransact; asInterface gives null for
     * another process's binder.
     */
    public static abstract class Stub extends Binder implements IBelvinoOrderServiceListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoOrderServiceListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoOrderServiceListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoOrderServiceListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
