package com.synora.packai.logic;

import com.synora.packai.PackAiMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Pack AI "same-pack card first" gate.
 *
 * When the asked-about item is not the card focus item, its recipe cards are
 * capped.
 *
 * Item caps (output+upgrade / mixed): at most 2 cards total, including at most
 * 1 use/input card. Tool paths may emit output+upgrade up to 2 and one
 * uses card (global total still 2).
 */
public final class NonFocusCardCap {
    /** Max output+upgrade cards per non-focus item. */
    public static final int MAX_OUTPUT = 2;
    /** Max use/input cards per non-focus item. */
    public static final int MAX_USES = 1;
    /** Max total cards per non-focus item. */
    public static final int MAX_TOTAL = 2;

    /** Plain flag, switchable from tests. */
    static volatile boolean enabled = true;

    private NonFocusCardCap() {
    }

    /** True when the item is not the loop's card focus item (same-pack-first applies). */
    public static boolean applies(String focusItemId, String itemId) {
        // A null or blank itemId is never capped. A null focus id caps every non-blank item,
        // because sameItem returns false when either side is null.
        return enabled && itemId != null && !itemId.isBlank() && !sameItem(focusItemId, itemId);
    }

    static boolean sameItem(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = a.trim().toLowerCase(Locale.ROOT);
        String y = b.trim().toLowerCase(Locale.ROOT);
        // Ids are compared trimmed and ignoring case. Two blank ids never count as the same item.
        return !x.isEmpty() && x.equals(y);
    }

    /** Caps pre-built cards for one item, mixing outputs and uses. */
    public static List<RecipeCard> capItemCards(String focusItemId, String itemId, List<RecipeCard> cards) {
        if (cards == null || cards.isEmpty()) {
            // Every path returns an unmodifiable copy, including the paths where nothing is
            // capped.
            return cards == null ? List.of() : List.copyOf(cards);
        }
        if (!applies(focusItemId, itemId)) {
            // Null cards are dropped, as on the capped path (List.copyOf rejects them).
            return cards.stream().filter(Objects::nonNull).toList();
        }
        List<RecipeCard> outputs = new ArrayList<>();
        List<RecipeCard> uses = new ArrayList<>();
        for (RecipeCard c : cards) {
            // Null and empty cards are dropped here. They count toward neither the budget nor the
            // logged dropped total.
            if (c == null || c.isEmpty()) {
                continue;
            }
            if (c.isInputUse()) {
                uses.add(c);
            } else {
                outputs.add(c);
            }
        }
        // Example: 3 outputs and 2 uses become 2 outputs and 1 use. That is 3 cards, over the
        // total of 2, so the use card goes, leaving 2 kept and 3 dropped.
        CapSlice slice = applyBudget(outputs, uses, MAX_OUTPUT, MAX_USES, MAX_TOTAL);
        log(itemId, "mixed", slice.kept.size(), slice.dropped);
        return List.copyOf(slice.kept);
    }

    /**
     * Caps a tool result of one role for one item, given the cards already emitted for it.
     *
     * @param role {@code output}, {@code upgrade}, or {@code uses}
     */
    public static List<RecipeCard> capToolRole(
            String focusItemId,
            String itemId,
            String role,
            List<RecipeCard> matched,
            int priorOutput,
            int priorUses) {
        if (matched == null || matched.isEmpty()) {
            return matched == null ? List.of() : List.copyOf(matched);
        }
        if (!applies(focusItemId, itemId)) {
            return List.copyOf(matched);
        }
        // Room is what is left of the shared total across roles. For example, 1 prior output and 0
        // prior uses leave room 1.
        int room = MAX_TOTAL - priorOutput - priorUses;
        if (room <= 0) {
            log(itemId, role, 0, matched.size());
            return List.of();
        }
        int roleCap = roleCap(role, room, priorOutput, priorUses);
        int keep = Math.min(matched.size(), roleCap);
        // The first cards in matched order survive, so the caller's ordering decides which cards
        // are kept.
        List<RecipeCard> kept = List.copyOf(matched.subList(0, keep));
        log(itemId, role, keep, matched.size() - keep);
        return kept;
    }

    private static int roleCap(String role, int room, int priorOutput, int priorUses) {
        String r = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        if ("uses".equals(r)) {
            return Math.min(room, Math.max(0, MAX_USES - priorUses));
        }
        if ("output".equals(r) || "upgrade".equals(r)) {
            return Math.min(room, Math.max(0, MAX_OUTPUT - priorOutput));
        }
        // A null or unrecognised role is limited only by the shared room, not by a per-role cap.
        return room;
    }

    static CapSlice applyBudget(
            List<RecipeCard> outputs,
            List<RecipeCard> uses,
            int maxOut,
            int maxUse,
            int maxTotal) {
        int outN = Math.min(outputs.size(), maxOut);
        int useN = Math.min(uses.size(), maxUse);
        // Use cards are trimmed before outputs, so outputs win when the total is tight.
        while (outN + useN > maxTotal) {
            if (useN > 0) {
                useN--;
            } else if (outN > 0) {
                outN--;
            } else {
                break;
            }
        }
        // Outputs always come before uses in the result, whatever order the input had.
        List<RecipeCard> kept = new ArrayList<>(outN + useN);
        for (int i = 0; i < outN; i++) {
            kept.add(outputs.get(i));
        }
        for (int i = 0; i < useN; i++) {
            kept.add(uses.get(i));
        }
        int dropped = (outputs.size() - outN) + (uses.size() - useN);
        return new CapSlice(kept, dropped);
    }

    /**
     * Counts card emissions recorded for {@code itemId} in this ask (loop + pending).
     *
     * @return {@code [outputCount, usesCount]}
     */
    public static int[] countEmissionsForItem(AskToolEnv env, String itemId) {
        if (env == null || itemId == null || itemId.isBlank()) {
            return new int[] {0, 0};
        }
        int out = 0;
        int uses = 0;
        if (env.loop != null) {
            int[] t = tallyList(env.loop.cardEmissions(), itemId);
            out += t[0];
            uses += t[1];
        }
        int[] pending = tallyList(env.pendingEmissions, itemId);
        out += pending[0];
        uses += pending[1];
        return new int[] {out, uses};
    }

    private static int[] tallyList(List<CardEmission> list, String itemId) {
        int out = 0;
        int uses = 0;
        if (list == null || list.isEmpty()) {
            return new int[] {0, 0};
        }
        String want = itemId.trim().toLowerCase(Locale.ROOT);
        for (CardEmission em : list) {
            // Any role other than exactly "uses", including null, is tallied as an output.
            if (em == null || !em.itemId().equalsIgnoreCase(want)) {
                continue;
            }
            if ("uses".equals(em.role())) {
                uses++;
            } else {
                out++;
            }
        }
        return new int[] {out, uses};
    }

    private static void log(String itemId, String role, int kept, int dropped) {
        // Only caps that actually dropped cards are logged.
        if (dropped <= 0) {
            return;
        }
        PackAiMod.LOGGER.info(
                "Pack AI cards nonfocus item={} role={} kept={} dropped={}",
                itemId,
                role == null ? "" : role,
                kept,
                dropped);
    }

    record CapSlice(List<RecipeCard> kept, int dropped) {
    }
}
