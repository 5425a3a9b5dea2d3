/*
 * Walks every recipe category the given JEI recipe manager reports, hidden ones included, and logs
 * one line per category with its recipe count and up to three sampled output item ids, then one
 * summary line with totals, elapsed time and whether a cap stopped the walk. A static flag means
 * only the first call to runOnce does any work. The ingredient manager comes from the plugin's
 * runtime; when it is unavailable, counts are still logged but the sampled outputs stay empty. A
 * throwable escaping the per-category guards ends the walk with a warning, and the summary is
 * still written.
 */
package com.synora.packai.logic;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.jei.JeiCategoryCatalog;
import com.synora.packai.client.jei.PackAiJeiPlugin;
import com.synora.packai.client.jei.SpamAuditProbeIo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

/**
 * One-shot "category spam audit": enumerates every JEI recipe category (hidden included), counts its
 * recipes, and samples a few output item ids. One log line per category + one summary
 * (greppable "Pack AI spam_audit …"). Entirely diagnostic; runs only once per session.
 */
public final class SpamAuditProbe {

    private SpamAuditProbe() {}

    /**
     * Set before any work starts, so a run that fails part-way is still never repeated.
     */
    private static boolean ran;

    /** Safety caps — beyond these we stop (and say so). */
    public static final int MAX_CATS = 800;
    public static final int MAX_RECIPES_PER_CAT = 5000;
    public static final long MAX_MS = 180_000L;

    public static void runOnce(IRecipeManager rm) {
        if (ran) return;
        ran = true;
        // One start time serves as the deadline for both the category loop and the recipe loop.
        long t0 = System.currentTimeMillis();
        int cats = 0, totalRecipes = 0;
        boolean capped = false;
        IIngredientManager ing = null;
        try {
            // Any failure here leaves ing null, which only turns off output sampling.
            ing = PackAiJeiPlugin.runtime().map(IJeiRuntime::getIngredientManager).orElse(null);
        } catch (Throwable ignored) { ing = null; }
        try {
            List<IRecipeCategory<?>> all = new ArrayList<>(
                    rm.createRecipeCategoryLookup().includeHidden().get().toList());
            for (IRecipeCategory<?> cat : all) {
                if (System.currentTimeMillis() - t0 > MAX_MS) { capped = true; break; }
                if (cats >= MAX_CATS) { capped = true; break; }
                if (cat == null) continue;
                String uid = JeiCategoryCatalog.categoryUid(cat);
                if (uid == null || uid.isBlank()) uid = "?";
                RecipeType<?> rt;
                // Categories whose type or recipe lookup fails, or whose type is null, are still
                // logged with n=0 and counted in cats.
                try { rt = cat.getRecipeType(); } catch (Throwable e) {
                    PackAiMod.LOGGER.info("Pack AI spam_audit cat={} n=0 outs=", uid);
                    cats++;
                    continue;
                }
                if (rt == null) {
                    PackAiMod.LOGGER.info("Pack AI spam_audit cat={} n=0 outs=", uid);
                    cats++;
                    continue;
                }
                List<?> recipes;
                try { recipes = rm.createRecipeLookup(rt).includeHidden().get().toList(); }
                catch (Throwable e) {
                    PackAiMod.LOGGER.info("Pack AI spam_audit cat={} n=0 outs=", uid);
                    cats++;
                    continue;
                }
                // n is the full list size even when scanning stops early, so the summary's recipe
                // total is not reduced by the per-category cap.
                int n = recipes.size();
                totalRecipes += n;
                Set<String> outs = new LinkedHashSet<>();
                int scanned = 0;
                for (Object r : recipes) {
                    if (System.currentTimeMillis() - t0 > MAX_MS) { capped = true; break; }
                    // Reaching this per-category limit stops sampling for this category only and
                    // does not set capped.
                    if (scanned >= MAX_RECIPES_PER_CAT) break;
                    scanned++;
                    // Asks only for the ids still missing: if the first recipe yields 2 ids, the
                    // next call requests 1. The set keeps first-seen order and drops repeats.
                    if (outs.size() < 3 && ing != null) {
                        List<String> o = SpamAuditProbeIo.sampleOutputItemIds(cat, r, ing, 3 - outs.size());
                        for (String s : o) outs.add(s);
                    }
                }
                PackAiMod.LOGGER.info("Pack AI spam_audit cat={} n={} outs={}", uid, n, String.join(",", outs));
                cats++;
                // A time cap hit inside the recipe loop still logs that partial category before
                // stopping the walk.
                if (capped) break;
            }
        } catch (Throwable t) {
            PackAiMod.LOGGER.warn("Pack AI spam_audit error={}", t.toString());
        }
        long ms = System.currentTimeMillis() - t0;
        PackAiMod.LOGGER.info("Pack AI spam_audit_done cats={} recipes={} ms={} cap_hit={}", cats, totalRecipes, ms, capped);
    }
}
