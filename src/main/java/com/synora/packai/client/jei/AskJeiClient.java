/*
 * Collects recipe cards for one stack from JEI: output cards first, then uses cards. Each batch
 * comes from JeiRecipeCards.collect with no category filter and its own cap. The merged list then
 * goes through applyPolicy once. Both batches share one deadline, so a slow output pass can leave
 * no time for uses. Timing and the raw and kept counts go to the debug log.
 */
package com.synora.packai.client.jei;

import com.synora.packai.PackAiMod;
import com.synora.packai.logic.RecipeCard;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/**
 * JEI query client of the ask flow: the recipe cards that make a stack (output) and that use it
 * (uses), through the category policy. It asks JEI only; the category index is not consulted
 * (its refocus scanner calls this method, so a fallback to it would recurse).
 */
public final class AskJeiClient {

    private AskJeiClient() {
    }

    /**
     * Output cards (at most {@code maxOutputCards}) followed by uses cards (at most
     * {@code maxUsesCards}); a cap of 0 turns that role off. Collection stops once
     * {@code deadlineMs} (epoch ms; 0 or less for none) has passed. Empty when JEI is not running.
     */
    public static List<RecipeCard> recipeCardsForItem(ItemStack stack, int maxOutputCards, int maxUsesCards,
            long deadlineMs) {
        // Checking the runtime here saves two empty collect calls; collect checks it again itself.
        if (stack == null || stack.m_41619_() || PackAiJeiPlugin.runtime().isEmpty()) {
            return List.of();
        }
        // t0 covers both collect passes and the policy step and is only used for the log line.
        long t0 = System.currentTimeMillis();
        List<RecipeCard> raw = new ArrayList<>();
        if (maxOutputCards > 0) {
            raw.addAll(JeiRecipeCards.collect(stack, RecipeIngredientRole.OUTPUT, maxOutputCards, deadlineMs, null));
        }
        if (maxUsesCards > 0) {
            raw.addAll(JeiRecipeCards.collect(stack, RecipeIngredientRole.INPUT, maxUsesCards, deadlineMs, null));
        }
        // The caps bound raw cards, not kept ones. The policy runs on the merged list, so caps of
        // 5 and 5 can end with fewer than 10 cards after drops.
        List<RecipeCard> cards = JeiRecipeCards.applyPolicy(raw);
        PackAiMod.LOGGER.debug("Pack AI jei_cards item={} raw={} kept={} ms={}",
                JeiRecipeCards.itemId(stack), raw.size(), cards.size(), System.currentTimeMillis() - t0);
        return cards;
    }
}
