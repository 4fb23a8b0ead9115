// Stand-in for DataFixerUpper's MapCodec: here only a typed holder of how a value is built from its decoded input.
package com.mojang.serialization;

import java.util.function.Function;

public class MapCodec<A> {
    private final Function<Object, ? extends A> decoder;

    protected MapCodec(Function<Object, ? extends A> decoder) { this.decoder = decoder; }

    public static <A> MapCodec<A> of(Function<Object, ? extends A> decoder) { return new MapCodec<>(decoder); }

    /** Builds a value from already-decoded input (e.g. a structure's settings). */
    public A decode(Object input) { return decoder.apply(input); }
}
