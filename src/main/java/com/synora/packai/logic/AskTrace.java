/*
 * Writes a diagnostic log per ask as JSON lines under the game directory. The writer, start time
 * and path are static and guarded by one lock, so threads calling begin, event, card and close
 * share a single open trace. Until begin succeeds, every write call returns without doing
 * anything, and close returns the class to that state. Each row is flushed as soon as it is
 * written.
 */
package com.synora.packai.logic;

import com.google.gson.JsonObject;
import com.synora.packai.PackAiMod;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

/**
 * Trace of one ask (or one focus hand-off): JSON rows, one a line, in
 * {@code <gameDir>/packai/trace/<time>-<kind>.jsonl}. At most one trace is open; {@link #event}
 * and {@link #card} write into it and do nothing when none is open. Every row carries
 * {@code "row"} (its name) and {@code "t"} (ms since the trace began). Methods are synchronized,
 * so the ask worker and the client thread may both write.
 */
public final class AskTrace {

    /**
     * Millisecond precision keeps traces begun within the same second in separate files.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private static final Object LOCK = new Object();
    /** The open trace's writer, or null when no trace is open. */
    private static BufferedWriter out;
    /**
     * Epoch ms at begin; each row's t and the close row's ms are measured from it.
     */
    private static long beganMs;
    /**
     * Read only by the debug line in close.
     */
    private static Path file;

    private AskTrace() {
    }

    /** True while a trace is open. */
    public static boolean active() {
        synchronized (LOCK) {
            return out != null;
        }
    }

    /**
     * Opens a trace for {@code kind} ("ask", "focus", ...) about {@code id} and writes its
     * {@code begin} row. A trace still open is closed first with status {@code "replaced"}.
     */
    public static void begin(Path gameDir, String kind, String id) {
        // Without a game dir nothing opens, and a trace that is already open stays open.
        if (gameDir == null) return;
        synchronized (LOCK) {
            // The old file gets its own close row before the new one opens, so every file ends
            // with a close row.
            if (out != null) close("replaced");
            String k = kind == null || kind.isBlank() ? "ask" : kind.trim();
            Path dir = gameDir.resolve("packai").resolve("trace");
            // The kind becomes part of the file name, so only name-safe characters are kept.
            Path f = dir.resolve(LocalDateTime.now().format(FILE_TIME) + "-" + k.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jsonl");
            try {
                Files.createDirectories(dir);
                // CREATE plus APPEND extends a file of the same name instead of truncating it.
                out = Files.newBufferedWriter(f, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                PackAiMod.LOGGER.warn("Pack AI trace open failed: {}", e.toString());
                // After a failed open the class stays closed, so later event and card calls write
                // nothing.
                out = null;
                return;
            }
            file = f;
            // Set after the file opens, so the begin row's t is near 0.
            beganMs = System.currentTimeMillis();
            JsonObject o = row("begin");
            o.addProperty("kind", k);
            o.addProperty("id", id == null ? "" : id);
            write(o);
        }
    }

    /** Writes the {@code close} row with {@code status} and the trace's duration, then closes it. */
    public static void close(String status) {
        synchronized (LOCK) {
            // A no-op when nothing is open, so callers may close unconditionally.
            if (out == null) return;
            JsonObject o = row("close");
            o.addProperty("status", status == null ? "" : status);
            o.addProperty("ms", System.currentTimeMillis() - beganMs);
            write(o);
            try {
                out.close();
            } catch (IOException e) {
                PackAiMod.LOGGER.warn("Pack AI trace close failed: {}", e.toString());
            }
            // Cleared even when closing the writer threw, so the trace always counts as closed
            // afterwards.
            out = null;
            PackAiMod.LOGGER.debug("Pack AI trace closed {} status={}", file, status);
            file = null;
        }
    }

    /** A row named {@code name}, filled by {@code fill}; nothing (fill not called) when no trace is open. */
    public static void event(String name, Consumer<JsonObject> fill) {
        synchronized (LOCK) {
            if (out == null) return;
            // A null name falls back to "event"; a null fill leaves a row holding only row and t.
            JsonObject o = row(name == null ? "event" : name);
            if (fill != null) fill.accept(o);
            write(o);
        }
    }

    /**
     * A row for one recipe card placed into the reply: its category, primary output and output
     * count, whether a model tool call emitted it ({@code byTool}; the prefetch and the graph
     * fallback pass false), the item it was fetched for, where it was placed
     * ({@code focus_prefetch}, {@code graph_fallback}, ...) and a free-form extra such as
     * {@code role=output}. Nothing when no trace is open.
     */
    public static void card(String name, String categoryTitle, String primaryOutputId, int outputCount,
                            boolean byTool, String sourceItemId, String placement, String extra) {
        synchronized (LOCK) {
            if (out == null) return;
            JsonObject o = row(name == null ? "card" : name);
            // Null strings are written as "", so every card row has the same keys.
            o.addProperty("category", categoryTitle == null ? "" : categoryTitle);
            o.addProperty("output", primaryOutputId == null ? "" : primaryOutputId);
            o.addProperty("output_count", outputCount);
            o.addProperty("by_tool", byTool);
            o.addProperty("source", sourceItemId == null ? "" : sourceItemId);
            o.addProperty("placement", placement == null ? "" : placement);
            o.addProperty("extra", extra == null ? "" : extra);
            write(o);
        }
    }

    private static JsonObject row(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("row", name);
        // Only reached with a trace open, so beganMs belongs to that trace.
        o.addProperty("t", System.currentTimeMillis() - beganMs);
        return o;
    }

    /** One line, flushed at once so a crash keeps the rows written so far. Caller holds LOCK. */
    private static void write(JsonObject o) {
        try {
            out.write(o.toString());
            out.write('\n');
            // A failed write is logged and the row is lost; the trace stays open for later rows.
            out.flush();
        } catch (IOException e) {
            PackAiMod.LOGGER.warn("Pack AI trace write failed: {}", e.toString());
        }
    }
}
