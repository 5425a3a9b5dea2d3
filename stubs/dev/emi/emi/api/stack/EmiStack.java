// Stand-in of EMI's EmiStack for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.api.stack;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** One concrete stack; equal when the item and tag are equal (the count does not matter). */
public final class EmiStack implements EmiIngredient {
    private final ItemStack stack;

    private EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack.m_41777_());
    }

    /** Stand-in accessor: the wrapped item stack. */
    public ItemStack getItemStack() {
        return stack;
    }

    public boolean isEmpty() {
        return stack.m_41619_();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmiStack other && stack.m_41720_() == other.stack.m_41720_()
                && Objects.equals(stack.m_41783_(), other.stack.m_41783_());
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(stack.m_41720_());
    }
}
