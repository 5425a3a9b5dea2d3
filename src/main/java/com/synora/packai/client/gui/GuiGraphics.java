/*
 * A thin adapter that pairs a client with one frame's pose stack and forwards fills, strings, item
 * icons and scissor calls to the older static and font APIs. It keeps no state beyond those two
 * references, so screens create one per frame and drop it afterwards. The scissor pair converts
 * GUI coordinates to framebuffer pixels and must be closed with disableScissor after drawing.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The project's own drawing wrapper for 1.19.2: the few 1.20-style {@code GuiGraphics} calls the
 * route screens use (fill, text, item icons, scissor), mapped onto 1.19.2's {@link GuiComponent},
 * {@link Font}, item renderer and {@link RenderSystem} scissor. Not vanilla's class, which 1.19.2
 * does not have; one is made per frame around the frame's pose stack.
 */
public final class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose;

    /**
     * @param mc     the client (the screen's {@code minecraft}); the running instance when null
     * @param screen the screen drawing this frame; only the client and the pose are kept
     * @param pose   the frame's pose stack, handed back by {@link #pose()}
     */
    public GuiGraphics(Minecraft mc, Screen screen, PoseStack pose) {
        // A null client falls back to the running instance, so callers without a reference to one
        // still work.
        this.minecraft = mc != null ? mc : Minecraft.m_91087_();
        this.pose = pose;
    }

    /** The wrapped pose stack; callers push, scale and pop on it. */
    public PoseStack pose() {
        return pose;
    }

    /** A solid rectangle from (x0, y0) to (x1, y1) in GUI space. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        GuiComponent.m_93172_(pose, x0, y0, x1, y1, argb);
    }

    /** Draws {@code text} at (x, y), with the drop shadow when {@code shadow}; returns the end x. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        // A null text draws nothing and returns x unchanged, so callers that chain x positions
        // keep working.
        if (text == null) return x;
        return shadow ? font.m_92750_(pose, text, x, y, argb) : font.m_92883_(pose, text, x, y, argb);
    }

    /** Component overload of {@link #drawString(Font, String, int, int, int, boolean)}. */
    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        if (text == null) return x;
        return shadow ? font.m_92763_(pose, text, x, y, argb) : font.m_92889_(pose, text, x, y, argb);
    }

    /** A 16 px item icon with its top left corner at (x, y). */
    public void renderItem(ItemStack stack, int x, int y) {
        // Null or empty stacks draw nothing, so callers can pass slot contents without checking
        // them.
        if (stack == null || stack.m_41619_()) return;
        minecraft.m_91291_().m_115123_(stack, x, y);
    }

    /**
     * Clips later drawing to the GUI-space rectangle left/top/right/bottom. GL scissor works in
     * framebuffer pixels from the bottom left, so the rectangle is scaled by the window's GUI
     * scale and flipped: with scale 2 and a 480 px high framebuffer, (10, 20, 110, 70) becomes
     * x 20, y 340, w 200, h 100.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Window window = minecraft.m_91268_();
        double scale = window.m_85449_();
        int x = (int) (x0 * scale);
        int y = (int) (window.m_85442_() - y1 * scale);
        // A reversed rectangle yields a width or height of 0 instead of a negative size.
        int w = Math.max(0, (int) ((x1 - x0) * scale));
        int h = Math.max(0, (int) ((y1 - y0) * scale));
        RenderSystem.m_69488_(x, y, w, h);
    }

    /** Ends the clip set by {@link #enableScissor}. */
    public void disableScissor() {
        // Turns clipping off entirely, whatever rectangle was set last.
        RenderSystem.m_69471_();
    }
}
