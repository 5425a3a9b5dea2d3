/*
 * Checks the focus-ask key in the GuiGame world in two phases. First the crosshair is on the
 * crafting table at 0 64 3, where the key opens the assistant screen and runs an ask. Then, with
 * the screen closed, it is on the fire and on nothing, where only toasts are expected. Each key
 * press is followed by one tick before its result is read.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * The focus key on a block with an item opens the assistant screen and asks about it (its
 * answer and cards appear); on a block without an item, or on nothing, it shows a toast instead.
 */
class FocusAskTest {
    @TempDir Path dir;

    @Test
    void asksAboutTheLookedAtBlockAndToastsForNothing() throws Exception {
        Launcher game = GuiGame.start(dir);
        game.run("look block 0 64 3");
        game.run("key packai.key.focus_ask");
        game.run("tick 1");
        GuiGame.awaitAnswer(game);
        String chat = GuiGame.screen(game);
        assertTrue(chat.contains("screen: " + AiAssistantScreen.class.getName()), chat);
        assertTrue(chat.contains("\"How do I get Crafting Table, and what"), chat);
        assertTrue(chat.contains("\"Pack AI\""), "the answer row: " + chat);
        assertTrue(chat.contains("\"[1] "), "the answer's first card: " + chat);

        // Closing the assistant screen first lets the final check show that neither toast case
        // opened a screen.
        game.run("press 256");
        game.run("look block 3 64 0");
        game.run("key packai.key.focus_ask");
        game.run("tick 1");
        game.run("look none");
        game.run("key packai.key.focus_ask");
        game.run("tick 1");
        String toasts = game.run("toasts");
        // Both toasts are read from one list, so each failure case must have produced its own
        // message.
        assertTrue(toasts.contains("Fire has no item to ask about"), toasts);
        assertTrue(toasts.contains("Nothing under the crosshair"), toasts);
        assertTrue(GuiGame.screen(game).contains("screen: none"));
    }
}
