/*
 * Writes a small game directory of config files and checks what PackConfigFacts.lookup returns for
 * an item id and a question. It should find matching numeric keys with their raw value and
 * file:line source, and a note on files under defaultconfigs. It should drop mods that the
 * question rules out, and return nothing for an unrelated question. Each test builds its own
 * directory through loaded().
 */
package com.synora.packai.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Numeric keys from a pack's config files, looked up for an item and a question. */
class PackConfigFactsTest {
    @TempDir Path gameDir;

    private PackConfigFacts loaded() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("defaultconfigs"));
        Files.writeString(gameDir.resolve("config/mekanism-generators.toml"), String.join("\n",
                "[fission]", "  burnRate = 12.5", "  maxFuel = 8000", "[gui]", "  scale = 2", ""));
        // Placed under defaultconfigs, which lookup marks with NOTE_DEFAULTCONFIG.
        Files.writeString(gameDir.resolve("defaultconfigs/powah-common.toml"), "[generators]\nfuelCapacity = 500\n");
        // The mod's own client config holds a numeric key too, yet it must never appear in
        // results.
        Files.writeString(gameDir.resolve("config/packai-client.toml"), "obtain.buildBudgetIdleMs = 8\n");
        PackConfigFacts facts = new PackConfigFacts(gameDir);
        facts.load();
        return facts;
    }

    @Test
    void looksUpTheItemsModKeysForTheQuestion() throws Exception {
        List<PackConfigFacts.NumberFact> found = loaded()
                .lookup("mekanism:fission_reactor_casing", "how much fuel does the fission reactor burn");
        List<String> keys = found.stream().map(PackConfigFacts.NumberFact::key).toList();
        assertTrue(keys.contains("fission.burnRate"), keys.toString());
        assertTrue(keys.contains("fission.maxFuel"), keys.toString());
        PackConfigFacts.NumberFact burn = found.stream().filter(f -> f.key().equals("fission.burnRate")).findFirst().get();
        assertEquals("12.5", burn.valueRaw());
        assertEquals("config/mekanism-generators.toml:2", burn.source());
        // The mod's own player config never answers a question.
        assertTrue(found.stream().noneMatch(f -> f.file().contains("packai-client")));
    }

    @Test
    void defaultConfigsAreNotedBannedModsDroppedAndNonsenseAnsweredEmpty() throws Exception {
        PackConfigFacts facts = loaded();
        List<PackConfigFacts.NumberFact> powah = facts.lookup("powah:furnator", "fuel capacity of the furnator");
        assertEquals(PackConfigFacts.NOTE_DEFAULTCONFIG, powah.get(0).note());
        // The question names mekanism and its short form as unwanted, so no file with mekanism in
        // its path may answer.
        assertTrue(facts.lookup("mekanism:fission_reactor_casing", "fission fuel, no mekanism please, no mek")
                .stream().noneMatch(f -> f.file().contains("mekanism")));
        // A question with no matching words gives an empty list, not an error.
        assertEquals(List.of(), facts.lookup("mekanism:fission_reactor_casing", "zzz"));
    }
}
