// Stand-in for the Belvino device OS SDK: the device's session service, which knows the signed-in user.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBelvinoSessionService extends IInterface
{
    void getCurrentUser(IBelvinoSessionServiceListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSessionService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSessionService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // The services are bound in this process, so the binder is a Stub and its local interface
        // is the object itself.
        public static IBelvinoSessionService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder of another process gives null here; an AIDL-generated Stub would wrap it in
            // a proxy.
            return (IBelvinoSessionService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
