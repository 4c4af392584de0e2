// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

import java.util.Objects;

/**
 * An immutable pair, equal to another pair with equal parts (either may be null).
 */
public final class PairValue<A, B> {

    private final A first;
    private final B second;

    private PairValue(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> PairValue<A, B> of(A first, B second) {
        return new PairValue<A, B>(first, second);
    }

    public A getFirst() {
        return this.first;
    }

    public B getSecond() {
        return this.second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PairValue && Objects.equals(this.first, ((PairValue<?, ?>) o).first)
                && Objects.equals(this.second, ((PairValue<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.first, this.second);
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
