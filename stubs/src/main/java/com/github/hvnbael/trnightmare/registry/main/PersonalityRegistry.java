// Stand-in for TRNightmare's PersonalityRegistry: the ego personalities the addon names.
package com.github.hvnbael.trnightmare.registry.main;

import java.util.function.Supplier;

public final class PersonalityRegistry {
    private PersonalityRegistry() {}

    /** A personality an ego can have. */
    public static final class Personality {
        private final String id;

        public Personality(String id) { this.id = id; }

        public String getId() { return id; }
        @Override public String toString() { return "trnightmare:" + id; }
    }

    private static final Personality AMNESIAC_VALUE = new Personality("amnesiac");
    public static final Supplier<Personality> AMNESIAC = () -> AMNESIAC_VALUE;
}
