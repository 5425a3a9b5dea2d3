/*
 * Runs AskJeiClient.recipeCardsForItem for iron ingot on the JEI test world. Each card is
 * flattened into its role, category, input count, output and catalyst count, so the whole list is
 * compared in one assertion. The expected rows fix both the order, output cards before uses, and
 * each card's content.
 */
package com.synora.packai.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.synora.packai.client.gui.RouteBookmarkInject;
import com.synora.packai.logic.RecipeCard;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Recipe cards: outputs and uses of an item from JEI, through the category policy. */
class AskJeiClientTest {

    @Test
    void outputAndUsesCardsOfIronIngot() {
        JeiTestGame.start();
        ItemStack ingot = new ItemStack(RouteBookmarkInject.itemFromId("minecraft:iron_ingot"));

        // The last argument is a time five seconds past now in milliseconds; the second call below
        // passes 0L there and 0 as the first count.
        List<RecipeCard> cards = AskJeiClient.recipeCardsForItem(ingot, 24, 24, System.currentTimeMillis() + 5000);

        List<String> rows = cards.stream().map(c -> c.promptRole() + " " + c.categoryTitle() + " "
                + c.inputs().size() + "->" + c.primaryOutputId() + " catalysts=" + c.catalysts().size()).toList();
        assertEquals(List.of(
                "output Smelting 1->minecraft:iron_ingot catalysts=1",
                "output Smelting 1->minecraft:iron_ingot catalysts=1",
                "uses Crafting 5->minecraft:iron_pickaxe catalysts=1",
                "uses Crafting 1->minecraft:iron_nugget catalysts=1"), rows);
        // Only the uses side was asked for: no output cards.
        assertEquals(2, AskJeiClient.recipeCardsForItem(ingot, 0, 24, 0L).size());
    }
}
