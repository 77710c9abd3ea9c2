// Stand-in for the Belvino device OS SDK: the device's order service.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.api.model.Order;

public interface IBelvinoOrderService extends IInterface
{
    void createOrder(Order order, String requestId, IBelvinoOrderServiceListener listener) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no Proxy or onTransact exists, so another process's binder
     * gives null from asInterface.
     */
    public static abstract class Stub extends Binder implements IBelvinoOrderService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoOrderService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoOrderService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoOrderService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
