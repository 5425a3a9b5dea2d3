/*
 * Appends one tab-separated line per distinct game directory, reason and item to a file under the
 * game directory, and remembers each written line in memory for the rest of the run. record
 * normalises its input, then checks and updates the shared set and writes the file under one lock.
 * Concurrent callers therefore cannot write the same line twice or interleave appends.
 */
package com.synora.packai.logic;

import com.synora.packai.PackAiMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/**
 * Knowledge log of items whose label could not be resolved (no official name, so the reply fell
 * back to a label made from the id). One tab-separated line per item and reason —
 * {@code <instant>\t<reason>\t<item id>} — appended to
 * {@code <gameDir>/packai/knowledge/unknown_items.tsv}, so a pack author can see which items
 * lack names.
 */
public final class UnknownItemLog {

    /** File name under {@code <gameDir>/packai/knowledge/}. */
    static final String FILE_NAME = "unknown_items.tsv";

    /** "gameDir|reason|id" already written by this run: a label is looked up on every reply. */
    private static final Set<String> WRITTEN = new HashSet<>();

    private UnknownItemLog() {
    }

    /** Appends the item once per run and reason; I/O failures are logged, never thrown. */
    public static void record(Path gameDir, String itemId, String reason) {
        if (gameDir == null || itemId == null || itemId.isBlank()) return;
        // A null or blank reason becomes "unknown", so those calls share one entry per item.
        String why = reason == null || reason.isBlank() ? "unknown" : reason.trim();
        String id = itemId.trim();
        synchronized (WRITTEN) {
            // The key is added before the write, so a failed write is not retried for the same
            // item and reason during this run.
            if (!WRITTEN.add(gameDir + "|" + why + "|" + id)) return;
            Path file = gameDir.resolve("packai").resolve("knowledge").resolve(FILE_NAME);
            // Instant prints in ISO-8601 form in UTC.
            String line = Instant.now() + "\t" + why + "\t" + id + "\n";
            try {
                // The directories are created on the first write and left as they are once they
                // exist.
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                PackAiMod.LOGGER.warn("Pack AI unknown-item log write failed: {}", e.toString());
            }
        }
    }
}
