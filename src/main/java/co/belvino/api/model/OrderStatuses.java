/*
 * Wraps the one status an Order's JSON carries; Gson leaves an unset status out of the JSON.
 */
package co.belvino.api.model;

/**
 * The status of an Order. Carried inside the Order's JSON.
 */
public class OrderStatuses {
    protected OrderStatus status;

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "OrderStatuses [status=" + status + "]";
    }
}
