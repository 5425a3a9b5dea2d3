/*
 * Reads a JEI category's recipe type uid as a string. A null category, null type or null uid, or
 * any runtime or linkage failure, all turn into null, so callers need only one null check.
 */
package com.synora.packai.client.jei;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.resources.ResourceLocation;

/** Stable ids of JEI recipe categories. */
public final class JeiCategoryCatalog {
    private JeiCategoryCatalog() {
    }

    /**
     * The category's uid as "ns:path" (its recipe type's uid, e.g. {@code minecraft:crafting}), or
     * null when the category or its type cannot tell.
     */
    public static String categoryUid(IRecipeCategory<?> category) {
        if (category == null) {
            return null;
        }
        // LinkageError is caught as well, so errors such as a missing method in a category's class
        // give null instead of spreading to the caller.
        try {
            RecipeType<?> type = category.getRecipeType();
            ResourceLocation uid = type == null ? null : type.getUid();
            return uid == null ? null : uid.toString();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
