/*
 * Static factory for a new empty ArrayList; the private constructor stops instantiation.
 */
package com.calvotro.core.internal;

import java.util.ArrayList;

public final class Lists {

    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
