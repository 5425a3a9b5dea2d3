package com.synora.packai.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure vertical layout of the "How to build this" tree. Each tree level draws in its OWN
 * card: {@code Result.rects.get(i)} is the bordered plate an expanded node occupies.
 */
public final class TreeCardLayout {

    /** Inner padding of every node card. */
    public static final int PAD = 4;

    /**
     * Node card width bound. The MAX caps each card so it does not stretch across the whole
     * panel; the card also never exceeds the width left after the maximum indent.
     */
    public static final int CARD_W_MAX = 320;

    /** Narrowest the content area may be kept before depth stops adding indent. */
    public static final int CARD_W_MIN = 180;

    /** Horizontal nesting per depth level. */
    public static final int INDENT_STEP = 10;

    /** Maximum nesting indent, in px. */
    public static final int INDENT_MAX = 40;

    /** Vertical gap between consecutive node cards. */
    public static final int CARD_GAP = 6;

    /** Minimum gap between cards. */
    public static final int MIN_CARD_GAP = 1;

    /** A leaf row draws its item icon small at the left of the row. */
    public static final int ICON = 18;

    /** Height of one text line. */
    public static final int TEXT_H = 9;

    /** A leaf row, and the vertical step between consecutive leaf rows. */
    public static final int ROW_STEP = 11;

    private TreeCardLayout() {
    }

    /** An expanded node's label line. */
    public static int nameY() {
        return 5;
    }

    /** The machine line. */
    public static int machineY() {
        return 23;
    }

    /** Top of the first leaf row. */
    public static int rowBaseY(boolean hasMachine) {
        // With a machine line, the rows are pushed down by one icon height.
        return 22 + (hasMachine ? ICON : 0);
    }

    /** The 9px text block of leaf row {@code i}, centered on its {@link #ROW_STEP} slice. */
    public static int rowY(boolean hasMachine, int i) {
        // The +1 centres the 9 px text block in its 11 px slice; e.g. no machine, i = 2 gives 22 +
        // 22 + 1 = 45.
        return rowBaseY(hasMachine) + i * ROW_STEP + 1;
    }

    /** Bottom edge of leaf row {@code rows - 1}'s text block. */
    public static int lastTextBottom(boolean hasMachine, int rows) {
        // With no rows, this is simply the row base, and it is the same for both branches as
        // rowBaseY(hasMachine).
        if (rows <= 0) return hasMachine ? rowBaseY(true) : rowBaseY(false);
        return rowY(hasMachine, rows - 1) + TEXT_H;
    }

    /**
     * Pixels left for the name on an expanded node's label line, after the padding, the icon
     * and (when present) the count text of width {@code countW}.
     */
    public static int nameAvail(int cardW, int countW) {
        // 26 px covers the padding and icon; a count adds its width plus a 4 px gap. E.g. cardW
        // 200 and countW 30 leave 140.
        return cardW - 26 - (countW > 0 ? countW + 4 : 0);
    }

    /**
     * One screen node for the layout. {@code parentIndex} == -1 for the root; {@code depth} is
     * the node's nesting level (0 for the root, +1 per ancestor); {@code hasMachine} reserves a
     * machine line; {@code rows} is the leaf row count (0 = no ingredient rows).
     */
    public record Card(int parentIndex, int depth, boolean hasMachine, int rows) { }

    /** An absolute card rect for a node (root-down pre-order). */
    public record Rect(int x, int y, int w, int h) { }

    /**
     * Absolute card rects (root-down, pre-order; an expanded node is one bordered plate),
     * plus the tree's total content height/width and the vertical scroll range {@code maxScrollY}
     * for a viewport of {@code viewH}.
     */
    public record Result(List<Rect> rects, int contentHeight, int contentWidth, int maxScrollY) { }

    /**
     * The height an expanded node card needs for {@code rows} leaf rows: header + rows, with
     * {@link #ICON} reserved only for cards that have a machine line.
     */
    public static int height(boolean hasMachine, int rows) {
        // E.g. a machine line with 3 rows gives 26 + 18 + 33 = 77 px.
        return 26 + (hasMachine ? ICON : 0) + ROW_STEP * rows;
    }

    /**
     * Lay out {@code cards} (pre-order, root first). The flow is constant vertical: each node's
     * rect sits {@link #CARD_GAP} px below the previous, at an x that indents by {@code depth}
     * (bounded by the maximum indent). Every card has the same width, capped at
     * {@link #CARD_W_MAX}.
     */
    public static Result layout(List<Card> cards, int innerW, int viewH) {
        int n = cards.size();
        if (n == 0) return new Result(List.of(), 0, 0, 0);

        // Indent uses only the width beyond CARD_W_MIN, up to 40 px; e.g. innerW 200 gives
        // maxIndent 20 and cardW 180, and innerW 150 gives 0 and 150.
        int maxIndent = Math.min(INDENT_MAX, Math.max(0, innerW - CARD_W_MIN));
        int cardW = Math.min(CARD_W_MAX, innerW - maxIndent);

        List<Rect> rects = new ArrayList<>(n);
        int y = 0;
        for (int i = 0; i < n; i++) {
            Card c = cards.get(i);
            // Nodes deeper than maxIndent / INDENT_STEP all share the maximum indent.
            int x = Math.min(c.depth() * INDENT_STEP, maxIndent);
            int h = height(c.hasMachine(), c.rows());
            rects.add(new Rect(x, y, cardW, h));
            y += h;
            // There is no gap after the last card, so the content height ends at its bottom edge.
            if (i < n - 1) y += CARD_GAP;
        }
        int contentHeight = y;
        int maxScrollY = Math.max(0, contentHeight - viewH);
        // The width includes the full maximum indent even when no card is nested that deep.
        int contentWidth = maxIndent + cardW;
        return new Result(rects, contentHeight, contentWidth, maxScrollY);
    }
}
