/*
 * Starts the game on the example world in a fresh temp directory for each test and follows the
 * obtain graph through its life cycle. The graph is built after join, written to a JSON cache,
 * cleared on leave, and loaded from the cache on the next join. A cache that names an item which
 * no longer exists is rejected. A second test turns off both the worker and the cache in the
 * client config, and checks that ticks alone still build the same graph and that no cache file
 * appears.
 */
package com.synora.packai.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The obtain graph built when the world is joined, cached, reloaded and cleared. */
class ObtainGraphTest {
    static final Path WORLD = Path.of("stubs/standin/example-world.json");
    @TempDir Path gameDir;

    /**
     * Shared with ObtainPathServiceTest; it fails after 200 ticks so a stuck build is reported
     * instead of waited on.
     */
    static void tickUntilReady(Launcher game) {
        for (int i = 0; i < 200 && !ObtainGraphRuntime.INSTANCE.ready(); i++) game.run("tick 1");
        assertTrue(ObtainGraphRuntime.INSTANCE.ready(), "graph not ready");
    }

    @Test
    void joinBuildsCachesAndReloadsTheGraph() throws Exception {
        Launcher game = Launcher.start(WORLD, gameDir);
        tickUntilReady(game);
        ObtainGraph graph = ObtainGraphRuntime.INSTANCE.graph();
        // Nine edges for the example world's recipes; the same count is expected in every build
        // mode below.
        assertEquals(9, graph.edgeCount());
        // Blank cells of the shaped recipes are no skipped slots.
        assertEquals(0, graph.partialEdgeCount());

        Path cache = gameDir.resolve("config/packai/obtain_graph_cache.json");
        JsonObject root = JsonParser.parseString(Files.readString(cache)).getAsJsonObject();
        // Each cached edge is checked: smelting edges carry the actionLabel Furnace, and all
        // others have no actionLabel key at all.
        for (JsonElement el : root.getAsJsonArray("edges")) {
            JsonObject e = el.getAsJsonObject();
            // Smelting recipes name their machine from the toast symbol; crafting ones have none.
            boolean smelting = e.get("typeId").getAsString().equals("minecraft:smelting");
            assertEquals(smelting ? "Furnace" : null,
                    e.has("actionLabel") ? e.get("actionLabel").getAsString() : null, e.toString());
        }

        game.run("leave");
        // Leaving clears both readiness and the graph itself.
        assertFalse(ObtainGraphRuntime.INSTANCE.ready());
        assertNull(ObtainGraphRuntime.INSTANCE.graph());

        game.run("join");
        // Loaded from the cache while joining: no tick has run the worker.
        assertTrue(ObtainGraphRuntime.INSTANCE.ready());
        assertEquals(9, ObtainGraphRuntime.INSTANCE.graph().edgeCount());

        // An item that is gone since the cache was written drops its edge instead of decoding as
        // air, so the stale cache is not taken.
        game.run("leave");
        // One item id in the cache is renamed while the world is left, so the next join meets an
        // id the registry lacks.
        Files.writeString(cache, Files.readString(cache).replace("\"minecraft:bucket\"", "\"minecraft:gone_bucket\""));
        game.run("join");
        // Ticks are needed here, unlike the join above, because the graph is rebuilt instead of
        // loaded.
        tickUntilReady(game);
        // Items.f_41852_ must have no producing edge in the rebuilt graph.
        assertFalse(ObtainGraphRuntime.INSTANCE.graph().byOutput().containsKey(Items.f_41852_));
    }

    @Test
    void withoutWorkerOrCacheTheGraphIsBuiltInTickBatches() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // With both switches off there is no background worker and no cache, so only tick batches
        // can build the graph.
        Files.writeString(gameDir.resolve("config/packai-client.toml"),
                "obtain.graphWorker = false\nobtain.graphCache = false\n");
        Launcher game = Launcher.start(WORLD, gameDir);
        // Not ready straight after start, unlike a join served from the cache.
        assertFalse(ObtainGraphRuntime.INSTANCE.ready());
        tickUntilReady(game);
        assertEquals(9, ObtainGraphRuntime.INSTANCE.graph().edgeCount());
        // The cache switch also stops the file from being written.
        assertFalse(Files.exists(gameDir.resolve("config/packai/obtain_graph_cache.json")));
    }
}
