// Stand-in of Forge 43's ForgeConfigSpec for the Pack AI build: typed values defined by a builder,
// kept in a flat "key = value" file (key = dotted path) that the launcher loads after mods are built.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.annotation.Nullable;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    /** Comments of pushed groups, by dotted group path. */
    private final Map<String, String> groupComments;
    @Nullable private volatile Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String> groupComments) {
        this.values = List.copyOf(values);
        this.groupComments = Map.copyOf(groupComments);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /**
     * Stand-in: reads {@code file} (missing keys and bad or out-of-range values take their defaults),
     * then writes it back complete.
     */
    public synchronized void load(Path file) {
        Map<String, String> raw = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String t = line.trim();
                    if (t.isEmpty() || t.startsWith("#") || t.startsWith("[")) continue;
                    int eq = t.indexOf('=');
                    if (eq > 0) raw.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> v : values) v.loadFrom(raw.get(v.key()));
        this.file = file;
        save();
    }

    /** Stand-in: writes every value, with its comments, to the loaded file. */
    public synchronized void save() {
        Path f = file;
        if (f == null) throw new IllegalStateException("Cannot save config value before config is loaded.");
        List<String> lines = new ArrayList<>();
        java.util.Set<String> groupsDone = new java.util.HashSet<>();
        for (ConfigValue<?> v : values) {
            List<String> path = v.getPath();
            for (int i = 1; i < path.size(); i++) {
                String group = String.join(".", path.subList(0, i));
                if (groupsDone.add(group) && groupComments.containsKey(group)) {
                    if (!lines.isEmpty()) lines.add("");
                    lines.add("# [" + group + "] " + groupComments.get(group).replace("\n", "\n# "));
                }
            }
            if (v.comment != null) lines.add("# " + v.comment.replace("\n", "\n# "));
            lines.add(v.key() + " = " + v.serialized());
        }
        try {
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> groupComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        @Nullable private String pendingComment;
        private ForgeConfigSpec built;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        /** Opens a group; a dotted name opens nested groups. */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (pendingComment != null) {
                groupComments.put(String.join(".", currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop 1 elements when we only had: " + currentPath);
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            pendingComment = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path(path), pendingComment, defaultValue));
        }

        public ConfigValue<String> define(String path, String defaultValue) {
            return add(new ConfigValue<>(this, path(path), pendingComment, defaultValue,
                    ConfigValue::unquote, s -> true, ConfigValue::quote));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(this, path(path), pendingComment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path(path), pendingComment, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalArgumentException("Missing pop() for " + currentPath);
            built = new ForgeConfigSpec(values, groupComments);
            return built;
        }
    }

    public static class ConfigValue<T> {
        private final Builder builder;
        private final List<String> path;
        @Nullable final String comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private final Function<T, String> writer;
        private volatile T value;

        ConfigValue(Builder builder, List<String> path, @Nullable String comment, T defaultValue,
                    Function<String, T> parser, Predicate<T> valid, Function<T, String> writer) {
            this.builder = builder;
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
            this.writer = writer;
        }

        public List<String> getPath() {
            return path;
        }

        /** The loaded value; throws IllegalStateException before the config is loaded. */
        public T get() {
            ForgeConfigSpec spec = builder.built;
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /** Changes the value in memory; {@link #save()} writes it to the file. */
        public void set(T value) {
            this.value = value;
        }

        public void save() {
            builder.built.save();
        }

        String key() {
            return String.join(".", path);
        }

        String serialized() {
            return writer.apply(value == null ? defaultValue : value);
        }

        void loadFrom(@Nullable String raw) {
            T parsed = null;
            if (raw != null) {
                try {
                    parsed = parser.apply(raw);
                } catch (RuntimeException ignored) {
                    // a value that doesn't parse takes the default, as Forge corrects it
                }
            }
            // An out-of-range number falls back to its default here, while Forge's correction
            // clamps it to the nearer bound: 150 with range 0..100 becomes 100 there but the
            // default here.
            value = parsed != null && valid.test(parsed) ? parsed : defaultValue;
        }

        static String quote(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }

        static String unquote(String raw) {
            if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
                StringBuilder sb = new StringBuilder();
                String body = raw.substring(1, raw.length() - 1);
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    if (c == '\\' && i + 1 < body.length()) {
                        char n = body.charAt(++i);
                        sb.append(n == 'n' ? '\n' : n);
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            return raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder b, List<String> path, @Nullable String comment, boolean def) {
            super(b, path, comment, def, s -> switch (s.toLowerCase(Locale.ROOT)) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                default -> null;
            }, v -> true, String::valueOf);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder b, List<String> path, @Nullable String comment, long def, long min, long max) {
            super(b, path, comment, def, Long::parseLong, v -> v >= min && v <= max, String::valueOf);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder b, List<String> path, @Nullable String comment, double def, double min, double max) {
            super(b, path, comment, def, Double::parseDouble, v -> v >= min && v <= max, String::valueOf);
        }
    }
}
