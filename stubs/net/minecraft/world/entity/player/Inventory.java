// Stand-in of Minecraft 1.19.2's Inventory for the Pack AI build: only the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots (hotbar 0-8, then the grid). */
public class Inventory {
    private static final int SIZE = 36;

    private final ItemStack[] items = new ItemStack[SIZE];
    /** [selected]: the held hotbar slot, 0-8. */
    public int f_35977_;

    /** Stand-in constructor (the real one takes the player, which nothing here reads). */
    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    /** [getContainerSize] */
    public int m_6643_() {
        // Only the 36 main slots count here; Minecraft's inventory also counts 4 armour slots and
        // the offhand, 41 in all.
        return SIZE;
    }

    /** [getItem(int)]: empty for out-of-range slots. */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.f_41583_;
    }

    /** [getSelected]: the main-hand stack, the selected hotbar slot's. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? items[f_35977_] : ItemStack.f_41583_;
    }

    /**
     * [add(ItemStack)]: tops up stacks of the same untagged item to their max size, then fills empty slots. The
     * argument shrinks by what was taken; true when all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        int left = stack.m_41613_();
        // Tagged stacks never merge here, and slots are tried from 0 up; Minecraft merges stacks
        // with equal tags and tries the selected slot and the offhand first.
        if (!stack.m_41782_()) {
            for (int i = 0; i < SIZE && left > 0; i++) {
                ItemStack s = items[i];
                if (s.m_41619_() || s.m_41720_() != stack.m_41720_() || s.m_41782_()) continue;
                int move = Math.min(left, s.m_41741_() - s.m_41613_());
                if (move <= 0) continue;
                s.m_41764_(s.m_41613_() + move);
                left -= move;
            }
        }
        for (int i = 0; i < SIZE && left > 0; i++) {
            if (!items[i].m_41619_()) continue;
            int move = Math.min(left, stack.m_41741_());
            ItemStack s = stack.m_41777_();
            s.m_41764_(move);
            items[i] = s;
            left -= move;
        }
        stack.m_41764_(left);
        return left == 0;
    }
}
