// Stand-in for the Belvino device OS SDK: the answer of IBelvinoBusinessService.getBusiness.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.api.model.Business;
import co.belvino.os.model.BelvinoError;

public interface IBelvinoBusinessReadListener extends IInterface
{
    void onResponse(Business business, BelvinoError error) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, there is no Proxy or onTransact; another process's binder
     * gives null from asInterface.
     */
    public static abstract class Stub extends Binder implements IBelvinoBusinessReadListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoBusinessReadListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoBusinessReadListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IBelvinoBusinessReadListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
