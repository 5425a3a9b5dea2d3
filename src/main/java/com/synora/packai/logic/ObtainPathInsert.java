/*
 * Prepares obtain-path text lines for insertion into the reply when no recipe cards are shown.
 * `filterLinesForCards` picks a primary path with `pickPrimaryPath` and keeps only that path's
 * lines via `linesForPath`, matching `R|<recipeId>` keys and an `M|partial` marker. It caps the
 * count, merges repeated inputs in each line, and may append an `M|too_many` line naming how many
 * alternatives were left out. `recipeIdsFromCards` maps emitted cards back to recipe ids on the
 * paths, and `lineTexts` extracts the displayable strings.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects "obtain path" lines for the reply body and chooses the primary
 * route when several paths exist.
 */
public final class ObtainPathInsert {
    /** Max obtain lines inserted into the reply body. */
    static final int MAX_BODY_INSERT_LINES = 3;

    /**
     * Group 1 is everything up to the first ASCII or full-width colon plus spaces, group 2 is the
     * lazily matched inputs, and group 3 starts at the first arrow. For "Craft: Iron×2, Iron ->
     * Block" the groups are "Craft: ", "Iron×2, Iron" and " -> Block".
     */
    private static final java.util.regex.Pattern OBTAIN_STEP_BODY =
            java.util.regex.Pattern.compile("^(.*?[:：]\\s*)(.+?)(\\s*(?:->|→)\\s*.+)$");

    private ObtainPathInsert() {
    }

    /**
     * Keeps the primary path's lines within the body budget and appends an
     * {@code M|too_many} line when alternatives were cut.
     */
    public static List<ObtainPathText.Line> filterLinesForCards(
            List<ObtainPathText.Line> lines,
            List<ObtainPaths.Path> paths,
            int cardsOut,
            String lang) {
        // When cards are emitted, no body-obtain lines are inserted.
        if (cardsOut > 0) {
            return List.of();
        }
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }
        // `primary` is null only when `paths` is null or empty; then all lines are used
        // unfiltered.
        ObtainPaths.Path primary = pickPrimaryPath(paths);
        List<ObtainPathText.Line> primaryLines = primary == null
                ? List.copyOf(lines)
                : linesForPath(lines, primary);
        if (primaryLines.isEmpty()) {
            return List.of();
        }
        int altPaths = countAlternativePaths(paths, primary);
        // With alternatives, only 2 content lines are kept so the `too_many` line still fits the
        // 3-line budget. For example, 5 primary lines and 4 alternatives give 2 lines plus a line
        // built from "3+1".
        int contentCap = altPaths > 0 ? 2 : MAX_BODY_INSERT_LINES;
        boolean primaryTruncated = primaryLines.size() > contentCap;
        List<ObtainPathText.Line> out = new ArrayList<>(MAX_BODY_INSERT_LINES);
        int n = Math.min(contentCap, primaryLines.size());
        for (int i = 0; i < n; i++) {
            ObtainPathText.Line ln = primaryLines.get(i);
            // Null lines still use up a slot in `n`, so fewer than `n` lines may come out.
            if (ln == null) {
                continue;
            }
            String text = ln.text() == null ? "" : mergeRepeatedInputsInLine(ln.text());
            out.add(new ObtainPathText.Line(ln.key(), text));
        }
        // The alternatives note is added only when the primary path was cut. If the primary fits
        // in 2 lines, the alternatives go unmentioned.
        if (altPaths > 0 && primaryTruncated && out.size() < MAX_BODY_INSERT_LINES) {
            String more = formatAltRouteCount(altPaths);
            String text = ReplyLang.tr(lang, "packai.obtain.too_many", more);
            out.add(new ObtainPathText.Line("M|too_many", text));
        }
        return List.copyOf(out);
    }

    /** Pass-through variant that leaves the lines unfiltered. */
    static List<ObtainPathText.Line> filterLinesForCardsDisabled(
            List<ObtainPathText.Line> lines,
            List<ObtainPaths.Path> paths,
            int cardsOut,
            String lang) {
        // Ignores `paths`, `cardsOut` and `lang`, and returns the caller's list itself rather than
        // a copy.
        return lines == null ? List.of() : lines;
    }

    /** Prefers the first complete path; else the first path. */
    static ObtainPaths.Path pickPrimaryPath(List<ObtainPaths.Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        for (ObtainPaths.Path path : paths) {
            // A complete path wins even if it is not first. Only when none is complete is the
            // first entry returned.
            if (path != null && path.complete()) {
                return path;
            }
        }
        return paths.get(0);
    }

    static int countAlternativePaths(List<ObtainPaths.Path> paths, ObtainPaths.Path primary) {
        if (paths == null || paths.isEmpty() || primary == null) {
            return 0;
        }
        int n = 0;
        for (ObtainPaths.Path path : paths) {
            // Compares by reference, so every non-null entry other than the primary object counts,
            // even one equal in content.
            if (path != null && path != primary) {
                n++;
            }
        }
        return n;
    }

    /** Shows 1..3 alternates exactly; 4+ uses the 3+N form. */
    static String formatAltRouteCount(int altPaths) {
        // For example, 2 gives "2" and 5 gives "3+2".
        if (altPaths <= 3) {
            return Integer.toString(altPaths);
        }
        return "3+" + (altPaths - 3);
    }

    static List<ObtainPathText.Line> linesForPath(List<ObtainPathText.Line> all, ObtainPaths.Path path) {
        if (all == null || all.isEmpty() || path == null || path.steps() == null) {
            return List.of();
        }
        // The linked set keeps step order and collapses a recipe used twice into one key, so each
        // recipe line appears once.
        java.util.LinkedHashSet<String> wanted = new java.util.LinkedHashSet<>();
        for (ObtainPaths.Step step : path.steps()) {
            if (step == null || step.edge() == null || step.edge().recipeId() == null) {
                continue;
            }
            wanted.add("R|" + step.edge().recipeId());
        }
        List<ObtainPathText.Line> ordered = new ArrayList<>(wanted.size() + 1);
        // The first line with a matching key is taken. Steps without a rendered line are silently
        // skipped.
        for (String key : wanted) {
            for (ObtainPathText.Line ln : all) {
                if (ln != null && key.equals(ln.key())) {
                    ordered.add(ln);
                    break;
                }
            }
        }
        // An incomplete path gets the first `M|partial` line appended after its recipe lines.
        if (!path.complete()) {
            for (ObtainPathText.Line ln : all) {
                if (ln != null && "M|partial".equals(ln.key())) {
                    ordered.add(ln);
                    break;
                }
            }
        }
        return List.copyOf(ordered);
    }

    /** Merges adjacent identical input tokens inside an obtain step body. */
    static String mergeRepeatedInputsInLine(String text) {
        if (text == null || text.isBlank()) {
            return text;
        }
        java.util.regex.Matcher m = OBTAIN_STEP_BODY.matcher(text.trim());
        // A non-matching line is returned unchanged and untrimmed. A matching one is rebuilt from
        // the trimmed text.
        if (!m.matches()) {
            return text;
        }
        String merged = mergeConsecutiveInputTokens(m.group(2));
        return m.group(1) + merged + m.group(3);
    }

    static String mergeConsecutiveInputTokens(String inputs) {
        if (inputs == null || inputs.isBlank()) {
            return inputs == null ? "" : inputs;
        }
        // Splits only on ", " exactly, so "a,b" stays one token. Only adjacent equal labels merge:
        // "Iron, Iron×2, Gold, Iron" becomes "Iron×3, Gold, Iron".
        String[] parts = inputs.split(", ");
        if (parts.length <= 1) {
            return inputs;
        }
        List<String> out = new ArrayList<>(parts.length);
        String prevLabel = null;
        int run = 0;
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            ParsedToken tok = parseInputToken(part);
            if (prevLabel != null && prevLabel.equals(tok.label)) {
                run += tok.count;
                continue;
            }
            if (prevLabel != null) {
                out.add(formatInputToken(prevLabel, run));
            }
            prevLabel = tok.label;
            run = tok.count;
        }
        if (prevLabel != null) {
            out.add(formatInputToken(prevLabel, run));
        }
        return String.join(", ", out);
    }

    private static final class ParsedToken {
        final String label;
        final int count;

        ParsedToken(String label, int count) {
            this.label = label;
            this.count = count;
        }
    }

    static ParsedToken parseInputToken(String part) {
        String trimmed = part.trim();
        // Prefers the last '×', falling back to the last 'x'. The marker must not be the first or
        // last character and must be followed only by digits. "Iron x3" parses as ("Iron", 3),
        // while "Box" and "xylophone" keep count 1.
        int multIdx = trimmed.lastIndexOf('×');
        if (multIdx < 0) {
            multIdx = trimmed.lastIndexOf('x');
        }
        if (multIdx > 0 && multIdx < trimmed.length() - 1) {
            String tail = trimmed.substring(multIdx + 1).trim();
            if (tail.matches("\\d+")) {
                return new ParsedToken(trimmed.substring(0, multIdx).trim(), Integer.parseInt(tail));
            }
        }
        return new ParsedToken(trimmed, 1);
    }

    static String formatInputToken(String label, int count) {
        // Counts of 1 or less print the bare label, so a merged run is the only way to get a "×"
        // suffix back.
        if (count <= 1) {
            return label;
        }
        return label + "×" + count;
    }

    /**
     * Recipe IDs for path edges whose output matches an emitted card.
     */
    public static java.util.Set<String> recipeIdsFromCards(
            List<RecipeCard> cards,
            List<ObtainPaths.Path> paths) {
        // For each card, collects the recipe id of every step on any path whose output item key
        // equals the card's primary output, ignoring case. An empty primary output matches every
        // step. `Set.copyOf` does not keep the insertion order built here.
        if (cards == null || cards.isEmpty() || paths == null || paths.isEmpty()) {
            return java.util.Set.of();
        }
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        for (RecipeCard card : cards) {
            if (card == null || card.isEmpty()) {
                continue;
            }
            String wantOut = card.primaryOutputId();
            for (ObtainPaths.Path path : paths) {
                if (path == null || path.steps() == null) {
                    continue;
                }
                for (ObtainPaths.Step step : path.steps()) {
                    if (step == null || step.edge() == null || step.edge().recipeId() == null) {
                        continue;
                    }
                    net.minecraft.world.item.Item outItem = step.edge().output();
                    String stepOut = outItem == null ? "" : ObtainGraph.itemKey(outItem);
                    if (!wantOut.isEmpty() && !wantOut.equalsIgnoreCase(stepOut)) {
                        continue;
                    }
                    out.add(step.edge().recipeId().toString());
                }
            }
        }
        return java.util.Set.copyOf(out);
    }

    /** Non-blank texts of the given lines. */
    public static List<String> lineTexts(List<ObtainPathText.Line> lines) {
        // Null lines, null texts and blank texts are dropped, so the result can be shorter than
        // the input.
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(lines.size());
        for (ObtainPathText.Line ln : lines) {
            if (ln != null && ln.text() != null && !ln.text().isBlank()) {
                out.add(ln.text());
            }
        }
        return out;
    }
}
