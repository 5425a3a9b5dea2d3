/*
 * Drives the assistant screen end to end through the Launcher's text commands: it types a
 * question, sends it, waits for the ask to finish, then reads the printed draw list of the
 * transcript and then of the route library. Every asserted string depends on the world GuiGame
 * writes, where the player holds an iron pickaxe.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * A question typed into the assistant screen and sent with Enter is answered in the
 * transcript (no LLM configured: the local facts and cards of the held item); the route the ask saved is in
 * the library the Routes button opens.
 */
class AiAssistantScreenTest {
    @TempDir Path dir;

    @Test
    void answersATypedQuestionInTheTranscript() throws Exception {
        // GuiGame.start returns only once the obtain graph is ready, so the ask below can find a
        // route for the held pickaxe.
        Launcher game = GuiGame.start(dir);
        game.mc().m_91152_(new AiAssistantScreen());
        game.run("type How do I make this (v1.5)?");
        game.run("press 257");
        // Without this wait the transcript could be read before the answer row is drawn.
        GuiGame.awaitAnswer(game);
        String chat = GuiGame.screen(game);
        // Wrapped as typed: "1.5" stays tight and "(" keeps its space.
        assertTrue(chat.contains("\"How do I make this (v1.5)?\""), chat);
        // The answer row, and beside it the held pickaxe's recipe card with its merged inputs.
        assertTrue(chat.contains("\"Pack AI\"") && chat.contains("\"Iron Ingot×3+Stick×2\""), chat);

        // The library row checked next exists only because the ask saved the pickaxe route; its
        // position is the same first-row position RouteLibraryScreenTest checks.
        game.run("click 389 224"); // Routes
        String library = GuiGame.screen(game);
        assertTrue(library.contains("text 24,41 \"Iron Pickaxe"), library);
    }
}
