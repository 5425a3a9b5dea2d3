// Stand-in of Minecraft 1.19.2's GuiComponent for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

/** Base of GUI elements with the static 2D drawing helpers; draws go to {@link DrawLog}. */
public abstract class GuiComponent {
    /** [fill]: a solid rectangle, recorded as {@code fill x0,y0,x1,y1 #aarrggbb} (screen coordinates). */
    public static void m_93172_(PoseStack pose, int x0, int y0, int x1, int y1, int argb) {
        double ax = pose.mapX(Math.min(x0, x1)), ay = pose.mapY(Math.min(y0, y1));
        double bx = pose.mapX(Math.max(x0, x1)), by = pose.mapY(Math.max(y0, y1));
        DrawLog.add("fill " + DrawLog.num(ax) + "," + DrawLog.num(ay) + "," + DrawLog.num(bx) + ","
                + DrawLog.num(by) + " #" + String.format("%08x", argb));
    }

    /** [drawCenteredString(Component)]: shadowed, centred on {@code centerX}. */
    public static void m_93215_(PoseStack pose, Font font, Component text, int centerX, int y, int color) {
        font.m_92763_(pose, text, centerX - font.m_92852_(text) / 2, y, color);
    }
}
