// Stand-in of Minecraft 1.19.2's Widget for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

/** Something a screen renders each frame. */
public interface Widget {
    /** [render] */
    void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick);
}
