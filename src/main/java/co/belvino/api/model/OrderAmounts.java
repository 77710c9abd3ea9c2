/*
 * Holds an order's currency and totals as Long counts of cents, so 12.34 is 1234. Gson leaves a
 * total that is still null out of the JSON instead of writing zero, and toString prints null for
 * it.
 */
package co.belvino.api.model;

/**
 * The totals of an Order, in cents of currency. Carried inside the Order's JSON.
 */
public class OrderAmounts {
    protected String currency;
    protected Long subTotal;
    protected Long taxTotal;
    protected Long netTotal;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSubTotal(Long subTotal) {
        this.subTotal = subTotal;
    }

    public void setTaxTotal(Long taxTotal) {
        this.taxTotal = taxTotal;
    }

    public void setNetTotal(Long netTotal) {
        this.netTotal = netTotal;
    }

    @Override
    public String toString() {
        return "OrderAmounts [currency=" + currency + ", subTotal=" + subTotal + ", taxTotal=" + taxTotal
                + ", netTotal=" + netTotal + "]";
    }
}
