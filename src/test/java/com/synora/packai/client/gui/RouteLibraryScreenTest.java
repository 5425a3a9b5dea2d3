/*
 * Exercises the route library against RouteStore, which keeps routes in files under the game
 * directory. The first test saves three routes with different timestamps. It then uses the
 * screen's list, Delete, row preview and two-press Clear. After each change it checks both the
 * drawn rows and RouteStore.load. The second test plants damaged route files where the store reads
 * them and checks that the next save copies the damaged bytes into a ".corrupt-" backup.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The route library lists saved routes newest first, deletes one, previews a route's
 * steps, and clears only on a second press. */
class RouteLibraryScreenTest {
    @TempDir Path dir;

    @Test
    void listsNewestFirstDeletesAndClearsOnTheSecondPress() throws Exception {
        Launcher game = GuiGame.start(dir);
        // The list order comes from the timestamps, not the save order: the stick route below is
        // saved after these two but carries the oldest timestamp, and it is not listed first.
        GuiGame.saveRoute("minecraft:iron_ingot", "2026-01-01T10:00:00Z");
        GuiGame.saveRoute("minecraft:iron_pickaxe", "2026-01-02T10:00:00Z");
        // A one-step route whose recipe takes one item twice: no earlier step holds it, so no badge.
        RouteStore.save(new RouteStoreCodec.SavedRoute("minecraft:stick", "2025-12-31T10:00:00Z", true,
                RouteStore.modsStamp(), List.of(new RouteStoreCodec.StepDto("test:stick", "minecraft:crafting",
                        "minecraft:stick", null, List.of("minecraft:raw_iron", "minecraft:raw_iron"), List.of()))));

        GuiGame.openLibrary(game);
        String list = GuiGame.screen(game);
        assertTrue(list.contains("screen: " + RouteLibraryScreen.class.getName()), list);
        // Rows at listLeft + 4, 18 px apart: the route saved last comes first.
        assertTrue(list.contains("text 24,41 \"Iron Pickaxe"), list);
        // Rows are 18 px apart: the first at y 41, the second at 41 + 18 = 59.
        assertTrue(list.contains("text 24,59 \"Iron Ingot"), list);

        // After the delete the store holds two routes, and the ingot route moves up to the first
        // row at y 41.
        game.run("click 163 222"); // Delete: the selected (first) route
        assertEquals(2, RouteStore.load().size());
        assertTrue(GuiGame.screen(game).contains("text 24,41 \"Iron Ingot"));
        // The second row, at y 59, now holds the stick route, so this click selects it for the
        // preview checked next.
        game.run("click 60 59");
        String preview = GuiGame.screen(game);
        assertTrue(preview.contains("\"Iron, Raw Iron\""), preview); // wrapped: no badge after it
        assertFalse(preview.contains("(repeat)"), preview);

        game.run("click 260 222"); // Clear, first press: only arms the button and shows the confirm label
        // Still two routes: a single press must never clear.
        assertEquals(2, RouteStore.load().size());
        assertTrue(GuiGame.screen(game).contains("\"Confirm clear\""));
        game.run("click 260 222"); // second press within 3 s: clears
        assertTrue(RouteStore.load().isEmpty());
        assertTrue(GuiGame.screen(game).contains("\"No saved routes"), "empty list shown");
    }

    @Test
    void aRouteFileThatCannotBeReadOrDecodedIsMovedAsideBeforeTheNextSave() throws Exception {
        GuiGame.start(dir);
        // The directory and file name match where RouteStore keeps the current world's routes, so
        // the save below meets these bytes.
        Path routes = Files.createDirectories(dir.resolve("game/packai/routes"));
        // Each pass plants one damaged file, saves over it, checks the backup and deletes it, so
        // the next pass again finds exactly one backup.
        for (byte[] stored : List.of(new byte[] {'[', '"', (byte) 0xFF, '"', ']'}, // not UTF-8
                "[{\"itemId\":\"minecraft:stone\"".getBytes(StandardCharsets.UTF_8))) { // cut short
            Files.write(routes.resolve(RouteStore.currentWorldKey() + ".json"), stored);

            GuiGame.saveRoute("minecraft:iron_ingot", "2026-01-01T10:00:00Z");
            // Exactly one route remains, so nothing from the damaged content is carried into the
            // new file.
            assertEquals(1, RouteStore.load().size());
            // The file's bytes are kept in a backup beside the new file.
            List<Path> aside;
            try (Stream<Path> files = Files.list(routes)) {
                aside = files.filter(p -> p.getFileName().toString().contains(".corrupt-")).toList();
            }
            assertEquals(1, aside.size());
            assertArrayEquals(stored, Files.readAllBytes(aside.get(0)));
            Files.delete(aside.get(0));
        }
    }
}
