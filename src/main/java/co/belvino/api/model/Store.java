/*
 * Gson fills timezone from the Business's JSON; nothing here sets it.
 */
package co.belvino.api.model;

/**
 * A store of the Business. Carried inside the Business's JSON.
 */
public class Store {
    protected String timezone;

    public String getTimezone() {
        return timezone;
    }
}
