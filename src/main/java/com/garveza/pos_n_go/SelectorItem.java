/*
 * A plain holder of an id and a display name, filled field by field by its callers.
 */
package com.garveza.pos_n_go;

/**
 * One row of a pick list shown through SelectorAdapter: the id the caller acts on and the name
 * shown.
 */
public class SelectorItem {
    int id;
    String name;
}
