/*
 * Defines a Binder interface for display-service listener callbacks that declares no calls beyond
 * asBinder. Stub is the receiving side: it registers itself under its descriptor, and asInterface
 * turns an IBinder into a listener, returning the same-process object when found or else wrapping
 * the binder in Proxy. Stub and Proxy share one static default-implementation slot.
 */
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
            // Registering under the descriptor lets queryLocalInterface in asInterface hand back
            // this object directly when caller and listener share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static IDisplayServiceListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IDisplayServiceListener) {
                return (IDisplayServiceListener)queryLocalInterface;
            }
            // A binder from another process, or a local one of another type, gets wrapped; nothing
            // is sent across here.
            return new Proxy(binder);
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Only the descriptor query is handled
            if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Lets a remote caller confirm which interface this binder implements.
            reply.writeString(DESCRIPTOR);
            return true;
        }
        
        public static boolean setDefaultImpl(final IDisplayServiceListener impl) {
            // Once the slot is filled, any later call throws, even with null; null on an empty
            // slot just returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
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
             * Static, so one value serves the whole process.
             */
            public static IDisplayServiceListener sDefaultImpl;
            private IBinder mRemote;
            
            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
    
    public static class Default implements IDisplayServiceListener
    {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
