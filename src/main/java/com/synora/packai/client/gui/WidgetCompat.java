/*
 * Builds theme buttons that carry a tooltip, and draws the hovered widget's tooltip after a screen
 * has rendered. button() returns an anonymous IconTextButton whose m_6303_ draws the GuiShell flat
 * face and passes m_6035_ to m_93215_ at the button's centre. renderHoveredTips walks the screen's
 * m_6702_ children looking for a visible widget under the mouse that is also a TooltipAccessor.
 * tipLines wraps a tooltip to TIP_WIDTH. Nothing is kept between calls. renderHoveredTips has to
 * run after the screen's own rendering for the tooltip to end up on top.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.TooltipAccessor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Widget helpers for 1.19.2, whose widgets carry no {@code Tooltip} object: themed buttons with a
 * tooltip (through {@link TooltipAccessor}), and drawing the hovered widget's tooltip after the
 * screen has rendered.
 */
public final class WidgetCompat {
    /** Tooltip wrap width in GUI pixels. */
    private static final int TIP_WIDTH = 170;

    private WidgetCompat() {}

    /**
     * A theme button whose tooltip is {@code tooltip}: an {@link IconTextButton} without an icon that
     * draws its current message centred, so a label set later through {@code m_93666_} shows.
     */
    public static Button button(int x, int y, int w, int h, Component label, Button.OnPress onPress,
            Component tooltip) {
        // The icon argument is ItemStack.f_41583_, the same value JeiRecipeCards puts into empty
        // grid slots. The tooltip goes to the IconTextButton constructor.
        Button button = new IconTextButton(x, y, w, h, label, ItemStack.f_41583_, onPress, tooltip) {
            @Override
            public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partial) {
                // Reads the button's own fields on every frame, so a move or a change to f_93623_
                // shows without rebuilding the button. flatButton ignores the m_198029_ hover flag
                // when f_93623_ is false.
                GuiShell.flatButton(pose, f_93620_, f_93621_, f_93618_, f_93619_, m_198029_(), f_93623_);
                Font font = Minecraft.m_91087_().f_91062_;
                // These literals equal GuiShell's private TEXT and TEXT_MUTED; keep the two in
                // step.
                int color = f_93623_ ? 0xFFF2F5FA : 0xFF9AA4B2;
                // The y offset is (f_93619_ - font.f_92710_) / 2, which for 20 and 9 is 5 px below
                // f_93621_.
                GuiComponent.m_93215_(pose, font, m_6035_(), f_93620_ + f_93618_ / 2,
                        f_93621_ + (f_93619_ - font.f_92710_) / 2, color);
            }
        };
        button.m_93666_(label);
        return button;
    }

    /**
     * Draws the tooltip of the visible {@link TooltipAccessor} child under the mouse, if any. Called
     * after the screen's widgets so the tooltip lies on top; inactive buttons still explain
     * themselves.
     */
    public static void renderHoveredTips(Screen screen, PoseStack pose, int mouseX, int mouseY) {
        if (screen == null) return;
        for (GuiEventListener child : screen.m_6702_()) {
            // A child has to be both an AbstractWidget and a TooltipAccessor. Any other child is
            // passed over even when it lies under the mouse.
            if (!(child instanceof AbstractWidget w) || !(child instanceof TooltipAccessor tip)) continue;
            // Bounds are tested here rather than through isMouseOver, which is false for inactive widgets.
            boolean over = w.f_93624_ && mouseX >= w.f_93620_ && mouseX < w.f_93620_ + w.m_5711_()
                    && mouseY >= w.f_93621_ && mouseY < w.f_93621_ + w.m_93694_();
            if (!over) continue;
            List<FormattedCharSequence> lines = tip.m_141932_();
            // A null or empty list draws nothing; tipLines gives an empty list for a blank
            // tooltip.
            if (lines != null && !lines.isEmpty()) {
                screen.m_96617_(pose, lines, mouseX, mouseY);
            }
            // The first matching widget under the cursor ends the search even when it has no
            // lines, so an overlapping widget later in m_6702_ never gets its turn.
            return;
        }
    }

    /** The tooltip wrapped into lines; empty for a null or blank tooltip. */
    public static List<FormattedCharSequence> tipLines(Component tooltip) {
        // The check runs on getString, so a tooltip made only of whitespace counts as blank and
        // gives no lines.
        if (tooltip == null || tooltip.getString().isBlank()) return List.of();
        return Minecraft.m_91087_().f_91062_.m_92923_(tooltip, TIP_WIDTH);
    }
}
