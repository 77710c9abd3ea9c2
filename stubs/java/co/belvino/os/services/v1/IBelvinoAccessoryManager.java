// Stand-in for the Belvino device OS SDK: the device's accessory service, which lists the accessories of a type.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.os.model.AccessoryProviderFilter;

public interface IBelvinoAccessoryManager extends IInterface
{
    void getAccessoryProviders(AccessoryProviderFilter filter, IBelvinoAccessoryManagerListener listener) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, there is no Proxy or onTransact, so asInterface gives null
     * for another process's binder.
     */
    public static abstract class Stub extends Binder implements IBelvinoAccessoryManager
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoAccessoryManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoAccessoryManager asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoAccessoryManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
