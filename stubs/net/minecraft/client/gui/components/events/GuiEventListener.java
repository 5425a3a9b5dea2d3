// Stand-in of Minecraft 1.19.2's GuiEventListener for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components.events;

/** Receives mouse and keyboard input; every handler answers whether it used the event. */
public interface GuiEventListener {
    /** [mouseClicked] */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** [mouseReleased] */
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** [mouseScrolled] */
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** [keyPressed] */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** [charTyped] */
    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    /** [isMouseOver] */
    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }
}
