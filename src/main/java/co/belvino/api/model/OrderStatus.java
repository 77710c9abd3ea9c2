/*
 * Gson writes COMPLETED by its name, so renaming it changes the Order's JSON.
 */
package co.belvino.api.model;

public enum OrderStatus {
    COMPLETED
}
