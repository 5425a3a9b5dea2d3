/*
 * Starts the game through Launcher with an example world in a temporary game directory and checks
 * the mod's startup effects from outside. It reads two defaults from the generated client config,
 * then checks that the JEI plugin runtime is present and that a lang key resolves. It then presses
 * the route library key and runs a tick to confirm the screen opens.
 */
package com.synora.packai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.client.gui.RouteLibraryScreen;
import com.synora.packai.client.jei.PackAiJeiPlugin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Forge constructs the mod, its config, hooks, key mappings and JEI plugin are in place. */
class PackAiModTest {
    @TempDir Path gameDir;

    @Test
    void startRegistersConfigKeysJeiPluginAndText() throws Exception {
        Launcher game = Launcher.start(Path.of("stubs/standin/example-world.json"), gameDir);

        String config = Files.readString(gameDir.resolve("config/packai-client.toml"));
        assertTrue(config.contains("obtain.graphWorker = true"), config);
        assertTrue(config.contains("ask.llmBaseUrl = \"\""), config);

        assertTrue(PackAiJeiPlugin.runtime().isPresent());
        assertEquals("Route Library", Component.m_237115_("packai.route_library.title").getString());

        // The key mapping is registered and the client tick hook acts on it.
        game.run("key packai.key.route_library");
        // The key press takes effect only in the client tick hook, so one tick must run before the
        // open screen is checked.
        game.run("tick 1");
        assertTrue(game.mc().f_91080_ instanceof RouteLibraryScreen);
    }
}
