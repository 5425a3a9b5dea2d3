package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.client.routes.RouteStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Job 8: the route library lists saved routes newest first, deletes one, and clears only on a second press. */
class RouteLibraryScreenTest {
    @TempDir Path dir;

    @Test
    void listsNewestFirstDeletesAndClearsOnTheSecondPress() throws Exception {
        Launcher game = GuiGame.start(dir);
        GuiGame.saveRoute("minecraft:iron_ingot", "2026-01-01T10:00:00Z");
        GuiGame.saveRoute("minecraft:iron_pickaxe", "2026-01-02T10:00:00Z");

        GuiGame.openLibrary(game);
        String list = GuiGame.screen(game);
        assertTrue(list.contains("screen: " + RouteLibraryScreen.class.getName()), list);
        // Rows at listLeft + 4, 18 px apart: the route saved last comes first.
        assertTrue(list.contains("text 24,41 \"Iron Pickaxe"), list);
        assertTrue(list.contains("text 24,59 \"Iron Ingot"), list);

        game.run("click 163 222"); // Delete: the selected (first) route
        assertEquals(1, RouteStore.load().size());
        assertTrue(GuiGame.screen(game).contains("text 24,41 \"Iron Ingot"));

        game.run("click 260 222"); // Clear, first press: only arms the button
        assertEquals(1, RouteStore.load().size());
        game.run("click 260 222"); // second press within 3 s: clears
        assertTrue(RouteStore.load().isEmpty());
        assertTrue(GuiGame.screen(game).contains("\"No saved routes"), "empty list shown");
    }
}
