// Stand-in for the Belvino device OS SDK: the answer of IBelvinoSessionService.getCurrentUser.
package co.belvino.os.services.v1;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoSessionServiceListener extends IInterface
{
    void onResponse(Account account, BelvinoError error) throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSessionServiceListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSessionServiceListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoSessionServiceListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder of another process gives null here; an AIDL-generated Stub would wrap it in
            // a proxy.
            return (IBelvinoSessionServiceListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
