// Stand-in for NeoForge's API: a config spec built from sections and values, loaded from a TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Host-internal: the values of this spec in definition order. */
    public List<ConfigValue<?>> values() {
        return values;
    }

    /**
     * Host-internal: reads the file's values into this spec. Missing values (all of them when the
     * file is absent) and values of the wrong type or out of range take their defaults, which are
     * then written to the file with the comments.
     */
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            config.load();
            boolean changed = false;
            for (ConfigValue<?> value : values) {
                if (!value.read(config.get(value.path))) {
                    config.set(value.path, value.defaultValue);
                    changed = true;
                }
                if (value.comment != null) config.setComment(value.path, " " + value.comment);
            }
            for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
                if (config.get(e.getKey()) != null) config.setComment(e.getKey(), " " + e.getValue());
            }
            if (changed) config.save();
        }
    }

    /** Collects sections (push/pop), comments and values. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String section) {
            current.add(section);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            current.removeLast();
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(defaultValue, validator), name);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), name);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), name);
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(defaultValue, min, max), name);
        }

        /** A list whose elements each pass the validator; an empty list is allowed. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)), name);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value, String name) {
            List<String> path = new ArrayList<>(current);
            path.add(name);
            value.path = List.copyOf(path);
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    /** One value of the spec; answers the loaded value, or the default before loading. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final Predicate<Object> validator;
        final T defaultValue;
        List<String> path;
        String comment;
        T value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        /** The raw file value, already validated, as this value's type. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        /** Takes the raw file value; returns false when it is invalid and the default is used. */
        boolean read(Object raw) {
            boolean valid = raw != null && validator.test(raw);
            value = valid ? convert(raw) : defaultValue;
            return valid;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Long convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }
}
