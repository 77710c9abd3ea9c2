/*
 * Robolectric tests that send model objects through an Android Parcel and back. cross writes a
 * model, rewinds the parcel and reads it back with the class's CREATOR. The tests check plain
 * fields, nested Parcelables, maps and lists, null fields staying null, a Calendar's instant and
 * time zone, and that CREATOR gives null for bytes no model wrote.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    private static <T> T cross(Parcelable model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Without the rewind to 0, createFromParcel would start reading at the end of what was
        // just written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void plainModelCrossesParcel() {
        DiscoveredEndpoint read = cross(new DiscoveredEndpoint(5000, 7000, "https://host.test/api"), DiscoveredEndpoint.CREATOR);
        // The getters return Integer, so the expected values are boxed to compare equal.
        assertEquals(Integer.valueOf(5000), read.getHttpConnectTimeout());
        assertEquals(Integer.valueOf(7000), read.getHttpReadTimeout());
        assertEquals("https://host.test/api", read.getAddress());
    }

    @Test
    public void nestedEndpointsAndListsCrossParcel() {
        DiscoveredEndpoint endpoint = new DiscoveredEndpoint(1, 2, "https://pay.test");
        DiscoveredServices services = cross(new DiscoveredServices(null, null, null, null, null, null, null, null,
                new DiscoveredPaymentService(endpoint, 60), null, null), DiscoveredServices.CREATOR);
        assertEquals("https://pay.test", services.getPaymentService().getEndPoint().getAddress());
        assertEquals(Integer.valueOf(60), services.getPaymentService().getSyncFrequency());
        assertNull(services.getEmailService());

        DiscoveredBusiness business = new DiscoveredBusiness(Collections.singletonMap("pet", "cat"), "token", "Shop", "Main", "1 Road");
        // The same business is listed twice, so the list must keep both entries, each with its
        // map.
        DiscoveredTerminal terminal = cross(new DiscoveredTerminal(null, Arrays.asList(business, business)), DiscoveredTerminal.CREATOR);
        assertEquals(2, terminal.getPotentialBusinesses().size());
        assertEquals("cat", terminal.getPotentialBusinesses().get(1).getChallengeQuestions().get("pet"));
        assertNull(terminal.getActivations());
    }

    @Test
    public void inventoryKeepsCalendarInstantAndZone() {
        // The hour check compares fields computed in the zone, so a read that keeps the instant
        // but loses the zone fails unless its fallback zone gives the same hour.
        Calendar created = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
        created.setTimeInMillis(1700000000123L);
        UUID store = UUID.randomUUID();
        // Mixes null and set Float fields, so nulls must be told apart from values when the parcel
        // is read.
        Inventory read = cross(new Inventory(created, null, 2.5f, 1f, null, 3f, store), Inventory.CREATOR);
        assertEquals(1700000000123L, read.getCreatedAt().getTimeInMillis());
        assertEquals("Asia/Tokyo", read.getCreatedAt().getTimeZone().getID());
        assertEquals(created.get(Calendar.HOUR_OF_DAY), read.getCreatedAt().get(Calendar.HOUR_OF_DAY));
        assertNull(read.getUpdatedAt());
        assertEquals(Float.valueOf(2.5f), read.getStockCount());
        assertEquals(store, read.getStoreId());
    }

    @Test
    public void corruptPayloadGivesNull() {
        Parcel parcel = Parcel.obtain();
        // An int followed by a three-byte array that no Inventory was written as; the creator must
        // answer null rather than throw.
        parcel.writeInt(3);
        parcel.writeByteArray(new byte[]{1, 2, 3});
        parcel.setDataPosition(0);
        assertNull(Inventory.CREATOR.createFromParcel(parcel));
    }
}
