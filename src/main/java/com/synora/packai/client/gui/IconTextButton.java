/*
 * Draws a flat themed button with an optional 16-pixel item icon on the left and a centered label,
 * and supplies its tooltip lines on request. The label and icon are kept in fields and painted by
 * the render override, not through the superclass message.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.TooltipAccessor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * A theme-consistent flat button: the theme {@link GuiShell#flatButton} background, an optional small
 * item icon, and a centered label, with a tooltip.
 */
public class IconTextButton extends Button implements TooltipAccessor {

    private final Component label;
    private final ItemStack icon;
    private final Component tooltip;

    public IconTextButton(int x, int y, int w, int h, Component label, ItemStack icon,
            OnPress onPress, Component tooltip) {
        // The superclass gets an empty message because the label is drawn by the render override
        // from the field below.
        super(x, y, w, h, Component.m_237119_(), onPress);
        this.label = label;
        // A null icon becomes the empty stack, so render only needs the empty check to skip the
        // icon.
        this.icon = icon == null ? ItemStack.f_41583_ : icon;
        this.tooltip = tooltip;
    }

    @Override
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partial) {
        boolean hovered = m_198029_();
        GuiShell.flatButton(pose, f_93620_, f_93621_, f_93618_, f_93619_, hovered, f_93623_);

        Minecraft mc = Minecraft.m_91087_();
        if (!icon.m_41619_()) {
            int ix = f_93620_ + 4;
            int iy = f_93621_ + (f_93619_ - 16) / 2;
            mc.m_91291_().m_115123_(icon, ix, iy);
            mc.m_91291_().m_115169_(mc.f_91062_, icon, ix, iy);
        }
        Font font = mc.f_91062_;
        // The label center sits 20 pixels right of the left edge (4 of padding plus the 16-pixel
        // icon slot) and then halfway across the remaining width less 24. With x 100 and width 124
        // the center is 100 + 20 + 50 = 170. The slot is reserved even when no icon is drawn.
        int cx = f_93620_ + 20 + (f_93618_ - 24) / 2;
        int ty = f_93621_ + (f_93619_ - font.f_92710_) / 2;
        int color = f_93623_ ? 0xFFF2F5FA : 0xFF9AA4B2;
        GuiComponent.m_93215_(pose, font, label, cx, ty, color);
    }

    @Override
    public List<FormattedCharSequence> m_141932_() {
        return WidgetCompat.tipLines(tooltip);
    }
}
