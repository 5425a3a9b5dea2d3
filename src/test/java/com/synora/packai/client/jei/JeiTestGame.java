/*
 * Helper for the JEI tests: it finds world.json among the test resources, starts a Launcher on it
 * with a new temp game directory on each call, and ticks a game until a condition holds.
 */
package com.synora.packai.client.jei;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Launcher;

/** Starts the launcher on the JEI test world in a fresh game dir, as a player would. */
final class JeiTestGame {
    private JeiTestGame() {
    }

    static Path world() {
        try {
            // If the resource is missing, getResource returns null and the call fails with a
            // NullPointerException; a URI that names no plain file cannot always be turned into a
            // Path.
            return Path.of(JeiTestGame.class.getResource("/jei/world.json").toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A started game (each test class runs in a JVM of its own, so nothing is left from another). */
    static Launcher start() {
        try {
            // Each start gets its own new game directory, so files written by an earlier start are
            // not seen.
            return Launcher.start(world(), Files.createTempDirectory("packai-jei"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ticks (at most ~10 s) until the condition holds. */
    static boolean tickUntil(Launcher game, java.util.function.BooleanSupplier done) {
        // The condition is checked before each tick, for at most 200 ticks, about 10 seconds at 20
        // a second; unlike GuiGame.tickUntil, this returns the result instead of failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            game.run("tick");
        }
        return done.getAsBoolean();
    }
}
