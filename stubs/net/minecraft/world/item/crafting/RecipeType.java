// Stand-in of Minecraft 1.19.2's RecipeType for the Pack AI build: the types are registered in Registry.f_122864_.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING. */
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    /** SMELTING. */
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");

    /** register: a type named by {@code id}, whose toString is that id. */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        return Registry.m_122965_(Registry.f_122864_, new ResourceLocation(id), new RecipeType<T>() {
            @Override
            public String toString() {
                return id;
            }
        });
    }
}
