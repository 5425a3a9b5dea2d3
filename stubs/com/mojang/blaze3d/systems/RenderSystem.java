// Stand-in of Mojang's RenderSystem (Minecraft 1.19.2) for the Pack AI build: only the members the mod calls.
package com.mojang.blaze3d.systems;

import net.minecraft.client.gui.DrawLog;

/** Records scissor changes into {@link DrawLog}. */
public final class RenderSystem {
    /** [disableDepthTest]: nothing is rendered in depth here, so there is nothing to switch. */
    public static void m_69465_() {
    }

    /** [enableScissor] in framebuffer coordinates (origin bottom-left, as GL has it). */
    public static void m_69488_(int x, int y, int width, int height) {
        // Only logged, unlike the real call, which sets the GL scissor.
        DrawLog.add("scissor " + x + "," + y + "," + width + "," + height);
    }

    /** [disableScissor] */
    public static void m_69471_() {
        DrawLog.add("scissor off");
    }
}
