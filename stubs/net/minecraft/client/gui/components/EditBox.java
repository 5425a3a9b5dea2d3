// Stand-in of Minecraft 1.19.2's EditBox for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. Typed characters are appended while it has the focus, Backspace removes
 * the last one; the stand-in keeps the cursor at the end of the text. It draws the bordered box and
 * the end of its text that fits, with a {@code _} cursor while focused.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** [setValue]: cut to the maximum length. */
    public void m_94144_(String text) {
        String t = text == null ? "" : text;
        value = t.length() > maxLength ? t.substring(0, maxLength) : t;
    }

    /** [getValue] */
    public String m_94155_() {
        return value;
    }

    /** [setMaxLength]: also cuts the current text. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    /** [setFocus] */
    public void m_94178_(boolean focused) {
        m_93692_(focused);
    }

    /** [charTyped]: appends an allowed chat character while focused and there is room. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !f_93623_ || !m_93696_()) return false;
        // Chat rules: no control characters, no DEL and no formatting sign.
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) value = value + c;
        return true;
    }

    /** [keyPressed]: Backspace removes the last character while focused. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !f_93623_ || !m_93696_()) return false;
        // Only Backspace is handled in this stub, unlike Minecraft's box, which also moves the
        // cursor with the arrows, Home and End, deletes forward and supports select, copy, cut and
        // paste.
        if (keyCode == KEY_BACKSPACE) {
            if (!value.isEmpty()) value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            return true;
        }
        return false;
    }

    /** [mouseClicked]: a click focuses the box when inside it and unfocuses it when outside. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = mouseX >= f_93620_ && mouseX < f_93620_ + f_93618_
                && mouseY >= f_93621_ && mouseY < f_93621_ + f_93619_;
        m_94178_(inside);
        return inside && button == 0;
    }

    /** [renderButton]: border (white when focused), black field, then the visible end of the text. */
    @Override
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        m_93172_(pose, f_93620_ - 1, f_93621_ - 1, f_93620_ + f_93618_ + 1, f_93621_ + f_93619_ + 1,
                m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        m_93172_(pose, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
        // The cursor never blinks in this stub, unlike Minecraft, where it blinks and is drawn as
        // a bar when it is not at the end of the text.
        String cursor = m_93696_() ? "_" : "";
        int inner = f_93618_ - 8;
        String shown = value;
        // The start scrolls right so the end of the text, where typing happens, stays visible.
        while (!shown.isEmpty() && font.m_92895_(shown + cursor) > inner) {
            shown = shown.substring(shown.offsetByCodePoints(0, 1));
        }
        font.m_92750_(pose, shown + cursor, f_93620_ + 4, f_93621_ + (f_93619_ - 8) / 2,
                f_93623_ ? 0xE0E0E0 : 0x707070);
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
