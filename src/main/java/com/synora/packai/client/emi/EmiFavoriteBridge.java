/*
 * Adds item stacks to EMI's favorites through reflection, and removes only the ones it added.
 * probe() looks up the EMI classes and methods once and caches the result. capability(), inject()
 * and clear() all go through probe(), so if EMI is missing they return NONE or 0. inject() turns
 * each stack into an EMI stack, checks canFavorite, inserts it at rising positions and records it
 * in ours. clear() removes the recorded entries and then saves EMI's favorites.
 */
package com.synora.packai.client.emi;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.routes.ItemManagerBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * EMI item manager bridge: {@code dev.emi.emi.runtime.EmiFavorites}
 * {@code canFavorite} + {@code addFavoriteAt}. Append-only; EMI favorite changes persist with
 * {@code EmiFavorites.save()} / {@code EmiPersistentData.save()}. Always reflective + fail-soft:
 * if the API is missing, capability degrades to NONE and we never throw.
 */
public final class EmiFavoriteBridge implements ItemManagerBridge {

    private static final String EMI_API = "dev.emi.emi.api.EmiApi";
    private static final String EMI_FAVORITES = "dev.emi.emi.runtime.EmiFavorites";
    private static final String EMI_PERSISTENT = "dev.emi.emi.runtime.EmiPersistentData";
    private static final String EMI_STACK = "dev.emi.emi.api.stack.EmiStack";
    private static final String EMI_INGREDIENT = "dev.emi.emi.api.stack.EmiIngredient";
    private static final String EMI_RECIPE = "dev.emi.emi.api.recipe.EmiRecipe";

    /**
     * Ingredients this bridge added and has not yet cleared. clear() removes exactly these, so
     * favorites the player added elsewhere stay put. Entries are only appended in inject() and
     * only emptied in clear(), with no locking.
     */
    private final List<Object> ours = new ArrayList<>();

    /**
     * probe() sets probed before it tries the lookups, so a failed lookup is not retried on later
     * calls and leaves available false.
     */
    private volatile boolean probed;
    private volatile boolean available;
    /**
     * These handles are filled in by probe() and are only meaningful while available is true.
     */
    private Method mEmiStackOf;          // EmiStack.of(ItemStack)
    private Method mCanFavorite;         // EmiFavorites.canFavorite(EmiIngredient, EmiRecipe)
    private Method mAddFavoriteAt;       // EmiFavorites.addFavoriteAt(EmiIngredient, int)
    private Method mRemoveFavorite;      // EmiFavorites.removeFavorite(EmiIngredient)
    private Class<?> emiStackClass;
    private Class<?> emiIngredientClass;
    private Class<?> emiRecipeClass;

    @Override
    public ItemManagerBridge.Capability capability() {
        return probe() ? ItemManagerBridge.Capability.APPEND_ONLY : ItemManagerBridge.Capability.NONE;
    }

    @Override
    public int inject(List<ItemStack> stacks) {
        if (stacks == null || stacks.isEmpty() || !probe()) return 0;
        // index counts only favorites actually added, so accepted stacks take positions 0, 1, 2…
        // in input order. For example, stacks [A, skipped, B] put A at 0 and B at 1.
        int index = 0;
        int ok = 0;
        for (ItemStack s : stacks) {
            if (s == null || s.m_41619_()) continue;
            try {
                Object ingredient = mEmiStackOf.invoke(null, s);
                if (ingredient == null) continue;
                // Honour the API's own guard.
                boolean allowed = true;
                try {
                    // The recipe argument is null, so the check is made for the ingredient alone.
                    // If the call throws, allowed stays true and the favorite is still added.
                    allowed = (boolean) mCanFavorite.invoke(null, ingredient, null);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    // A failing canFavorite check does not block the favorite.
                }
                if (!allowed) continue;
                // index and ours advance only after addFavoriteAt returns. A stack whose add
                // throws is therefore neither recorded nor given a position.
                mAddFavoriteAt.invoke(null, ingredient, index);
                index++;
                ours.add(ingredient);
                ok++;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
                // Per-stack best-effort.
                PackAiMod.LOGGER.debug("[packai] EmiFavoriteBridge inject skip", t);
            }
        }
        return ok;
    }

    @Override
    public int clear() {
        // When EMI is unavailable, the record is still emptied so stale ingredients are not kept.
        // The method returns 0 without saving.
        if (!probe() || ours.isEmpty()) {
            ours.clear();
            return 0;
        }
        int removed = 0;
        // The record is copied and emptied before any removal. A removal that throws is logged and
        // dropped, not kept for a later retry, and removed counts only successful calls.
        List<Object> copy = new ArrayList<>(ours);
        ours.clear();
        for (Object ingredient : copy) {
            try {
                mRemoveFavorite.invoke(null, ingredient);
                removed++;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
                PackAiMod.LOGGER.debug("[packai] EmiFavoriteBridge clear skip", t);
            }
        }
        // The save runs once, after all removals, even when none succeeded.
        persistEmiFavorites();
        return removed;
    }

    /**
     * Tries EmiFavorites.save first and falls back to EmiPersistentData.save only when the first
     * has no such method. Any other failure, including a throwing save, is logged and swallowed.
     */
    private static void persistEmiFavorites() {
        try {
            Class<?> favorites = Class.forName(EMI_FAVORITES);
            try {
                favorites.getMethod("save").invoke(null);
                return;
            } catch (NoSuchMethodException ignored) {
                // Fall back to persistence on EmiPersistentData.
            }
            Class<?> persistent = Class.forName(EMI_PERSISTENT);
            persistent.getMethod("save").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            PackAiMod.LOGGER.debug("[packai] emi save unavailable");
        }
    }

    private boolean probe() {
        if (probed) return available;
        probed = true;
        try {
            // EmiApi used for EMI presence only.
            Class.forName(EMI_API);
            Class<?> favorites = Class.forName(EMI_FAVORITES);
            emiStackClass = Class.forName(EMI_STACK);
            emiIngredientClass = Class.forName(EMI_INGREDIENT);
            emiRecipeClass = Class.forName(EMI_RECIPE);
            mEmiStackOf = emiStackClass.getMethod("of", ItemStack.class);
            // getMethod matches exact declared parameter types, so the looked-up EMI ingredient
            // and recipe classes are passed as the signature.
            mCanFavorite = favorites.getMethod("canFavorite", emiIngredientClass, emiRecipeClass);
            mAddFavoriteAt = favorites.getMethod("addFavoriteAt", emiIngredientClass, int.class);
            mRemoveFavorite = favorites.getMethod("removeFavorite", emiIngredientClass);
            available = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            PackAiMod.LOGGER.debug("[packai] EmiFavoriteBridge EMI not available", t);
            available = false;
        }
        return available;
    }
}
