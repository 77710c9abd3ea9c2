package com.calvotro.connector.sdk.v3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDisplayServiceListener extends IInterface
{
    public static abstract class Stub extends Binder implements IDisplayServiceListener
    {
        private static final String DESCRIPTOR = "com.calvotro.connector.sdk.v3.IDisplayServiceListener";
        
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in this process return this
            // object instead of a Proxy.
            this.attachInterface(this, "com.calvotro.connector.sdk.v3.IDisplayServiceListener");
        }
        
        public static IDisplayServiceListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.calvotro.connector.sdk.v3.IDisplayServiceListener");
            // A non-null local interface means the binder is a Stub in this process, so calls go
            // to it directly; any other binder is wrapped in a Proxy.
            if (queryLocalInterface != null && queryLocalInterface instanceof IDisplayServiceListener) {
                return (IDisplayServiceListener)queryLocalInterface;
            }
            return new Proxy(binder);
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION; only the descriptor query is handled
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.calvotro.connector.sdk.v3.IDisplayServiceListener");
            return true;
        }
        
        /**
         * The default can be set only once: any call after it is set throws, even with null.
         * Passing null first returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(final IDisplayServiceListener sDefaultImpl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (sDefaultImpl != null) {
                Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }
        
        public static IDisplayServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        private static class Proxy implements IDisplayServiceListener
        {
            /**
             * Static, so one default is shared by every Proxy.
             */
            public static IDisplayServiceListener sDefaultImpl;
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return "com.calvotro.connector.sdk.v3.IDisplayServiceListener";
            }
        }
    }
    
    public static class Default implements IDisplayServiceListener
    {
        @Override
        public IBinder asBinder() {
            // With no binder, this object cannot be sent to another process.
            return null;
        }
    }
}
