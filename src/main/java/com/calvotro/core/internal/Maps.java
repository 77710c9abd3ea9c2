/*
 * Static factory for a new empty HashMap; the private constructor stops instantiation.
 */
package com.calvotro.core.internal;

import java.util.HashMap;

public final class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
