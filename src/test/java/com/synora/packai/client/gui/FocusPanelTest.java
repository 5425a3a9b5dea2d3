/*
 * Walks the focus panel of the assistant screen through its modes by clicking its selector buttons
 * and reading the draw list after a few ticks. The test starts in auto mode, showing the held
 * item. The crosshair is then moved to the cow and back, to check that auto mode does not stick to
 * the creature. Block and Entity are then chosen, and in entity mode the tracked cow is asked
 * about both near and far.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * The focus panel's selector changes what the focus line shows (the held item, the block,
 * the entity) and what its ask button asks about; only entity mode keeps following a creature.
 */
class FocusPanelTest {
    @TempDir Path dir;

    @Test
    void eachModeShowsItsFocusAndTheButtonAsksAboutIt() throws Exception {
        Launcher game = GuiGame.start(dir);
        game.run("look block 0 64 3");
        game.mc().m_91152_(new AiAssistantScreen());
        // Ticks run before each read so the panel has caught up with the current look target.
        game.run("tick 2");
        assertTrue(GuiGame.screen(game).contains("\"Item: Iron Pickaxe\""));
        // Auto mode follows the crosshair, not a creature it looked at before.
        game.run("look entity 10");
        game.run("tick 4");
        game.run("look block 0 64 3");
        game.run("tick 4");
        game.run("click 387 30"); // Ask
        GuiGame.awaitAnswer(game);
        String auto = GuiGame.screen(game);
        assertTrue(auto.contains("\"How do I get Crafting Table, and what"), auto);
        // Cow must not appear: the ask is about the crafting table now under the crosshair, not
        // the creature seen a few ticks earlier.
        assertFalse(auto.contains("Cow"), auto);

        game.run("click 286 30"); // Block
        game.run("tick 2");
        assertTrue(GuiGame.screen(game).contains("\"Block: Crafting Table\""));

        // The crosshair is put on the cow before Entity is chosen, so entity mode has a creature
        // to start tracking.
        game.run("look entity 10");
        game.run("click 329 30"); // Entity
        game.run("tick 2");
        String entity = GuiGame.screen(game);
        assertTrue(entity.contains("\"Looking at Cow (10, "), entity);

        game.run("click 387 30"); // Ask
        GuiGame.awaitAnswer(game);
        assertTrue(GuiGame.screen(game).contains("\"What is Cow, and what does it give?\""));

        // The tracked cow stays shown when the player walks away; asking then gives a toast.
        game.mc().f_91074_.setPos(40.5, 64, 40.5);
        game.run("tick 2");
        // The player now stands at 40.5, 64, 40.5, about 40 blocks from the cow at 0.5, 64, -3, so
        // this Ask gives a toast and no answer; that is why no awaitAnswer follows.
        game.run("click 387 30");
        assertTrue(game.run("toasts").contains("Too far away"));
    }
}
