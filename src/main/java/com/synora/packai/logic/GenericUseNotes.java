package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared buffer of "generic use" notes, each a category title, an output label
 * and a {@link Kind}. Deduplicated on (category, kind) and capped in size.
 */
public final class GenericUseNotes {
    private GenericUseNotes() {}

    public enum Kind {
        /** Any item that fits the slot. */
        ANY_ITEM,
        /** Cosmetic variant. */
        COSMETIC
    }

    /**
     * @param categoryTitle category title
     * @param outputLabel   output label; required for ANY_ITEM
     * @param kind          note kind
     */
    public record Note(String categoryTitle, String outputLabel, Kind kind) {}

    private static final int MAX_NOTES = 4;
    private static final List<Note> NOTES = new ArrayList<>();

    public static synchronized void clear() { NOTES.clear(); }

    public static synchronized void add(String categoryTitle, String outputLabel, Kind kind) {
        if (categoryTitle == null || categoryTitle.isBlank()) return;
        if (kind == null) return;
        String cat = categoryTitle.trim();
        String out = outputLabel == null ? "" : outputLabel.trim();
        // ANY_ITEM needs an output label, while COSMETIC may keep an empty one.
        if (kind == Kind.ANY_ITEM && out.isEmpty()) return;
        // Dedup on (category, kind); notes of different kinds for one category coexist.
        for (Note n : NOTES) {
            // Deduplication runs before the cap check. The first note for a category and kind pair
            // wins, and later labels for that pair are dropped.
            if (n.categoryTitle().equals(cat) && n.kind() == kind) return;
        }
        // Once four notes are held, new ones are silently dropped until clear() runs.
        if (NOTES.size() >= MAX_NOTES) return;
        NOTES.add(new Note(cat, out, kind));
    }

    public static synchronized List<Note> snapshot() {
        // The copy is taken under the lock, so callers can iterate it while other threads add
        // notes.
        return List.copyOf(NOTES);
    }

    /** Test seam. */
    public static synchronized void addForTest(String categoryTitle, String outputLabel, Kind kind) {
        add(categoryTitle, outputLabel, kind);
    }
}
