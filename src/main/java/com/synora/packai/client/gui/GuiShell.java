/*
 * Draws the mod's dark theme through static helpers. bodyShell, panel and flatButton all paint one
 * filled rectangle and then four one-pixel edge strips over it. titleOnly and mutedCentered centre
 * text by subtracting m_92852_ of the text from the space they have. The colour constants are the
 * only shared state and never change, so calls can come in any order. Each call paints over what
 * is already there, so the body shell has to be drawn before titles and panels or it covers them.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;

/**
 * The Pack AI dark theme in one place: the framed body, the title, bordered panels, muted hint text
 * and the flat button face. Same ink fills and strokes as the inlined theme code in
 * {@code RouteTreeScreen.RouteBackButton} and {@link SegmentedFocusControl}.
 */
public final class GuiShell {
    /** Outer margin of a framed screen; the body frame sits in its outer half, the title in its band. */
    private static final int FRAME_INSET = 20;
    /** Body frame offset from the screen edge. */
    private static final int BODY_EDGE = 4;
    /** Top of the title text; the column labels under it start at {@code FRAME_INSET + 2}. */
    private static final int TITLE_Y = 8;

    /**
     * Theme colours, given in the ARGB form that panel's fillArgb and borderArgb take.
     * WidgetCompat repeats the TEXT and TEXT_MUTED values as literals, so a change here has to be
     * made there too.
     */
    private static final int INK = 0xFF0C1018;
    private static final int INK_DARK = 0xFF0A0E16;
    private static final int INK_BUTTON = 0xFF0E121C;
    private static final int STROKE = 0xFF3A4658;
    private static final int STROKE_DIM = 0xFF2A3344;
    private static final int ACCENT = 0xFF6EC8FF;
    private static final int TEXT = 0xFFF2F5FA;
    private static final int TEXT_MUTED = 0xFF9AA4B2;

    private GuiShell() {}

    /** The outer margin of a framed screen, in GUI pixels. */
    public static int frameInset() {
        return FRAME_INSET;
    }

    /** The full-screen body frame: an ink panel with a stroke, 4 px in from each edge. */
    public static void bodyShell(GuiGraphics g, int width, int height) {
        // The frame runs from 4 to width - 4 on x. On a 320-wide screen the fill covers columns 4
        // to 315 and the side strokes land on columns 4 and 315, because fill stops short of x1.
        panel(g, BODY_EDGE, BODY_EDGE, width - BODY_EDGE, height - BODY_EDGE, INK, STROKE);
    }

    /** The screen title, centred at the top of the frame. */
    public static void titleOnly(GuiGraphics g, Font font, Component title, int screenWidth) {
        // Integer division rounds the left edge down: a title for which m_92852_ returns 101 on a
        // 320 px screen starts at x = 109.
        int x = (screenWidth - font.m_92852_(title)) / 2;
        g.drawString(font, title, x, TITLE_Y, TEXT, false);
    }

    /** A filled rectangle with a 1 px border drawn inside its bounds. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, int fillArgb, int borderArgb) {
        // The fill goes first and the edges over it. Every edge lies inside x0..x1 and y0..y1, so
        // the panel never paints outside its bounds. A panel less than 2 px wide or tall comes out
        // as border only.
        g.fill(x0, y0, x1, y1, fillArgb);
        g.fill(x0, y0, x1, y0 + 1, borderArgb);
        g.fill(x0, y1 - 1, x1, y1, borderArgb);
        g.fill(x0, y0, x0 + 1, y1, borderArgb);
        g.fill(x1 - 1, y0, x1, y1, borderArgb);
    }

    /** Muted grey text centred on {@code centerX}, for hints and empty states. */
    public static void mutedCentered(GuiGraphics g, Font font, Component text, int centerX, int y) {
        // m_92852_ is halved before it is subtracted, so an odd value rounds down: 51 puts the
        // text at centerX - 25.
        g.drawString(font, text, centerX - font.m_92852_(text) / 2, y, TEXT_MUTED, false);
    }

    /**
     * The flat button face: ink fill with a stroke that turns accent blue on hover. An inactive
     * button gets the darker ink and dim stroke and no hover.
     */
    public static void flatButton(PoseStack pose, int x, int y, int w, int h, boolean hovered, boolean active) {
        int fill = active ? INK_BUTTON : INK_DARK;
        // active is tested before hovered, so a hovered inactive button still gets STROKE_DIM.
        int border = !active ? STROKE_DIM : hovered ? ACCENT : STROKE;
        // Same fill-then-four-edges order as panel, but drawn through GuiComponent on a PoseStack
        // and sized by width and height, so the far edge is x + w rather than a given x1.
        GuiComponent.m_93172_(pose, x, y, x + w, y + h, fill);
        GuiComponent.m_93172_(pose, x, y, x + w, y + 1, border);
        GuiComponent.m_93172_(pose, x, y + h - 1, x + w, y + h, border);
        GuiComponent.m_93172_(pose, x, y, x + 1, y + h, border);
        GuiComponent.m_93172_(pose, x + w - 1, y, x + w, y + h, border);
    }
}
