/*
 * Runs two worked examples end to end. A two-line order is priced through Calc with one shared tax
 * rate and a 10% order discount. An endpoint model is turned into JSON, compressed, decompressed
 * and parsed back, and its address must survive the round trip.
 */
package com.calvotro.core.internal.calc;

import co.belvino.api.model.DiscoveredEndpoint;
import co.belvino.model.Utils;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The README's example: an order worked out by Calc, and a model packed as the compressed JSON
 * that carries it across a Parcel.
 */
public class LibraryExampleTest {

    @Test
    public void example() throws Exception {
        TestOrder.Rate tax = new TestOrder.Rate("8.875", null);
        TestOrder order = new TestOrder(new TestOrder.Line("12.50", tax), new TestOrder.Line("7.50", tax));
        order.percentDiscounts = Collections.singletonList(new Decimal("10"));
        Calc calc = new Calc(order);
        System.out.println("subtotal " + calc.getLineSubtotal() + ", discounted " + calc.getDiscountedSubtotal()
                + ", tax " + calc.getTax() + ", total " + calc.getTotal());
        // The asserted total works out as follows: 12.50 plus 7.50 is 20.00, and 10% off leaves
        // 18.00. The 8.875% tax on 18.00 is 1.5975, or 1.60 at two places, so the total is 19.60.
        assertEquals(new Decimal("19.60"), calc.getTotal());

        byte[] packed = Utils.compress(Utils.getGsonObject().toJson(new DiscoveredEndpoint(5000, 7000, "https://host.test")));
        DiscoveredEndpoint endpoint = Utils.getGsonObject().fromJson(Utils.decompress(packed), DiscoveredEndpoint.class);
        System.out.println(endpoint);
        assertEquals("https://host.test", endpoint.getAddress());
    }
}
