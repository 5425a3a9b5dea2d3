/*
 * Collects the distinct registry ids of a recipe's output item stacks, in slot order and capped at
 * a given count. The recipe is laid out through JeiRecipeLayoutCollector to get those stacks.
 */
package com.synora.packai.client.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Probe helper sampling recipe output item ids.
 */
public final class SpamAuditProbeIo {

    private SpamAuditProbeIo() {
    }

    /** OUTPUT item ids via {@link JeiRecipeLayoutCollector#collect} (probe path). */
    public static List<String> sampleOutputItemIds(IRecipeCategory<?> category, Object recipe,
                                                   IIngredientManager ingredientManager, int maxIds) {
        List<String> out = new ArrayList<>();
        // A non-positive cap, a null recipe or a null ingredient manager gives an empty but
        // mutable list.
        if (maxIds <= 0 || recipe == null || ingredientManager == null) {
            return out;
        }
        try {
            JeiRecipeLayoutCollector.CollectedLayout layout = JeiRecipeLayoutCollector.collect(
                category, recipe, ingredientManager);
            for (ItemStack stack : layout.itemStacks(RecipeIngredientRole.OUTPUT)) {
                if (stack == null || stack.m_41619_()) {
                    continue;
                }
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (key == null) {
                    continue;
                }
                String id = key.toString();
                // The list lookup keeps first-seen order. For example, outputs x, x, y with maxIds
                // 2 give [x, y].
                if (!out.contains(id)) {
                    out.add(id);
                }
                // The cap is tested after each stack, so the loop ends as soon as maxIds distinct
                // ids exist.
                if (out.size() >= maxIds) {
                    break;
                }
            }
        } catch (Throwable ignored) {
            // best-effort
        }
        // If layout collection throws midway, the ids gathered so far are still returned.
        return out;
    }
}
