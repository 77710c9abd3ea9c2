/*
 * Unit tests for Calc over TestOrder orders, each checking money results against numbers worked
 * out by hand. They cover line extension and discounts, percent, flat and VAT tax summaries,
 * percent and fixed charges, refunds and order fees. The last test checks how a partial payment
 * shares out the tax and the service charge.
 */
package com.calvotro.core.internal.calc;

import org.junit.Test;

import java.util.Collections;

import static com.calvotro.core.internal.calc.TestOrder.price;
import static org.junit.Assert.assertEquals;

public class CalcTest {

    private static Decimal d(String value) {
        return new Decimal(value);
    }

    @Test
    public void subtotalDiscountsAndPercentTax() {
        TestOrder.Rate tax = new TestOrder.Rate("8.875", null);
        TestOrder.Line two = new TestOrder.Line("10.00", tax);
        two.quantity = d("2");
        TestOrder.Line discounted = new TestOrder.Line("20.00", tax);
        discounted.percentDiscounts = Collections.singletonList(d("10"));
        // The order's and the first line's percent discount lists stay null.
        TestOrder order = new TestOrder(two, discounted);
        order.amountDiscount = price("3.80");
        Calc calc = new Calc(order);

        // 10.00 × quantity 2 = 20.00, and the second line is 20.00 less 10 % = 18.00, so the lines
        // add up to 38.00.
        assertEquals(d("20.00"), calc.getExtendedPrice(two));
        assertEquals(d("18.00"), calc.getPriceWithModificationsAndDiscounts(discounted));
        assertEquals(d("38.00"), calc.getLineSubtotal());
        // The 3.80 amount discount gives (38.00 − 3.80) / 38.00 = 0.9, and 38.00 × 0.9 = 34.20.
        assertEquals(d("0.9"), calc.getDiscountMultiplier());
        assertEquals(d("34.20"), calc.getDiscountedSubtotal());
        // 34.20 x 8.875 % = 3.03525
        assertEquals(d("3.04"), calc.getTax());
        // 34.20 plus the tax rounded to 3.04 gives 37.24.
        assertEquals(d("37.24"), calc.getTotal());
    }

    @Test
    public void flatTaxCountsLines() {
        TestOrder.Rate flat = new TestOrder.Rate("0.00", "0.50");
        Calc calc = new Calc(new TestOrder(new TestOrder.Line("4.00", flat), new TestOrder.Line("6.00", flat)));

        Calc.TaxSummary summary = calc.getTaxSummaries().get(0);
        // The rate has no percent and 0.50 per line, so two lines give 1.00 of tax on a net of
        // 4.00 + 6.00.
        assertEquals(d("1.00"), summary.tax);
        assertEquals(d("10.00"), summary.net);
        assertEquals(d("11.00"), summary.gross);
        assertEquals(d("11.00"), calc.getTotal());
    }

    @Test
    public void vatIsInsideThePrice() {
        TestOrder order = new TestOrder(new TestOrder.Line("12.00", new TestOrder.Rate("20", null)));
        order.vat = true;
        Calc calc = new Calc(order);

        Calc.TaxSummary summary = calc.getTaxSummaries().get(0);
        // With vat the 12.00 price already holds the 20 % tax: net = 12.00 / 1.20 = 10.00 and tax
        // 2.00, and the total stays 12.00.
        assertEquals(d("2.00"), summary.tax);
        assertEquals(d("10.00"), summary.net);
        assertEquals(d("12.00"), summary.gross);
        assertEquals(d("12.00"), calc.getTotal());
    }

    @Test
    public void chargesFollowTheLinesGiven() {
        TestOrder.Line ten = new TestOrder.Line("10.00");
        TestOrder order = new TestOrder(ten, new TestOrder.Line("30.00"));
        order.serviceCharge = d("18");
        order.charges.add(new TestOrder.Charge(null, d("10")));
        order.charges.add(new TestOrder.Charge(price("2.50"), null));
        Calc calc = new Calc(order);

        // 18 % of 40.00 = 7.20. The total adds 4.00 for the 10 % charge and the fixed 2.50: 40.00
        // + 7.20 + 4.00 + 2.50 = 53.70.
        assertEquals(d("7.20"), calc.getServiceCharge());
        assertEquals(d("53.70"), calc.getTotal());
        // 10.00 + 1.80 service + 1.00 (10 % of this line only) + 2.50
        assertEquals(d("15.30"), calc.getTotal(Collections.singletonList(ten)));
    }

    @Test
    public void totalCarriesTheServiceChargeReported() {
        TestOrder.Line refunded = new TestOrder.Line("10.00");
        refunded.refunded = true;
        TestOrder order = new TestOrder(refunded, new TestOrder.Line("30.00"));
        order.serviceCharge = d("10");
        Calc calc = new Calc(order);

        // Percent charges are taken on the subtotal before refunds: 10 % of 40.00
        assertEquals(d("4.00"), calc.getServiceCharge());
        // The refunded line leaves the total: 30.00 + 4.00 = 34.00.
        assertEquals(d("34.00"), calc.getTotal());
    }

    @Test
    public void percentOrderFeeIsApplied() {
        TestOrder.Line fee = new TestOrder.Line("0.00");
        fee.orderFee = true;
        fee.feePercent = d("10");
        Calc calc = new Calc(new TestOrder(new TestOrder.Line("40.00"), fee));

        // The fee line's own 0.00 price adds nothing; its 10 % is taken on the 40.00 line.
        assertEquals(d("4.00"), calc.getOrderFee());
        assertEquals(d("44.00"), calc.getTotal());
    }

    @Test
    public void paymentSplitsByItsShareOfTheTotal() {
        TestOrder order = new TestOrder(new TestOrder.Line("30.00", new TestOrder.Rate("10", null)));
        order.serviceCharge = d("10");
        Calc calc = new Calc(order);
        // 30.00 + 3.00 tax (10 %) + 3.00 service (10 % of 30.00) = 36.00.
        assertEquals(d("36.00"), calc.getTotal());

        Calc.PaymentDetails half = calc.getPaymentDetails(price("18.00"));
        // 18.00 is half of 36.00, so each part is halved: gross 33.00 / 2 = 16.50, tax 1.50, net
        // 15.00 and service 1.50.
        assertEquals(d("16.50"), half.taxSummaries.get(0).gross);
        assertEquals(d("1.50"), half.taxSummaries.get(0).tax);
        assertEquals(d("15.00"), half.taxSummaries.get(0).net);
        assertEquals(d("1.50"), half.serviceCharge);
        // An overpayment counts as the total.
        assertEquals(d("3.00"), calc.getPaymentDetails(price("99.00")).serviceCharge);
    }
}
