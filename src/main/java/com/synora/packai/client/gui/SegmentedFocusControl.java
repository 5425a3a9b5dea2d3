/*
 * A three-segment mode picker widget. A primary click inside its bounds maps the horizontal offset
 * to one of the mode strings, hands it to the onSelect callback and plays the press sound. Each
 * frame, rendering asks the selectedMode supplier for the current mode, so the highlight follows
 * whatever state the host keeps rather than anything stored here.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Three-segment focus-mode selector (auto / block / entity). */
public class SegmentedFocusControl extends AbstractWidget {
    public static final int SEGMENT_WIDTH = 44;
    /**
     * Matches three segments of SEGMENT_WIDTH; with the 1px borders, the last segment is drawn 2px
     * narrower.
     */
    public static final int DEFAULT_WIDTH = 132;
    public static final int DEFAULT_HEIGHT = 20;
    /**
     * Indexes line up with LABELS; selectedMode must return one of these exact strings for a
     * segment to highlight.
     */
    private static final String[] MODES = {"auto", "block", "entity"};
    private static final Component[] LABELS = {
            Component.m_237115_("packai.focus.pick_item"),
            Component.m_237115_("packai.focus.pick_block"),
            Component.m_237115_("packai.focus.pick_entity")
    };

    private final Supplier<String> selectedMode;
    private final Consumer<String> onSelect;

    public SegmentedFocusControl(int x, int y, int width, int height,
            Supplier<String> selectedMode, Consumer<String> onSelect) {
        super(x, y, width, height, Component.m_237119_());
        this.selectedMode = selectedMode;
        this.onSelect = onSelect;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93623_ || !this.f_93624_ || !m_7972_(button)) return false;
        if (!m_5953_(mouseX, mouseY)) return false;
        int rel = (int) (mouseX - this.f_93620_);
        // The -1 skips the left border pixel, and Java's truncating division maps rel 0 to segment
        // 0 (e.g. rel 45 gives 44/44 = 1, "block"); the clamp sends clicks past the third segment
        // to it.
        int idx = Mth.m_14045_((rel - 1) / SEGMENT_WIDTH, 0, 2);
        onSelect.accept(MODES[idx]);
        m_7435_(Minecraft.m_91087_().m_91106_());
        return true;
    }

    @Override
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        String selected = selectedMode.get();
        int y0 = this.f_93621_;
        int y1 = this.f_93621_ + this.f_93619_;

        // Background first, then four 1px border lines (top, bottom, left, right) drawn over its
        // edges.
        fillRect(pose, this.f_93620_, y0, this.f_93620_ + this.f_93618_, y1, 0xFF0E121C);
        fillRect(pose, this.f_93620_, y0, this.f_93620_ + this.f_93618_, y0 + 1, 0xFF3A4658);
        fillRect(pose, this.f_93620_, y1 - 1, this.f_93620_ + this.f_93618_, y1, 0xFF3A4658);
        fillRect(pose, this.f_93620_, y0, this.f_93620_ + 1, y1, 0xFF3A4658);
        fillRect(pose, this.f_93620_ + this.f_93618_ - 1, y0, this.f_93620_ + this.f_93618_, y1, 0xFF3A4658);

        for (int i = 0; i < 3; i++) {
            int sx = this.f_93620_ + 1 + i * SEGMENT_WIDTH;
            // The last segment runs to the inner right border, absorbing any width beyond three
            // segments.
            int ex = (i == 2) ? this.f_93620_ + this.f_93618_ - 1 : sx + SEGMENT_WIDTH;
            boolean selectedSegment = MODES[i].equals(selected);
            int segFill = selectedSegment ? 0xFF3A6A88 : 0xFF0A0E16;
            fillRect(pose, sx, y0 + 1, ex, y1 - 1, segFill);
            if (i > 0) {
                // Divider drawn over the first pixel column of segments 1 and 2.
                fillRect(pose, sx, y0 + 1, sx + 1, y1 - 1, 0xFF2E3848);
            }
            int textColor = selectedSegment ? 0xFFF2F5FA : 0xFF9AA4B2;
            Component label = LABELS[i];
            int tw = font.m_92852_(label);
            // Centres the label; a label wider than its segment gets a negative offset and spills
            // both ways.
            int tx = sx + (ex - sx - tw) / 2;
            int ty = y0 + (this.f_93619_ - font.f_92710_) / 2;
            font.m_92889_(pose, label, tx, ty, textColor);
        }
    }

    private static void fillRect(PoseStack pose, int x0, int y0, int x1, int y1, int color) {
        GuiComponent.m_93172_(pose, x0, y0, x1, y1, color);
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
