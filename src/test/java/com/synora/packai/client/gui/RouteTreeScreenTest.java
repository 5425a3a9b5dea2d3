/*
 * Tests the route viewer by reading the Launcher's draw list, where each text appears as text x,y
 * "…". The TEXT pattern and the drawnAt and numbersOnRow helpers pull positions and numbers out of
 * that list. The first test opens the saved pickaxe route and switches through the view tabs,
 * checking that the chosen view is stored in PackAiConfig. The other two open the taller tripwire
 * hook route with a summary mode written into the client config. They compare text positions
 * before and after scrolling to tell which part of the screen moved.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.config.PackAiConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * The route viewer draws the pickaxe route in each view, keeps the chosen view in the
 * config, and its table counts need / have / missing against the player's inventory.
 */
class RouteTreeScreenTest {
    /**
     * The groups are x, y and the drawn text; a text that itself holds a double quote is not
     * matched.
     */
    private static final Pattern TEXT = Pattern.compile("text (\\d+),(\\d+) \"([^\"]*)\"");

    @TempDir Path dir;

    @Test
    void drawsTheRouteInEachViewAndCountsTheTableAgainstTheInventory() throws Exception {
        Launcher game = GuiGame.openPickaxeRoute(dir);
        String tree = GuiGame.screen(game);
        assertTrue(tree.contains("screen: " + RouteTreeScreen.class.getName()), tree);
        assertTrue(tree.contains("\"Iron Pickaxe\"") && tree.contains("\"Iron Ingot\""), tree);

        game.run("click 138 55"); // Cards
        String cards = GuiGame.screen(game);
        assertTrue(cards.contains("\"Iron Pickaxe\"") && cards.contains("\"Iron Ingot\""), cards);

        game.run("click 211 55"); // Table
        // The view mode is read right after the click, before any further render.
        assertEquals("table", PackAiConfig.routeTreeViewMode());
        String table = GuiGame.screen(game);
        // The pickaxe needs 3 iron ingots (3 raw iron) and 2 sticks; the player has 1 raw iron, 5 sticks.
        assertEquals(List.of("2", "5", "0"), numbersOnRow(table, "Stick"), table);
        // Sticks: need 2, have 5, missing 0. Raw iron: 3 ingots need 3 raw iron, the player has 1,
        // so 3 − 1 = 2 are missing.
        assertEquals(List.of("3", "1", "2"), numbersOnRow(table, "Raw Iron"), table);

        game.run("click 284 55"); // Checklist: step #1 is the deepest stored step
        String checklist = GuiGame.screen(game);
        assertTrue(checklist.contains("\"#1  ") && checklist.contains("\"#2  "), checklist);

        game.run("click 357 55"); // Summary (tab layout)
        String summary = GuiGame.screen(game);
        assertTrue(summary.contains("\"Materials\"") && summary.contains("Raw Iron"), summary);
    }

    @Test
    void theWheelScrollsTheSummaryDrawerOnlyWhileItIsOpen() throws Exception {
        // The tripwire hook's summary (4 materials, 2 machines) is taller than the drawer.
        Launcher game = openTripwireRoute("drawer");
        String open = GuiGame.screen(game);
        game.run("scroll 300 150 -1"); // over the open drawer: the summary scrolls, the tree stays
        String scrolled = GuiGame.screen(game);
        // drawnAt compares only the first place each text is drawn: Materials must move while the
        // first Raw Iron stays put.
        assertNotEquals(drawnAt(open, "Materials"), drawnAt(scrolled, "Materials"), scrolled);
        assertEquals(drawnAt(open, "Raw Iron"), drawnAt(scrolled, "Raw Iron"), scrolled);

        // The Summary label is found in the draw list and clicked where it is, so the test does
        // not depend on the layout; replace turns "x,y" into the "x y" the click command takes.
        game.run("click " + drawnAt(scrolled, "Summary").replace(',', ' ')); // close the drawer
        String closed = GuiGame.screen(game);
        assertFalse(closed.contains("\"Materials\""), closed);
        // Raw Iron moving at the same wheel position shows the tree now takes the scroll.
        game.run("scroll 300 150 -1"); // same place, drawer closed: now the tree scrolls
        String after = GuiGame.screen(game);
        assertNotEquals(drawnAt(closed, "Raw Iron"), drawnAt(after, "Raw Iron"), after);
    }

    @Test
    void inTheBarLayoutTheTreeScrollsItsLastCardAboveTheBar() throws Exception {
        Launcher game = openTripwireRoute("bar");
        // The limit must hold with the bar both collapsed and expanded.
        for (String bar : List.of("collapsed", "expanded")) {
            if (bar.equals("expanded")) {
                game.run("click 200 175"); // on the bar
                GuiGame.screen(game); // a frame lays the tree out again
            }
            // A large negative amount, meant to reach the bottom of the tree whatever its height.
            game.run("scroll 300 100 -50"); // to the bottom of the tree
            String s = GuiGame.screen(game);
            // The last card's last line (9 px) ends above the bar's first line.
            int lastLine = 0;
            // The loop keeps the last match, so lastLine is the y of the last listed "Not made in
            // this route" line.
            Matcher m = TEXT.matcher(s);
            while (m.find()) if (m.group(3).equals("Not made in this route")) lastLine = Integer.parseInt(m.group(2));
            String barLine = drawnAt(s, "4 materials, 4 items, 2 machines");
            // Example: a last line at y 150 needs the bar text at y 159 or further down.
            assertTrue(lastLine + 9 <= Integer.parseInt(barLine.split(",")[1]), bar + ": " + s);
        }
    }

    /** Starts the game with the tripwire hook's route (a tree taller than the viewer) open in the given summary mode. */
    private Launcher openTripwireRoute(String summaryMode) throws Exception {
        // The config is written before GuiGame.start, so the game sees the summary mode when it
        // starts.
        Files.createDirectories(dir.resolve("game/config"));
        Files.writeString(dir.resolve("game/config/packai-client.toml"), "routes.summaryMode = \"" + summaryMode + "\"\n");
        Launcher game = GuiGame.start(dir);
        GuiGame.saveRoute("minecraft:tripwire_hook", "2026-01-02T10:00:00Z");
        GuiGame.openLibrary(game);
        game.run("click 66 222"); // Open
        return game;
    }

    /** Where the text {@code s} is drawn ("x,y"), or null when it is not drawn. */
    private static String drawnAt(String screen, String s) {
        // Only an exact match counts, and for a text drawn twice the first position is returned.
        Matcher m = TEXT.matcher(screen);
        while (m.find()) if (m.group(3).equals(s)) return m.group(1) + "," + m.group(2);
        return null;
    }

    /** The numbers drawn on the table row named {@code name}, left to right (need, have, missing). */
    private static List<String> numbersOnRow(String screen, String name) {
        String rowY = null;
        List<int[]> xs = new ArrayList<>();
        List<String> nums = new ArrayList<>();
        Matcher m = TEXT.matcher(screen);
        List<String[]> texts = new ArrayList<>();
        while (m.find()) texts.add(new String[] {m.group(1), m.group(2), m.group(3)});
        // The last text equal to name gives the row's y; if none matches, rowY stays null and no
        // number is collected.
        for (String[] t : texts) if (t[2].equals(name)) rowY = t[1];
        for (String[] t : texts) {
            // Only whole-number texts on exactly that y count, so the row's name and other labels
            // are skipped.
            if (t[1].equals(rowY) && t[2].matches("\\d+")) {
                // Each x is paired with its number's index in nums, so sorting by x keeps each
                // number with its position.
                xs.add(new int[] {Integer.parseInt(t[0]), nums.size()});
                nums.add(t[2]);
            }
        }
        // Example: texts 5 at x 200, 2 at x 150 and 0 at x 250 come back as 2, 5, 0.
        xs.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<String> out = new ArrayList<>();
        for (int[] x : xs) out.add(nums.get(x[1]));
        return out;
    }
}
