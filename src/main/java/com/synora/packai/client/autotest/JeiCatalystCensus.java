/*
 * Builds a JSON census of JEI recipe categories from the live runtime: one row for each distinct
 * category uid, giving its title, the item ids of its catalysts, their count and whether there are
 * any. build gets the runtime and the category list, then asks catalystItemIds for each category's
 * deduplicated ids. The result is an object whose categories array keeps the order of the category
 * lookup.
 */
package com.synora.packai.client.autotest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synora.packai.client.jei.JeiCategoryCatalog;
import com.synora.packai.client.jei.PackAiJeiPlugin;
import com.synora.packai.logic.Plainify;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * JEI catalyst 普查。對每個 RecipeCategory 列出:
 *   - uid
 *   - title (category.getTitle())
 *   - catalysts (catalyst 物品 id，去重)
 */
final class JeiCatalystCensus {

    private JeiCatalystCensus() {}

    /** 跑一次普查；JEI runtime 未啟或 category 查詢失敗時回 null。 */
    static JsonObject build() {
        Optional<IJeiRuntime> opt = PackAiJeiPlugin.runtime();
        if (opt.isEmpty()) {
            return null;
        }
        IJeiRuntime runtime = opt.get();
        IRecipeManager recipes = runtime.getRecipeManager();
        List<IRecipeCategory<?>> categories;
        try {
            // Any failure while listing categories makes the whole census null rather than a
            // partial one, which matches the missing-runtime case.
            categories = recipes.createRecipeCategoryLookup().get().toList();
        } catch (Throwable t) {
            return null;
        }
        JsonArray arr = new JsonArray();
        // Only the first category seen for a given uid produces a row, so later categories that
        // repeat a uid are dropped.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (IRecipeCategory<?> category : categories) {
            if (category == null) {
                continue;
            }
            String uid = JeiCategoryCatalog.categoryUid(category);
            if (uid == null || uid.isBlank() || !seen.add(uid)) {
                continue;
            }
            String title = "";
            try {
                // If reading the title throws, the uid is used as the title instead.
                title = Plainify.stripMcFormat(category.getTitle().getString());
            } catch (Throwable ignored) {
                title = uid;
            }
            List<String> catalystIds = catalystItemIds(recipes, category);
            JsonObject row = new JsonObject();
            row.addProperty("uid", uid);
            // A blank title, such as one left empty after stripping formatting, also falls back to
            // the uid, so every row has a non-blank title.
            row.addProperty("title", title == null || title.isBlank() ? uid : title);
            JsonArray cats = new JsonArray();
            for (String id : catalystIds) {
                cats.add(id);
            }
            row.add("catalysts", cats);
            row.addProperty("catalystCount", catalystIds.size());
            row.addProperty("hasCatalystItem", !catalystIds.isEmpty());
            arr.add(row);
        }
        JsonObject root = new JsonObject();
        root.add("categories", arr);
        return root;
    }

    /**
     * Returns catalyst item ids, hidden catalysts included, in first-seen order with duplicates
     * removed; it returns an empty list when the recipe type is null or cannot be read.
     */
    private static List<String> catalystItemIds(IRecipeManager recipes, IRecipeCategory<?> category) {
        List<String> out = new ArrayList<>();
        LinkedHashSet<String> dedupe = new LinkedHashSet<>();
        RecipeType<?> type;
        try {
            type = category.getRecipeType();
        } catch (Throwable t) {
            return out;
        }
        if (type == null) {
            return out;
        }
        try {
            Stream<ItemStack> stream = recipes.createRecipeCatalystLookup(type)
                    .includeHidden()
                    .getItemStack();
            // Null stacks, stacks the stack check rejects, and items with no registry key are
            // skipped. An exception partway through keeps the ids collected so far.
            for (ItemStack stack : stream.toList()) {
                if (stack == null || stack.m_41619_()) {
                    continue;
                }
                ResourceLocation key = Registry.f_122827_.m_7981_(stack.m_41720_());
                if (key == null) {
                    continue;
                }
                String id = key.toString();
                if (dedupe.add(id)) {
                    out.add(id);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
