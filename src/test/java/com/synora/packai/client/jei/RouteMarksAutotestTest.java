/*
 * Runs one RouteMarksAutotest case for the iron pickaxe on the JEI test world and reads the JSON
 * row it writes under the game directory. The file may appear only after later ticks, so the test
 * ticks until it exists before parsing. The checks require every mark injected into JEI and into
 * EMI to be cleared again, with counts recorded on both sides.
 */
package com.synora.packai.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.client.autotest.RouteMarksAutotest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A route-marks case writes its row: JEI profile P3, marks injected and cleared in JEI and EMI. */
class RouteMarksAutotestTest {

    @Test
    void caseRowShowsMarksInjectedAndCleared() throws Exception {
        Launcher game = JeiTestGame.start();
        // f_91069_ is used as it stands; the results file is expected at
        // packai/autotest/route-marks.json beneath it.
        Path file = game.mc().f_91069_.toPath().resolve("packai/autotest/route-marks.json");

        RouteMarksAutotest.recordCase(game.mc(), new ArrayList<>(), "pickaxe", "minecraft:iron_pickaxe");
        // The file's existence is the only signal that the case finished; if it never appears,
        // tickUntil returns false after 200 ticks and the test fails.
        assertTrue(JeiTestGame.tickUntil(game, () -> Files.exists(file)));

        // The file holds a JSON array of rows, and this case's row is the first.
        JsonObject row = JsonParser.parseString(Files.readString(file)).getAsJsonArray().get(0).getAsJsonObject();
        assertFalse(row.has("error"), row.toString()); // a null error is left out of the file
        assertTrue(row.get("saved").getAsBoolean(), row.toString());
        JsonObject ji = row.getAsJsonObject("ji");
        assertEquals("P3", ji.get("profile").getAsString());
        assertTrue(ji.get("injected").getAsInt() > 0, row.toString());
        // Equal injected and cleared counts show every added mark was removed; the positive check
        // above keeps zero on both sides from passing.
        assertEquals(ji.get("injected").getAsInt(), ji.get("cleared").getAsInt());
        assertTrue(ji.get("orderMatches").getAsBoolean());
        JsonObject emi = row.getAsJsonObject("emi");
        assertEquals("APPEND_ONLY", emi.get("capability").getAsString());
        assertTrue(emi.get("injected").getAsInt() > 0, row.toString());
        assertEquals(emi.get("injected").getAsInt(), emi.get("cleared").getAsInt());
    }
}
