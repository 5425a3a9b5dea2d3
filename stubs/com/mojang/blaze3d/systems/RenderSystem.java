// Stand-in of Mojang's RenderSystem (Minecraft 1.19.2) for the Pack AI build: only the members the mod calls.
package com.mojang.blaze3d.systems;

import net.minecraft.client.gui.DrawLog;

/** Keeps the depth-test flag and records scissor changes into {@link DrawLog}. */
public final class RenderSystem {
    private static volatile boolean depthTest = true;

    private RenderSystem() {}

    /** [disableDepthTest] */
    public static void m_69465_() {
        depthTest = false;
    }

    /** [enableDepthTest] */
    public static void m_69482_() {
        depthTest = true;
    }

    /** [enableScissor] in framebuffer coordinates (origin bottom-left, as GL has it). */
    public static void m_69488_(int x, int y, int width, int height) {
        DrawLog.add("scissor " + x + "," + y + "," + width + "," + height);
    }

    /** [disableScissor] */
    public static void m_69471_() {
        DrawLog.add("scissor off");
    }

    /** Stand-in: whether the depth test is on. */
    public static boolean depthTestEnabled() {
        return depthTest;
    }
}
