/*
 * Pins down how Price rounds. Whole cents round half up, away from zero for negative amounts. Each
 * arithmetic method keeps or rounds the scale as its name says, and only some rounding modes are
 * accepted by each method.
 */
package com.calvotro.core.internal.calc;

import org.junit.Test;

import java.math.RoundingMode;

import static com.calvotro.core.internal.calc.TestOrder.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class PriceTest {

    @Test
    public void centsRoundHalfUp() {
        // 1.005 sits exactly half a cent above 1.00, so it rounds up to 101; 1.0049 falls below
        // the half and stays at 100.
        assertEquals(101L, new Price(new Decimal("1.005"), 3).getCents());
        assertEquals(100L, new Price(new Decimal("1.0049"), 4).getCents());
        assertEquals(-101L, new Price(new Decimal("-1.005"), 3).getCents());
        assertEquals("2.35", new Price(2.345, 3).round().toString());
    }

    @Test
    public void scalesAsItsMethodsSay() {
        Price one = price("1.00");
        Decimal third = new Decimal("0.333");
        // With no scale given, multiply keeps all three places of 0.333 rather than cutting to
        // cents.
        assertEquals("0.333", one.multiply(third).toString());
        assertEquals("0.33", one.multiply(third, 2, RoundingMode.HALF_UP).toString());
        assertEquals("0.34", one.multiply(third, 2, RoundingMode.UP).toString());
        assertEquals("3.3333333", price("10.00").divide(new Decimal("3")).toString());
        // add rounds 1.005 to two places, giving 1.01, while addFractionalCents keeps the extra
        // digit.
        assertEquals("1.01", one.add(new Price(0.005, 3)).toString());
        assertEquals("1.005", one.addFractionalCents(new Price(0.005, 3)).toString());
    }

    @Test
    public void refusesOtherRoundingModes() {
        Price one = price("1.00");
        // multiply takes HALF_UP and UP but not FLOOR, divide refuses UP as well, and setScale
        // refuses DOWN.
        assertThrows(IllegalArgumentException.class, () -> one.multiply(Decimal.ONE, 2, RoundingMode.FLOOR));
        assertThrows(IllegalArgumentException.class, () -> one.divide(Decimal.ONE, 2, RoundingMode.UP));
        assertThrows(IllegalArgumentException.class, () -> one.setScale(3, RoundingMode.DOWN));
    }
}
