/*
 * Ticks until JeiCategoryIndex reports ready, then asks cardsViaIndex for stone's output cards
 * with 1 as its count argument. Stone is made by crafting and by smelting, so the category of the
 * single card returned shows which category the index scanned first.
 */
package com.synora.packai.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.client.gui.RouteBookmarkInject;
import com.synora.packai.logic.RecipeCard;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The category index builds in tick slices once JEI runs, then answers look-ups. */
class JeiCategoryIndexTest {

    @Test
    void indexAnswersOutputLookupOnceBuilt() {
        Launcher game = JeiTestGame.start();
        // tickUntil gives up after 200 ticks and returns false, so a build that never finishes
        // fails here rather than hanging.
        assertTrue(JeiTestGame.tickUntil(game, JeiCategoryIndex.INSTANCE::ready));

        // Stone is made by crafting and by smelting. Smelting, with fewer indexed recipes, is
        // scanned first; its one card is found although JEI lists the crafting card before it.
        List<RecipeCard> cards = JeiCategoryIndex.cardsViaIndex(
                RouteBookmarkInject.itemFromId("minecraft:stone"), "output", 1, "");

        // With only one card returned, the scan order decides which category supplies it.
        assertEquals(1, cards.size());
        assertEquals("Smelting", cards.get(0).categoryTitle());
        assertEquals("minecraft:stone", cards.get(0).sourceItemId());
    }
}
