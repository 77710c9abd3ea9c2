/*
 * Gson writes EACH by its name, so renaming it changes the item's JSON.
 */
package co.belvino.api.model;

public enum UnitOfMeasure {
    EACH
}
