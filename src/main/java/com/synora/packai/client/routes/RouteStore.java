/*
 * Saves and loads a list of routes in one JSON file per world under packai/routes. Each file is
 * named by a key built from the server data or the singleplayer world name. Every change is a full
 * read-modify-write: load reads and decodes the current file, the edit is applied in memory, and
 * writeAll swaps in the new list through a temporary file. Oversized or undecodable files are
 * moved to timestamped backups so a later write cannot overwrite them. Files named by the older
 * key scheme are migrated on the first load. modsStamp hashes the mods folder listing.
 */
package com.synora.packai.client.routes;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-world route persistence at {@code packai/routes/<worldKey>.json} in the game directory.
 */
public final class RouteStore {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Backup suffix at one-second resolution. Two backups of the same file within one second
     * replace each other, because the moves use REPLACE_EXISTING.
     */
    private static final DateTimeFormatter CORRUPT_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Length cap of the older key scheme, used only by sanitizeWorldKey.
     */
    private static final int WORLD_KEY_MAX = 64;
    /**
     * Length cap on the readable prefix of the current key. The hash suffix still keeps keys apart
     * when long names share the same first 24 characters.
     */
    private static final int WORLD_KEY_PREFIX_MAX = 24;

    private RouteStore() {
    }

    /**
     * @return path-safe stem {@code <prefix>-<8hex>}.
     */
    public static String currentWorldKey() {
        return worldKeyFor(currentWorldRaw());
    }

    /** Same key as {@link #currentWorldKey()} for a raw world string. */
    public static String worldKeyFor(String raw) {
        // Null is treated as empty, so both give the same key.
        String normalized = raw == null ? "" : raw;
        String prefix = cleanWorldKeyPrefix(worldKeyPrefix(normalized));
        // Example: "My World" has its space mapped to an underscore, giving the prefix "My_World".
        // The result is "My_World-" followed by the first 8 hex digits of the SHA-256 of "My
        // World". Names that sanitise alike still get different keys through the hash.
        return prefix + "-" + sha256Hex8(normalized);
    }

    public static List<RouteStoreCodec.SavedRoute> load() {
        try {
            Path file = routeFile();
            // An existing file under the current key always wins; legacy migration is tried only
            // when it is absent.
            if (Files.isRegularFile(file)) {
                return loadFromFile(file, currentWorldKey());
            }
            List<RouteStoreCodec.SavedRoute> migrated = tryMigrateLegacyRoutes(file);
            if (migrated != null) {
                return migrated;
            }
            return List.of();
        } catch (IOException e) {
            LOGGER.warn("packai routes: load failed for {}", currentWorldKey(), e);
            return List.of();
        } catch (Throwable t) {
            LOGGER.warn("packai routes: load failed", t);
            return List.of();
        }
    }

    /** Load routes; an oversized route file is moved to a corrupt backup instead, an unreadable or undecodable one before its error is thrown. */
    public static List<RouteStoreCodec.SavedRoute> loadFromFile(Path file, String worldKey) throws IOException {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        long bytes = Files.size(file);
        if (bytes > RouteStoreCodec.MAX_FILE_BYTES) {
            // The file is moved rather than deleted. The empty list returned makes the next save
            // write a new file in its place.
            String stamp = CORRUPT_STAMP.format(LocalDateTime.now());
            String key = worldKey != null && !worldKey.isBlank() ? worldKey : "unknown";
            String backupName = "routes-" + key + ".json.corrupt-" + stamp;
            Path backup = file.getParent().resolve(backupName);
            Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Pack AI routes load_oversize bytes={} limit={} backup={}",
                bytes, RouteStoreCodec.MAX_FILE_BYTES, backupName);
            return List.of();
        }
        String json;
        try {
            json = Files.readString(file, StandardCharsets.UTF_8);
            // A blank file passes this check and is handed to decode. Any non-blank content that
            // is not a JSON array counts as undecodable.
            if (!json.isBlank() && !JsonParser.parseString(json).isJsonArray()) {
                throw new IOException("routes file is not a JSON array");
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable or undecodable file is moved aside like an oversized one, so the next
            // save or delete, which starts from the empty list load returns, does not overwrite
            // its routes.
            Files.move(file, file.resolveSibling("routes-" + file.getFileName() + ".corrupt-"
                    + CORRUPT_STAMP.format(LocalDateTime.now())), StandardCopyOption.REPLACE_EXISTING);
            throw e;
        }
        return RouteStoreCodec.decode(json);
    }

    public static void save(RouteStoreCodec.SavedRoute route) {
        try {
            if (route == null) {
                return;
            }
            // The route is merged into the list just loaded from disk, and the merged list passes
            // through capByBytes before writing. The written file therefore builds on the current
            // disk state, not on a cached copy.
            List<RouteStoreCodec.SavedRoute> next = RouteStoreCodec.capByBytes(RouteStoreCodec.put(load(), route));
            writeAll(next);
        } catch (Throwable t) {
            LOGGER.warn("packai routes: save failed", t);
        }
    }

    public static void delete(String itemId) {
        try {
            if (itemId == null || itemId.isBlank()) {
                return;
            }
            // Routes whose itemId equals the argument are dropped, and so are null entries. The
            // file is rewritten even when nothing matched.
            List<RouteStoreCodec.SavedRoute> kept = new ArrayList<>();
            for (RouteStoreCodec.SavedRoute r : load()) {
                if (r != null && !itemId.equals(r.itemId())) {
                    kept.add(r);
                }
            }
            writeAll(kept);
        } catch (Throwable t) {
            LOGGER.warn("packai routes: delete failed", t);
        }
    }

    public static void clear() {
        try {
            // Writes an empty array instead of deleting the file. A later load then finds a file
            // and does not try legacy migration.
            writeAll(List.of());
        } catch (Throwable t) {
            LOGGER.warn("packai routes: clear failed", t);
        }
    }

    /**
     * @return 16 hex chars of the SHA-1 of the sorted jar name:size listing; {@code "unknown"} on any error.
     */
    public static String modsStamp() {
        try {
            Path modsDir = FMLPaths.MODSDIR.get();
            if (modsDir == null || !Files.isDirectory(modsDir)) {
                return "unknown";
            }
            List<String> lines = new ArrayList<>();
            try (Stream<Path> stream = Files.list(modsDir)) {
                stream
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        // The extension match is case-insensitive, and directories whose names end
                        // in .jar are excluded.
                        return name.endsWith(".jar") && Files.isRegularFile(p);
                    })
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(p -> {
                        try {
                            // A jar whose size cannot be read is left out of the listing instead
                            // of failing the whole stamp.
                            long size = Files.size(p);
                            lines.add(p.getFileName().toString() + ":" + size);
                        } catch (IOException ignored) {
                        }
                    });
            }
            if (lines.isEmpty()) {
                return "unknown";
            }
            // This sort of the finished lines fixes the final order, so the stamp depends only on
            // the set of name:size pairs. Example: a.jar of 100 bytes and b.jar of 200 bytes hash
            // the text "a.jar:100\nb.jar:200". Adding, removing, renaming or resizing any jar
            // changes the stamp.
            lines.sort(String::compareTo);
            return sha1Hex16(String.join("\n", lines));
        } catch (Throwable t) {
            LOGGER.warn("packai routes: modsStamp failed", t);
            return "unknown";
        }
    }

    private static String currentWorldRaw() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return "";
            }
            ServerData serverData = mc.m_91089_();
            // A non-blank value in this server data field is preferred. Otherwise the integrated
            // server's world name is used, and an empty string when neither exists.
            if (serverData != null && serverData.f_105363_ != null && !serverData.f_105363_.isBlank()) {
                return serverData.f_105363_;
            }
            MinecraftServer sp = mc.m_91092_();
            if (sp == null) {
                return "";
            }
            String name = sp.m_129910_().m_5462_();
            if (name == null || name.isBlank()) {
                return "";
            }
            return name;
        } catch (Throwable t) {
            LOGGER.warn("packai routes: world raw failed", t);
            return "";
        }
    }

    private static Path routeFile() throws IOException {
        Minecraft mc = Minecraft.m_91087_();
        Path base = mc.f_91069_.toPath().resolve("packai").resolve("routes");
        // Directories are created on every call, so both reads and writes can assume the folder
        // exists. The key is recomputed from the current world each time.
        Files.createDirectories(base);
        return base.resolve(currentWorldKey() + ".json");
    }

    private static List<RouteStoreCodec.SavedRoute> tryMigrateLegacyRoutes(Path newFile) {
        try {
            String raw = currentWorldRaw();
            // The old file name came from sanitizeWorldKey on the same raw string. For example,
            // "My World" gave "My_World.json" in this same folder.
            String oldKey = sanitizeWorldKey(raw);
            Path oldFile = newFile.getParent().resolve(oldKey + ".json");
            if (!Files.isRegularFile(oldFile)) {
                return null;
            }
            String json = Files.readString(oldFile, StandardCharsets.UTF_8);
            List<RouteStoreCodec.SavedRoute> routes = RouteStoreCodec.decode(json);
            // The decoded routes are rewritten under the new key, and the old file is left in
            // place. After that, load finds the new file and does not migrate again.
            writeAll(routes);
            LOGGER.info("packai routes: migrated {} -> {}", oldFile.getFileName(), newFile.getFileName());
            return routes;
        } catch (Throwable t) {
            LOGGER.warn("packai routes: legacy migrate failed", t);
            return null;
        }
    }

    private static void writeAll(List<RouteStoreCodec.SavedRoute> routes) throws IOException {
        Path file = routeFile();
        String json = RouteStoreCodec.encode(routes);
        // The full text is written to a sibling file first. When the atomic move succeeds, the
        // route file is replaced in one step and is never seen half-written.
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException atomicFailed) {
            // Some file systems refuse an atomic move, so a plain replacing move is the fallback.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Legacy stem sanitise — migration only. */
    static String sanitizeWorldKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }
        // Unlike the current prefix, this keeps trailing underscores and caps at 64 characters. It
        // has to produce the old names unchanged for migration to find existing files.
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), WORLD_KEY_MAX));
        for (int i = 0; i < raw.length() && sb.length() < WORLD_KEY_MAX; i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '.'
                || c == '_'
                || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String out = sb.toString();
        return out.isEmpty() ? "unknown" : out;
    }

    private static String worldKeyPrefix(String raw) {
        if (raw == null || raw.isBlank()) {
            return "world";
        }
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), WORLD_KEY_PREFIX_MAX));
        for (int i = 0; i < raw.length() && sb.length() < WORLD_KEY_PREFIX_MAX; i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '.'
                || c == '_'
                || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String out = sb.toString();
        // Trailing underscores from replaced characters are dropped; for example, "Base!!" becomes
        // "Base".
        while (out.endsWith("_") && !out.isEmpty()) {
            out = out.substring(0, out.length() - 1);
        }
        return out.isEmpty() ? "world" : out;
    }

    /**
     * Path-safe prefix: collapse repeated dots, trim leading/trailing dots and underscores.
     */
    private static String cleanWorldKeyPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return "world";
        }
        int start = 0;
        int end = prefix.length();
        // Leading and trailing dots and underscores are trimmed. For example, "..a..b" becomes
        // "a..b", and the loop below then collapses runs of dots to give "a.b".
        while (start < end && (prefix.charAt(start) == '.' || prefix.charAt(start) == '_')) {
            start++;
        }
        while (end > start && (prefix.charAt(end - 1) == '.' || prefix.charAt(end - 1) == '_')) {
            end--;
        }
        // A prefix made only of dots and underscores, such as "..", falls back to "world".
        if (start >= end) {
            return "world";
        }
        String trimmed = prefix.substring(start, end);
        StringBuilder sb = new StringBuilder(trimmed.length());
        boolean prevDot = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '.') {
                if (!prevDot) {
                    sb.append('.');
                    prevDot = true;
                }
            } else {
                prevDot = false;
                sb.append(c);
            }
        }
        String out = sb.toString();
        return out.isEmpty() ? "world" : out;
    }

    private static String sha256Hex8(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String normalized = raw == null ? "" : raw;
            byte[] dig = md.digest(normalized.getBytes(StandardCharsets.UTF_8));
            // Eight hex digits are the first four bytes of the digest.
            return HexFormat.of().formatHex(dig).substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch does not run in practice.
            return "00000000";
        }
    }

    private static String sha1Hex16(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dig = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // Sixteen hex digits are the first eight bytes of the SHA-1 digest.
            return HexFormat.of().formatHex(dig).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            return "unknown";
        }
    }
}
