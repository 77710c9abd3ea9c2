// Stand-in for the Belvino device OS SDK: the answer of IBelvinoAccessoryManager.getAccessoryProviders.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.os.model.AccessoryProvider;
import co.belvino.os.model.BelvinoError;

import java.util.List;

public interface IBelvinoAccessoryManagerListener extends IInterface
{
    void onError(BelvinoError error) throws RemoteException;

    void onSuccess(List<AccessoryProvider> accessoryProviders) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, it has no Proxy or onTransact, so asInterface gives null for
     * a binder from another process.
     */
    public static abstract class Stub extends Binder implements IBelvinoAccessoryManagerListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoAccessoryManagerListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoAccessoryManagerListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoAccessoryManagerListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
