/*
 * Builds a client-side config spec with a single "terminal" section that holds a sort key and a
 * descending flag. Both values are assigned in the static block, and SPEC is built from the same
 * builder afterwards.
 */
package com.obnerel.foundrylogistics;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> TERMINAL_SORT;
    public static final ModConfigSpec.BooleanValue TERMINAL_DESCENDING;

    static {
        BUILDER.push("terminal");
        // The validator accepts only a String equal to "name", "count" or "mod", so the default
        // "name" passes it.
        TERMINAL_SORT = BUILDER
                .comment("Unused: the terminal always sorts by count (most first), then by name.")
                .define("sort", "name",
                        value -> value instanceof String s
                                && List.of("name", "count", "mod").contains(s));
        TERMINAL_DESCENDING = BUILDER
                .comment("Unused: the terminal always sorts by count (most first), then by name.")
                .define("descending", false);
        BUILDER.pop();
    }

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {
    }
}
