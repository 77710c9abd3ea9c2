// Stand-in for the Belvino device OS SDK: the device's business service, which holds the business record.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBelvinoBusinessService extends IInterface
{
    void getBusiness(IBelvinoBusinessReadListener listener) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no Proxy or onTransact exists, so another process's binder
     * gives null from asInterface.
     */
    public static abstract class Stub extends Binder implements IBelvinoBusinessService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoBusinessService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoBusinessService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoBusinessService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
