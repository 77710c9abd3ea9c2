/*
 * Read-only holder that Gson fills from the Business's JSON by field name; there are no setters,
 * and a field missing from the JSON stays null.
 */
package co.belvino.api.model;

/**
 * The address of the Business. Carried inside the Business's JSON.
 */
public class Address {
    protected String countryCode;
    protected String line1;
    protected String city;
    protected String territory;

    public String getCountryCode() {
        return countryCode;
    }

    public String getLine1() {
        return line1;
    }

    public String getCity() {
        return city;
    }

    public String getTerritory() {
        return territory;
    }
}
