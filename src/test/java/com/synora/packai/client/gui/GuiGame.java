/*
 * Shared harness for the GUI tests. It writes the WORLD JSON into the test's temp directory,
 * starts the Launcher on it with a game directory beside it, and offers helpers that drive the
 * game through its text commands. Tests call start first, which blocks until the obtain graph is
 * ready, because saveRoute and the ask both use that graph. The waiting helpers advance the game
 * tick by tick rather than sleeping. screen returns the Launcher's printed draw list, which tests
 * search as plain text. Route storage and the obtain graph are reached through static members, not
 * through the Launcher.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.ObtainPathService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.Launcher;

/**
 * The GUI tests' game: a small world started through the stand-in launcher. The player stands at
 * the origin holding an iron pickaxe, with 1 raw iron and 5 sticks; a crafting table is 3 blocks
 * ahead (0 64 3), a fire without an item to the side (3 64 0) and a cow (entity 10) behind.
 */
final class GuiGame {
    /**
     * Every count and name the GUI tests assert comes from this world. The pickaxe recipe needs 3
     * iron ingots and 2 sticks, and each ingot is smelted from one raw iron. The crafting table
     * and tripwire hook take any item in the minecraft:planks tag. Changing a recipe or the
     * inventory changes the numbers the route table test expects.
     */
    static final String WORLD = """
            {
              "world": "Gui Test World",
              "items": [
                {"id": "minecraft:iron_pickaxe", "name": "Iron Pickaxe", "maxStack": 1},
                {"id": "minecraft:iron_ingot", "name": "Iron Ingot"},
                {"id": "minecraft:raw_iron", "name": "Raw Iron"},
                {"id": "minecraft:stick", "name": "Stick"},
                {"id": "minecraft:oak_planks", "name": "Oak Planks", "block": true},
                {"id": "minecraft:birch_planks", "name": "Birch Planks", "block": true},
                {"id": "minecraft:crafting_table", "name": "Crafting Table", "block": true},
                {"id": "minecraft:tripwire_hook", "name": "Tripwire Hook"},
                {"id": "minecraft:cow_spawn_egg", "name": "Cow Spawn Egg", "spawnEgg": "minecraft:cow"}
              ],
              "tags": {"minecraft:planks": ["minecraft:oak_planks", "minecraft:birch_planks"]},
              "recipes": [
                {"id": "minecraft:iron_pickaxe", "type": "shaped", "pattern": ["III", " S ", " S "],
                 "key": {"I": "minecraft:iron_ingot", "S": "minecraft:stick"}, "result": "minecraft:iron_pickaxe"},
                {"id": "minecraft:iron_ingot", "type": "smelting", "ingredient": "minecraft:raw_iron",
                 "result": "minecraft:iron_ingot"},
                {"id": "minecraft:crafting_table", "type": "shaped", "pattern": ["##", "##"],
                 "key": {"#": "#minecraft:planks"}, "result": "minecraft:crafting_table"},
                {"id": "minecraft:tripwire_hook", "type": "shaped", "pattern": ["I", "S", "#"],
                 "key": {"I": "minecraft:iron_ingot", "S": "minecraft:stick", "#": "#minecraft:planks"},
                 "result": "minecraft:tripwire_hook"}
              ],
              "blocks": [
                {"block": "minecraft:crafting_table", "pos": [0, 64, 3]},
                {"block": "minecraft:fire", "name": "Fire", "pos": [3, 64, 0]}
              ],
              "entities": [
                {"id": 10, "type": "minecraft:cow", "name": "Cow", "pos": [0.5, 64, -3], "width": 0.9, "height": 1.4}
              ],
              "player": {"pos": [0.5, 64, 0.5], "pitch": -90,
                         "inventory": ["minecraft:iron_pickaxe", "minecraft:raw_iron",
                                       {"item": "minecraft:stick", "count": 5}]}
            }
            """;

    /**
     * Only static helpers; never instantiated.
     */
    private GuiGame() {}

    /** Starts the game in {@code dir} and waits until the obtain graph is built. */
    static Launcher start(Path dir) throws IOException {
        // The world file and the game directory both live in the test's temp directory, so each
        // test starts without routes or config from another test, except those it writes itself
        // before start.
        Path world = dir.resolve("world.json");
        Files.writeString(world, WORLD);
        Launcher game = Launcher.start(world, dir.resolve("game"));
        // 200 ticks is 10 seconds of game time at 20 ticks a second.
        tickUntil(game, () -> ObtainGraphRuntime.INSTANCE.ready(), 200, "obtain graph built");
        return game;
    }

    /** Ticks (20 a second) until {@code done}, failing after {@code max} ticks. */
    static void tickUntil(Launcher game, BooleanSupplier done, int max, String what) {
        // The condition is checked before each tick, so a condition already true costs no tick,
        // and at most max ticks run.
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return;
            game.run("tick 1");
        }
        // One last check is needed because the final tick may have made the condition true.
        if (!done.getAsBoolean()) fail("not reached after " + max + " ticks: " + what);
    }

    /** Ticks until the running ask has answered. */
    static void awaitAnswer(Launcher game) {
        // 400 ticks gives the ask 20 seconds of game time; ChatSession.isBusy is read statically,
        // not through the game.
        tickUntil(game, () -> !ChatSession.isBusy(), 400, "ask answered");
    }

    /** Saves the first obtain path of {@code itemId} as a route, as the ask and the autotest do. */
    static void saveRoute(String itemId, String createdAtIso) {
        // Only the first path of the result is stored; an item with no path fails the test rather
        // than saving an empty route.
        ObtainPathService.Result r = ObtainPathService.compute(itemId, "en_us", 400);
        assertTrue(r.paths() != null && !r.paths().isEmpty(), "no obtain path for " + itemId);
        // RouteStore saves into the current world's route file, which is the file the library
        // screen lists.
        RouteStore.save(RouteStoreCodec.fromPath(itemId, createdAtIso, RouteStore.modsStamp(), r.paths().get(0)));
    }

    /** Opens the route library with its key, as in the world. */
    static void openLibrary(Launcher game) {
        game.run("key packai.key.route_library");
        // One tick lets the key press take effect before the caller reads the screen.
        game.run("tick 1");
    }

    /** Starts the game with the pickaxe route saved and opens it from the library in the route viewer. */
    static Launcher openPickaxeRoute(Path dir) throws IOException {
        Launcher game = start(dir);
        saveRoute("minecraft:iron_pickaxe", "2026-01-02T10:00:00Z");
        openLibrary(game);
        // With a single route saved, the selected first row is the pickaxe route, so Open shows
        // it.
        game.run("click 66 222"); // Open
        return game;
    }

    /** The current screen's draw list (one render), as the launcher prints it. */
    static String screen(Launcher game) {
        // Each call renders a new frame, so two calls can differ if something changed in between;
        // the bar test makes one call only to get a fresh layout.
        return game.run("screen");
    }
}
