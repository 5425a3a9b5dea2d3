// Stand-in of Minecraft 1.19.2's ItemRenderer for the Pack AI build: only the members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.DrawLog;
import net.minecraft.client.gui.Font;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Records GUI item icons into {@link DrawLog} as {@code item <id> x,y}. */
public class ItemRenderer {
    /** [renderGuiItem]: a 16 px icon at (x, y); empty stacks draw nothing. */
    public void m_115123_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        ResourceLocation id = Registry.f_122827_.m_7981_(stack.m_41720_());
        // Logs text only; the game draws the item's model.
        DrawLog.add("item " + (id == null ? String.valueOf(stack.m_41720_()) : id.toString()) + " " + x + "," + y);
    }

    /** [renderGuiItemDecorations]: the stack size in the icon's bottom-right corner when above one. */
    public void m_115169_(Font font, ItemStack stack, int x, int y) {
        // Draws the count only; the game also draws the damage bar and cooldown.
        if (stack == null || stack.m_41619_() || stack.m_41613_() == 1) return;
        String count = Integer.toString(stack.m_41613_());
        font.m_92750_(new PoseStack(), count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFF);
    }
}
