package com.synora.packai.client.gui;

/**
 * Pure geometry for the guide bar's summary panel — side-by-side
 * "Materials" / "Machines" columns. No GUI deps, no side effects.
 */
public final class RouteSummaryView {
    /** Height of one summary row, in pixels. */
    public static final int ROW_H = 12;

    /** Panel chrome: the "Materials" / "Machines" column header row. */
    public static final int HEADER_H = 14;

    /** Minimum width of each column when they sit side by side. */
    public static final int MIN_W = 120;

    private static final int COLUMN_GAP = 8;

    private RouteSummaryView() {
    }

    /** Column rects: Materials left {@code (leftX, leftW)}, Machines right {@code (rightX, rightW)}. */
    public record Columns(int leftX, int leftW, int rightX, int rightW) {
    }

    /**
     * The two summary columns spanning {@code innerW} starting at {@code innerX} — a panel too
     * narrow for two columns gets a full-width Materials column with a zero-width Machines stub.
     */
    public static Columns columns(int innerX, int innerW) {
        int w = Math.max(0, innerW);
        int x = Math.max(0, innerX);
        // Below 248 px (2 x 120 + 8), Materials takes the whole width; the Machines stub sits at
        // the right edge with width 0.
        if (w < MIN_W * 2 + COLUMN_GAP) {
            return new Columns(x, w, x + w, 0);
        }
        // Any odd pixel goes to the right column; e.g. w = 257 gives leftW 124, rightW 125, rightX
        // = x + 132.
        int leftW = (w - COLUMN_GAP) / 2;
        int rightW = w - COLUMN_GAP - leftW;
        int rightX = x + leftW + COLUMN_GAP;
        return new Columns(x, leftW, rightX, rightW);
    }

    /**
     * Pixel height of the expanded panel for {@code materials} leaf rows and {@code machines}
     * machine rows: fixed chrome plus the taller column's rows (at least one row).
     */
    public static int contentHeight(int materials, int machines) {
        int m = Math.max(0, materials);
        int mc = Math.max(0, machines);
        int rows = Math.max(m, mc);
        if (m == 0 && mc == 0) rows = 1;
        // 28 px of fixed chrome; two empty lists still reserve one row, so the height is never
        // below 40.
        return 28 + rows * ROW_H;
    }

    /** Drawer width: 45% of the inner width, clamped to 140..240 px. */
    public static int drawerW(int innerW) {
        // E.g. 400 px gives 180; 200 px gives 90, which is raised to 140.
        int raw = Math.max(0, innerW) * 45 / 100;
        return Math.min(240, Math.max(140, raw));
    }

    /** Bar height, expanded or collapsed. */
    public static int barH(boolean expanded) {
        return expanded ? 72 : 22;
    }
}
