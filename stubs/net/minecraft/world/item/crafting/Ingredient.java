// Stand-in of Minecraft 1.19.2's Ingredient for the Pack AI build: a set of item stacks, or an item tag
// resolved through the item registry's bound tags when read.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY: matches nothing, the blank cell of a shaped recipe. */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0], null);

    private final ItemStack[] stacks;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(ItemStack[] stacks, @Nullable TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    /** of(ItemStack...): EMPTY when no non-empty stack is given. */
    public static Ingredient m_43927_(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new);
        return kept.length == 0 ? f_43901_ : new Ingredient(kept, null);
    }

    /** of(ItemLike...). */
    public static Ingredient m_43929_(ItemLike... items) {
        return m_43927_(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    /** of(TagKey): the items of the tag, looked up whenever the ingredient is read. */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(new ItemStack[0], tag);
    }

    /** getItems: the matching stacks (for a tag, one stack per tag member). */
    public ItemStack[] m_43908_() {
        if (tag == null) return stacks.clone();
        List<Item> members = Registry.f_122827_.boundTags().getOrDefault(tag, List.of());
        return members.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    /** isEmpty: no matching item (true for EMPTY and for an empty tag). */
    public boolean m_43947_() {
        return m_43908_().length == 0;
    }

    /** test: the stack's item is one of the matching items. */
    @Override
    public boolean test(@Nullable ItemStack stack) {
        // An empty stack never matches here, even for EMPTY; in Minecraft an empty ingredient
        // matches an empty stack.
        if (stack == null || stack.m_41619_()) return false;
        for (ItemStack s : m_43908_()) {
            if (s.m_41720_() == stack.m_41720_()) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return tag != null ? "Ingredient{#" + tag.f_203868_() + "}" : "Ingredient" + Arrays.toString(stacks);
    }
}
