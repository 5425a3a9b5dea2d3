/*
 * Builds the graph once for the whole class on the example world, then asks ObtainPathService for
 * English paths and reply lines, passing 12 as the last argument. The tests check the iron
 * pickaxe's complete path and what unknown, raw and malformed ids return.
 */
package com.synora.packai.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Obtain paths for an item and their reply lines, from the graph built on join. */
class ObtainPathServiceTest {
    @TempDir static Path gameDir;

    @BeforeAll
    static void join() {
        // The temp directory is static, so one game directory serves every test in the class.
        ObtainGraphTest.tickUntilReady(Launcher.start(ObtainGraphTest.WORLD, gameDir));
    }

    @Test
    void pickaxePathRendersCompleteStepLines() {
        ObtainPathService.Result r = ObtainPathService.compute("minecraft:iron_pickaxe", "en_us", 12);
        assertTrue(r.hasPath());
        assertEquals("graph", r.source());
        assertTrue(r.paths().get(0).complete());
        String text = String.join("\n", r.lines().stream().map(ObtainPathText.Line::text).toList());
        // The first line is the top crafting step, with inputs listed once per unit: three ingots,
        // then two sticks.
        assertEquals("Craft: Iron Ingot, Iron Ingot, Iron Ingot, Stick, Stick → Iron Pickaxe", r.lines().get(0).text());
        assertTrue(text.contains("Smelt: "), text);
        // A complete path must not carry the localized partial marker.
        assertFalse(text.contains(ReplyLang.tr("en_us", "packai.obtain.partial")), text);
    }

    @Test
    void unknownAndRawItemsHaveNoPath() {
        ObtainPathService.Result unknown = ObtainPathService.compute("minecraft:no_such_item", "en_us", 12);
        // The service is ready yet finds no path; the source "unknown" marks an id the graph does
        // not know.
        assertTrue(unknown.ready());
        assertFalse(unknown.hasPath());
        assertEquals("unknown", unknown.source());
        // A raw item gives no path either.
        assertFalse(ObtainPathService.compute("minecraft:oak_log", "en_us", 12).hasPath());
        // A malformed id gives an empty list of lines rather than an error.
        assertEquals(List.of(), ObtainPathService.compute("not an id", "en_us", 12).lines());
    }
}
