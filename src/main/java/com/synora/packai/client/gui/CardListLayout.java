package com.synora.packai.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, Minecraft-free geometry for the route player's scrolling step cards.
 *
 * <p>Each step is laid out as a full-width card <em>stacked vertically</em>, and the list scrolls
 * vertically. A card is fully visible once {@code scrollY} reaches its top.
 */
public final class CardListLayout {

    /** The per-step scroll quantum for the player's tall cards. */
    public static final int PITCH_MIN    = 14;

    public static final int CARD_GAP = 10;  // breathing room between stacked cards

    private CardListLayout() {}

    /** Height of a step card whose requirement block has {@code reqRows} lines; negative counts as 0. */
    public static int cardHeight(int reqRows) {
        // Base height 66 plus 14 per requirement row, so 2 rows give 66 + 28 = 94.
        return 66 + 14 * Math.max(0, reqRows);
    }

    /** One card's vertical placement at the current scroll: {@code top} may be negative once it scrolls off the top. */
    public record Card(int stepIndex, int top, int height) {}

    /**
     * Lay {@code cardCount} cards out top-to-bottom from 0, then translate by {@code -scrollY}.
     * {@code reqRows[i]} is card {@code i}'s requirement row count (missing/short entries count as 0).
     */
    public static List<Card> layout(int cardCount, int[] reqRows, int scrollY) {
        List<Card> out = new ArrayList<>(cardCount);
        int y = 0;
        for (int i = 0; i < cardCount; i++) {
            int rows = reqRows == null || i >= reqRows.length ? 0 : reqRows[i];
            int h = cardHeight(rows);
            // The top is the unscrolled position minus scrollY, so card 0 at scrollY 30 has top
            // -30.
            out.add(new Card(i, y - scrollY, h));
            y += h;
            // The gap goes only between cards, never after the last one, so two empty cards span
            // 66 + 10 + 66 = 142.
            if (i < cardCount - 1) y += CARD_GAP;
        }
        return out;
    }

    /** Total content height of the stacked cards (no scroll applied). */
    public static int contentHeight(int cardCount, int[] reqRows) {
        // A zero or negative count yields height 0 instead of running the loop.
        if (cardCount <= 0) return 0;
        int y = 0;
        for (int i = 0; i < cardCount; i++) {
            int rows = reqRows == null || i >= reqRows.length ? 0 : reqRows[i];
            y += cardHeight(rows);
            if (i < cardCount - 1) y += CARD_GAP;
        }
        return y;
    }

    /** Furthest scroll so the last card is fully visible (0 when everything fits the viewport). */
    public static int maxScroll(int cardCount, int[] reqRows, int viewportH) {
        // Content taller than the viewport scrolls by the excess: 142 content in a 100 viewport
        // gives 42.
        return Math.max(0, contentHeight(cardCount, reqRows) - viewportH);
    }

    /**
     * Resolve a drag-release into the next card index (never more than one step from
     * {@code currentIndex}). A positive/negative {@code direction} advances/retreats, clamped to
     * {@code [0, cardCount)}; {@code 0} keeps the current card (clamped).
     */
    public static int nextIndex(int cardCount, int currentIndex, int direction) {
        // An empty list still returns index 0, even though no card exists.
        if (cardCount <= 0) return 0;
        int last = cardCount - 1;
        if (direction > 0) return Math.min(last, currentIndex + 1);
        if (direction < 0) return Math.max(0, currentIndex - 1);
        return Math.max(0, Math.min(last, currentIndex));
    }

    /** Overload for the laid-out cards. */
    public static int nextIndex(List<Card> cards, int currentIndex, int direction) {
        return nextIndex(cards == null ? 0 : cards.size(), currentIndex, direction);
    }

    /**
     * The {@code scrollY} that brings card {@code i} into view with its top flush with the
     * viewport's top. 0 for card 0 and below; indices past the end clamp to the last card.
     */
    public static int snapTop(List<Card> laidOut, int i) {
        if (laidOut == null || laidOut.isEmpty() || i <= 0) return 0;
        int idx = Math.min(i, laidOut.size() - 1);
        Card c = laidOut.get(idx);
        // A card at or below the viewport top is as deep as its top lies below card 0's (card 0's top
        // is -scrollY); a card scrolled above it has a negative top, so its depth is rebuilt from the
        // heights and gaps of the cards before it.
        if (c.top() >= 0) return c.top() - laidOut.get(0).top();
        int y = 0;
        for (int k = 0; k < idx; k++) {
            y += laidOut.get(k).height();
            // k stays below idx, which is at most size - 1, so this always holds and every earlier
            // card adds its gap, as in layout.
            if (k < laidOut.size() - 1) y += CARD_GAP;
        }
        return y;
    }

    /** The deepest card index whose {@link #snapTop} is still {@code <= maxScroll}. */
    public static int maxIndexForScroll(List<Card> laidOut, int maxScroll) {
        if (laidOut == null || laidOut.isEmpty()) return 0;
        int best = 0;
        for (int i = 0; i < laidOut.size(); i++) {
            // There is no early exit; every index is tested and the last one that passes wins.
            if (snapTop(laidOut, i) <= maxScroll) best = i;
        }
        return best;
    }
}
