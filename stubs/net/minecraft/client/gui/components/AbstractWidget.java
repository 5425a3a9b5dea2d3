// Stand-in of Minecraft 1.19.2's AbstractWidget for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A rectangular widget with a message. Renders only when visible; a left click inside an active,
 * visible widget plays the click sound and calls {@link #m_5716_}.
 */
public abstract class AbstractWidget extends GuiComponent implements Widget, GuiEventListener {
    /** [x] */
    public int f_93620_;
    /** [y] */
    public int f_93621_;
    /** [width] */
    protected int f_93618_;
    /** [height] */
    protected int f_93619_;
    /** [isHovered] */
    protected boolean f_93622_;
    /** [active] */
    public boolean f_93623_ = true;
    /** [visible] */
    public boolean f_93624_ = true;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** [render]: updates the hover flag and draws the widget when visible. */
    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= f_93620_ && mouseY >= f_93621_
                && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
        m_6303_(pose, mouseX, mouseY, partialTick);
    }

    /** [renderButton]: a plain button face (lighter when hovered, dark when inactive) and the centred message. */
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        int face = !f_93623_ ? 0xFF2C2C2C : m_198029_() ? 0xFF8090B0 : 0xFF6F6F6F;
        m_93172_(pose, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
        m_93172_(pose, f_93620_ + 1, f_93621_ + 1, f_93620_ + f_93618_ - 1, f_93621_ + f_93619_ - 1, face);
        Font font = Minecraft.m_91087_().f_91062_;
        int color = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        m_93215_(pose, font, message, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, color);
    }

    /** [onClick]: what a click does; nothing here. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** [mouseClicked] */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mouseX, mouseY)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** [mouseReleased]: a left release is used. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return m_7972_(button);
    }

    /** [isValidClickButton]: the left button. */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** [clicked]: active, visible and inside. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= f_93620_ && mouseY >= f_93621_
                && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
    }

    /** [isMouseOver] */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return m_93680_(mouseX, mouseY);
    }

    /** [playDownSound] */
    public void m_7435_(SoundManager sounds) {
        sounds.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
    }

    /** [isHoveredOrFocused] */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    /** [isFocused] */
    public boolean m_93696_() {
        return focused;
    }

    /** [setFocused] */
    protected void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** [getWidth] */
    public int m_5711_() {
        return f_93618_;
    }

    /** [getHeight] */
    public int m_93694_() {
        return f_93619_;
    }

    /** [getMessage] */
    public Component m_6035_() {
        return message;
    }

    /** [setMessage] */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** [updateNarration] */
    public abstract void m_142291_(NarrationElementOutput output);

    /** [defaultButtonNarrationText]: the message as the title. */
    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, message);
    }
}
