/*
 * Walks every JEI recipe category, hidden ones included, from the given recipe manager, counting
 * the recipes in each. When the runtime ingredient manager can be fetched, it also counts input
 * and output ingredients through JeiCoverageProbeIo. It then logs one summary line and up to 80
 * per-category lines, sorted by recipe count. A wall-clock budget and a recipe budget can end the
 * walk early and set cap_hit. The static ran flag is set before any work, so only the first call
 * does anything, even if that call fails.
 */
package com.synora.packai.logic;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.jei.JeiCategoryCatalog;
import com.synora.packai.client.jei.JeiCoverageProbeIo;
import com.synora.packai.client.jei.PackAiJeiPlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

/**
 * One-shot JEI coverage probe (log only).
 *
 * <p>Runs at most once per class load. Emits one info summary and info lines per category.
 */
public final class JeiCoverageProbe {

    /**
     * Total recipes counted across all categories; once totalRecipes reaches this, both loops stop
     * and cap_hit is logged as true.
     */
    public static final int MAX_RECIPES = 120000;

    /**
     * Wall-clock budget in milliseconds, measured from startMs and checked before each category
     * and before each recipe.
     */
    public static final long MAX_MS = 60000L;

    /**
     * Only the categories with the most recipes get a line; the rest are counted in the summary
     * alone.
     */
    private static final int MAX_CAT_LOG_LINES = 80;

    /**
     * Set on the first call and never reset, so later calls return at once.
     */
    private static boolean ran;

    private JeiCoverageProbe() {
    }

    /**
     * @param rm JEI recipe manager from a live runtime
     */
    public static void runOnce(IRecipeManager rm) {
        if (ran) {
            return;
        }
        // Set before any work, so an exception or early stop still marks the probe as done.
        ran = true;
        long startMs = System.currentTimeMillis();
        int cats = 0;
        int totalRecipes = 0;
        int unsupportedCats = 0;
        int emptyCats = 0;
        List<CatRow> rows = new ArrayList<>();
        IIngredientManager ingredients = null;
        // If there is no runtime or the lookup throws, ingredients stays null; recipes are still
        // counted, but every row reports 0 inputs and 0 outputs.
        try {
            ingredients = PackAiJeiPlugin.runtime()
                    .map(IJeiRuntime::getIngredientManager)
                    .orElse(null);
        } catch (Throwable ignored) {
            ingredients = null;
        }
        boolean capHit = false;
        try {
            // Copying into a list lets cats hold the full category count even when the loop stops
            // early.
            List<IRecipeCategory<?>> categories = new ArrayList<>(
                    rm.createRecipeCategoryLookup().includeHidden().get().toList());
            cats = categories.size();
            for (IRecipeCategory<?> category : categories) {
                if (System.currentTimeMillis() - startMs > MAX_MS) {
                    capHit = true;
                    break;
                }
                if (totalRecipes >= MAX_RECIPES) {
                    capHit = true;
                    break;
                }
                if (category == null) {
                    continue;
                }
                // A missing or blank uid is logged as "?", so several rows may share that id.
                String uid = JeiCategoryCatalog.categoryUid(category);
                if (uid == null || uid.isBlank()) {
                    uid = "?";
                }
                RecipeType<?> type;
                // A category whose type throws or is null counts as unsupported and still gets a
                // zero row, so it appears in the per-category log.
                try {
                    type = category.getRecipeType();
                } catch (Throwable t) {
                    unsupportedCats++;
                    rows.add(new CatRow(uid, 0, 0, 0));
                    continue;
                }
                if (type == null) {
                    unsupportedCats++;
                    rows.add(new CatRow(uid, 0, 0, 0));
                    continue;
                }
                List<?> found;
                try {
                    found = rm.createRecipeLookup(type).includeHidden().get().toList();
                } catch (Throwable t) {
                    // category whose recipes cannot be looked up
                    unsupportedCats++;
                    rows.add(new CatRow(uid, 0, 0, 0));
                    continue;
                }
                // recipeCount is the whole lookup size, even if the loop below stops at the cap.
                // Example: with totalRecipes at 119990 and a category of 50, the row says 50 but
                // only 10 are added to the total.
                int recipeCount = found.size();
                if (recipeCount == 0) {
                    emptyCats++;
                }
                int inputs = 0;
                int outputs = 0;
                for (Object recipe : found) {
                    if (System.currentTimeMillis() - startMs > MAX_MS) {
                        capHit = true;
                        break;
                    }
                    if (totalRecipes >= MAX_RECIPES) {
                        capHit = true;
                        break;
                    }
                    // Counted before the null check, so null recipes and a missing ingredient
                    // manager still add to the total.
                    totalRecipes++;
                    if (ingredients == null || recipe == null) {
                        continue;
                    }
                    // If the INPUT count succeeds and the OUTPUT count throws, the inputs already
                    // added are kept; only that recipe's outputs are lost.
                    try {
                        inputs += JeiCoverageProbeIo.countIngredients(
                                category, recipe, ingredients, RecipeIngredientRole.INPUT);
                        outputs += JeiCoverageProbeIo.countIngredients(
                                category, recipe, ingredients, RecipeIngredientRole.OUTPUT);
                    } catch (Throwable ignored) {
                        // per-recipe counting failures are ignored
                    }
                }
                // A category cut short by a cap still gets its row before the outer loop breaks.
                rows.add(new CatRow(uid, recipeCount, outputs, inputs));
                if (capHit) {
                    break;
                }
            }
        } catch (Throwable t) {
            // A failure outside the per-category guards, such as listing categories, ends the
            // walk. The summary still follows with the counts gathered so far.
            PackAiMod.LOGGER.warn("Pack AI jei_coverage error={}", t.toString());
        }
        long elapsed = System.currentTimeMillis() - startMs;
        PackAiMod.LOGGER.info(
                "Pack AI jei_coverage cats={} recipes={} unsupported_cats={} empty_cats={} ms={} cap_hit={}",
                cats, totalRecipes, unsupportedCats, emptyCats, elapsed, capHit);
        // Descending by recipe count; List.sort is stable, so ties keep discovery order.
        rows.sort(Comparator.comparingInt(CatRow::recipes).reversed());
        int logged = 0;
        for (CatRow row : rows) {
            if (logged >= MAX_CAT_LOG_LINES) {
                break;
            }
            PackAiMod.LOGGER.info("Pack AI jei_coverage.cat id={} recipes={} outputs={} inputs={}",
                    row.uid(), row.recipes(), row.outputs(), row.inputs());
            logged++;
        }
    }

    /**
     * Field order puts outputs before inputs, matching the order of the log line.
     */
    private record CatRow(String uid, int recipes, int outputs, int inputs) {
    }
}
