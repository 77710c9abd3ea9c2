/*
 * Gson writes the constant by its name, so renaming FULFILLED changes the JSON.
 */
package co.belvino.api.model;

public enum OrderItemStatus {
    FULFILLED
}
