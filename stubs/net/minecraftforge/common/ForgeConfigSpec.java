// Stand-in for Forge's ForgeConfigSpec: boolean and int values in sections, each with a default
// and a comment, read from a TOML file through night-config.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(final List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Puts back the default of every value that is missing, of the wrong type or out of range,
     * writes the values again in the spec's order with their comments, and saves the file when a
     * value was put back.
     */
    public void setConfig(final CommentedFileConfig config) {
        boolean corrected = false;
        final List<Object> read = new ArrayList<>();
        for (final ConfigValue<?> value : values) {
            final Object stored = config.get(value.path);
            final boolean valid = value.valid.test(stored);
            corrected |= !valid;
            read.add(valid ? stored : value.defaultValue);
        }

        config.clear();
        for (int index = 0; index < values.size(); index++) {
            final ConfigValue<?> value = values.get(index);
            config.set(value.path, read.get(index));
            config.setComment(value.path, " " + value.comment);
            value.config = config;
        }

        if (corrected) {
            config.save();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(final String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(final String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment));
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            return add(new IntValue(path(name), defaultValue, comment, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private List<String> path(final String name) {
            final List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            return valuePath;
        }

        private <V extends ConfigValue<?>> V add(final V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> valid;
        private CommentedFileConfig config;

        private ConfigValue(final List<String> path, final T defaultValue, final String comment, final Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.valid = valid;
        }

        public T get() {
            // Before loading this throws NullPointerException, where Forge throws
            // IllegalStateException.
            return Objects.requireNonNull(config, "Cannot get config value before config is loaded").get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        private BooleanValue(final List<String> path, final boolean defaultValue, final String comment) {
            super(path, defaultValue, comment, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private IntValue(final List<String> path, final int defaultValue, final String comment, final int min, final int max) {
            super(path, defaultValue, comment, value -> value instanceof Integer number && number >= min && number <= max);
        }
    }
}
