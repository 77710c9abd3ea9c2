/*
 * Checks the three outcomes of the AIDL Stub.asInterface. It gives null for null, and the same
 * object for a local Stub found through queryLocalInterface. For a plain Binder without that
 * interface it gives a proxy that wraps the Binder and returns it from asBinder.
 */
package com.calvotro.connector.sdk.v3;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class IDisplayServiceListenerTest {

    @Test
    public void asInterfaceGivesNullLocalStubOrProxy() {
        assertNull(IDisplayServiceListener.Stub.asInterface(null));

        IDisplayServiceListener.Stub stub = new IDisplayServiceListener.Stub() {
        };
        assertSame(stub, IDisplayServiceListener.Stub.asInterface(stub));

        Binder remote = new Binder();
        IDisplayServiceListener proxy = IDisplayServiceListener.Stub.asInterface(remote);
        assertNotSame(remote, proxy);
        assertSame(remote, proxy.asBinder());
    }
}
