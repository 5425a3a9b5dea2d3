// Stand-in of Minecraft 1.19.2's Screen for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Widget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A full-window GUI screen. It renders its renderables and hands input to its children: a click to
 * the first child that takes it (which then has the focus), keys and typed characters to the focused
 * child, the wheel and releases to the child under the mouse; Esc closes the screen.
 */
public abstract class Screen extends GuiComponent implements Widget, GuiEventListener {
    /** [title] */
    protected final Component f_96539_;
    /** [minecraft] */
    @Nullable protected Minecraft f_96541_;
    /** [width] */
    public int f_96543_;
    /** [height] */
    public int f_96544_;
    /** [font] */
    protected Font f_96547_;
    /** [renderables] */
    public final List<Widget> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    @Nullable private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** [init(Minecraft, int, int)]: takes the client, font and size, drops old widgets, then {@link #m_7856_()}. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** [init]: subclasses add their widgets here. */
    protected void m_7856_() {
    }

    /** [addRenderableWidget]: rendered and receives input. */
    protected <T extends GuiEventListener & Widget> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    /** [clearWidgets] */
    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    /** [children] */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** [setFocused] */
    public void m_7522_(@Nullable GuiEventListener listener) {
        this.focused = listener;
    }

    /** [render]: every renderable, in the order added. */
    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        for (Widget w : new ArrayList<>(f_169369_)) {
            w.m_6305_(pose, mouseX, mouseY, partialTick);
        }
    }

    /** [renderTooltip(PoseStack, List, int, int)]: a box beside the mouse with one line per entry. */
    public void m_96617_(PoseStack pose, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, f_96547_.m_92724_(l));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w > f_96543_) x -= 28 + w;
        if (y + h + 6 > f_96544_) y = f_96544_ - h - 6;
        // Draws one fill with no border; the game also draws a gradient border around the box.
        m_93172_(pose, x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            f_96547_.m_92744_(pose, lines.get(i), x, y + (i == 0 ? 0 : 2 + i * 10), 0xFFFFFF);
        }
    }

    /** [tick] */
    public void m_86600_() {
    }

    /** [removed]: called when the screen is replaced. */
    public void m_7861_() {
    }

    /** [onClose]: back to no screen. */
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    /** [isPauseScreen] */
    public boolean m_7043_() {
        return true;
    }

    /** [shouldCloseOnEsc] */
    public boolean m_6913_() {
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            // Takes focus on any button; the game also starts a drag on the left button, which
            // this stub lacks.
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    /** [keyPressed]: Esc (256) closes when allowed; other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Tab also goes to the focused child here; the game's screen uses Tab to move the focus
        // instead.
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** [charTyped]: to the focused child. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** The first child under the mouse. */
    @Nullable
    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) return child;
        }
        return null;
    }
}
