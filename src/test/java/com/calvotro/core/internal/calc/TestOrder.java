/*
 * Gives Calc a fixed order to work on. Tests fill the package-private fields directly, and Calc
 * reads them back through the Order, LineItem, TaxRate and AdditionalCharge getters. Lines, rates
 * and charges are plain holders. Every feature the tests don't exercise (tax removal, combo
 * discount, tip, exchanges, modifications, splits, negative prices) answers false or null.
 */
package com.calvotro.core.internal.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A plain order for the tests: its parts are set field by field and read back through Calc's getters.
 */
class TestOrder implements Calc.Order {
    boolean vat;
    /**
     * Calc reads this live list, so lines added after construction are priced too; the constructor
     * only seeds it.
     */
    List<Calc.LineItem> lines = new ArrayList<>();
    Price amountDiscount;
    /**
     * Left null unless a test sets it; a one-element list applies a single percentage to the whole
     * order.
     */
    Collection<Decimal> percentDiscounts;
    Decimal serviceCharge;
    List<Calc.AdditionalCharge> charges = new ArrayList<>();

    TestOrder(Line... lines) {
        this.lines.addAll(Arrays.asList(lines));
    }

    /**
     * Builds a two-place Price from text, so an amount like 12.50 keeps its exact cents rather
     * than passing through a double.
     */
    static Price price(String amount) {
        return new Price(new Decimal(amount), 2);
    }

    @Override
    public boolean isTaxRemoved() {
        return false;
    }

    @Override
    public boolean isVat() {
        return vat;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Calc.LineItem> Collection<T> getLineItems() {
        // The cast is unchecked: whatever T the caller asks for, it gets this same list back,
        // holding whatever was added to it.
        return (Collection<T>) lines;
    }

    @Override
    public Price getAmountDiscount() {
        return amountDiscount;
    }

    @Override
    public Collection<Decimal> getPercentDiscounts() {
        return percentDiscounts;
    }

    @Override
    public Price getComboDiscount() {
        return null;
    }

    @Override
    public Decimal getPercentServiceCharge() {
        return serviceCharge;
    }

    @Override
    public Price getTip() {
        return null;
    }

    @Override
    public List<Calc.AdditionalCharge> getAdditionalCharges() {
        return charges;
    }

    static class Line implements Calc.LineItem {
        Price price;
        /**
         * Null until a test sets it, because the constructor fills only the price and the rates.
         */
        Decimal quantity;
        Collection<Decimal> percentDiscounts;
        boolean orderFee;
        boolean refunded;
        Decimal feePercent;
        List<Calc.TaxRate> taxRates;

        Line(String price, Calc.TaxRate... taxRates) {
            this.price = price(price);
            // Arrays.asList gives a fixed-size view of the varargs array, so rates can be replaced
            // but not added or removed.
            this.taxRates = Arrays.asList(taxRates);
        }

        @Override
        public boolean isOrderFee() {
            return orderFee;
        }

        @Override
        public boolean isRefunded() {
            return refunded;
        }

        @Override
        public boolean isExchanged() {
            return false;
        }

        @Override
        public Decimal getUnitQuantity() {
            return quantity;
        }

        @Override
        public Price getAmountDiscount() {
            return null;
        }

        @Override
        public Collection<Decimal> getPercentDiscounts() {
            return percentDiscounts;
        }

        @Override
        public Price getPrice() {
            return price;
        }

        @Override
        public Decimal getPercentage() {
            return feePercent;
        }

        @Override
        public Collection<Calc.TaxRate> getTaxRates() {
            return taxRates;
        }

        @Override
        public Price getModification() {
            return null;
        }

        @Override
        public Decimal getSplitPercent() {
            return null;
        }

        @Override
        public boolean allowNegativePrice() {
            return false;
        }
    }

    static class Rate implements Calc.TaxRate {
        final Decimal rate;
        final Price flatTaxAmount;

        Rate(String rate, String flatTaxAmount) {
            this.rate = new Decimal(rate);
            // A null flat amount stays null, so a rate built with null carries only its
            // percentage.
            this.flatTaxAmount = flatTaxAmount == null ? null : price(flatTaxAmount);
        }

        @Override
        public Decimal getRate() {
            return rate;
        }

        @Override
        public String getName() {
            return "tax";
        }

        @Override
        public Price getFlatTaxAmount() {
            return flatTaxAmount;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public Long getRateAsLong() {
            return null;
        }

        @Override
        public String getTaxType() {
            return null;
        }
    }

    static class Charge implements Calc.AdditionalCharge {
        final Price amount;
        final Decimal percent;

        /**
         * Either the amount or the percent may be null; both are stored exactly as given.
         */
        Charge(Price amount, Decimal percent) {
            this.amount = amount;
            this.percent = percent;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getType() {
            // Every charge reports the same type string.
            return "charge";
        }

        @Override
        public Price getAmount() {
            return amount;
        }

        @Override
        public Decimal getPercentDecimal() {
            return percent;
        }
    }
}
