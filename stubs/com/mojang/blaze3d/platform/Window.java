// Stand-in of Mojang's Window (Minecraft 1.19.2) for the Pack AI build: only the members the mod calls.
package com.mojang.blaze3d.platform;

/** A fixed 854x480 framebuffer at GUI scale 2, so the GUI is 427x240. */
public final class Window {
    private final int width;
    private final int height;
    private final double guiScale;

    /**
     * Size and scale stay fixed here; the real Window changes them on resize and setGuiScale.
     */
    public Window(int framebufferWidth, int framebufferHeight, double guiScale) {
        this.width = framebufferWidth;
        this.height = framebufferHeight;
        this.guiScale = guiScale;
    }

    /** [getHeight] framebuffer height in pixels */
    public int m_85442_() {
        return height;
    }

    /** [getGuiScaledWidth] */
    public int m_85445_() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    /** [getGuiScaledHeight] */
    public int m_85446_() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }

    /** [getGuiScale] */
    public double m_85449_() {
        return guiScale;
    }
}
