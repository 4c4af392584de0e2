// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

import java.util.Iterator;

public final class Iterables {

    private Iterables() {
    }

    /**
     * @return the first element, or null when there is none
     */
    public static <T> T getFirst(Iterable<T> iterable) {
        Iterator<T> it = iterable.iterator();
        return it.hasNext() ? it.next() : null;
    }
}
