// Stand-in of Minecraft 1.19.2's Button for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A push button: a click calls its {@link OnPress}. */
public class Button extends AbstractWidget {
    protected final OnPress f_93717_;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    /** [onPress] */
    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    /** [onClick]: presses the button. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        m_168802_(output);
    }

    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        /** [onPress] */
        void m_93750_(Button button);
    }
}
