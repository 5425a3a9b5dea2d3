// Stand-in of Minecraft 1.19.2's RecipeManager for the Pack AI build: the recipes the client received.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private volatile Map<ResourceLocation, Recipe<?>> byId = Map.of();

    /** getRecipes: every recipe, in the order received. */
    public Collection<Recipe<?>> m_44051_() {
        return List.copyOf(byId.values());
    }

    /** replaceRecipes: what the client does with the server's recipe packet (the launcher calls it). */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<ResourceLocation, Recipe<?>> map = new LinkedHashMap<>();
        // A second recipe with the same id replaces the first here; Minecraft's replaceRecipes
        // throws IllegalStateException on a duplicate id.
        for (Recipe<?> r : recipes) map.put(r.m_6423_(), r);
        byId = map;
    }
}
