// Stand-in for Minecraft's API: the properties of a block and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/** States are interned per value combination, so equal states are the same object. */
public final class StateDefinition<O, S> {
    private final Block owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState first;

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = properties;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            values.put(property, property.getPossibleValues().iterator().next());
        }
        first = state(values);
    }

    /** Any state (the first value of every property); blocks set their defaults from it. */
    @SuppressWarnings("unchecked")
    public S any() {
        return (S) first;
    }

    @Nullable
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    BlockState state(Map<Property<?>, Comparable<?>> values) {
        // States are made lazily on first request here, whereas Minecraft builds every combination
        // up front when the definition is created.
        return states.computeIfAbsent(values, v -> new BlockState(owner, this, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> added = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... properties) {
            // Only duplicate names are rejected here; Minecraft also rejects invalid names and
            // properties with fewer than two values.
            for (Property<?> property : properties) {
                for (Property<?> present : added) {
                    if (present.getName().equals(property.getName())) {
                        throw new IllegalArgumentException("Duplicate property " + property.getName());
                    }
                }
                added.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            Map<String, Property<?>> byName = new LinkedHashMap<>();
            for (Property<?> property : added) {
                byName.put(property.getName(), property);
            }
            return new StateDefinition<>((Block) owner, byName);
        }
    }
}
