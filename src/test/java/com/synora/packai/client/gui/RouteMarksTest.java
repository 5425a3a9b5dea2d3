/*
 * Checks the route viewer's mark buttons against the JEI and EMI runtimes started with the game.
 * JEI bookmarks are observed through the bookmarks.ini file in the game's config directory, and
 * EMI favorites through EmiFavorites.favorites(). The second test adds a bookmark the way the
 * player would, by reaching JEI's private bookmark list through reflection. It then checks that
 * leaving the viewer removes only what the viewer added.
 */
package com.synora.packai.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synora.packai.client.jei.PackAiJeiPlugin;

import dev.emi.emi.runtime.EmiFavorites;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The viewer adds the route's marks to JEI bookmarks and EMI favorites; leaving it removes them. */
class RouteMarksTest {
    @TempDir Path dir;

    @Test
    void addsJeiAndEmiMarksAndRemovesThemOnLeavingTheViewer() throws Exception {
        Launcher game = GuiGame.openPickaxeRoute(dir);
        // Both buttons are pressed before any check, so the viewer holds JEI and EMI marks at the
        // same time.
        game.run("click 87 202"); // JEI marks
        game.run("click 213 202"); // EMI marks
        // bookmarks() reads the file twice here; the second read serves only the failure message.
        assertTrue(bookmarks().contains("minecraft:iron_pickaxe"), bookmarks().toString());
        assertFalse(EmiFavorites.favorites().isEmpty());
        String viewer = GuiGame.screen(game);
        // The inject status sits above the button row (y 192), not under the buttons.
        assertTrue(viewer.contains("text 28,182 \"Added "), "inject status shown: " + viewer);

        game.run("press 256"); // Esc: back to the library
        assertTrue(GuiGame.screen(game).contains("screen: " + RouteLibraryScreen.class.getName()));
        // An empty list covers both a missing file and an emptied one, since bookmarks() turns a
        // missing file into List.of().
        assertEquals(List.of(), bookmarks());
        assertTrue(EmiFavorites.favorites().isEmpty());
    }

    @Test
    void leavingTheViewerKeepsTheUsersOwnBookmarkOfAVariantOfAMarkedItem() throws Exception {
        Launcher game = GuiGame.openPickaxeRoute(dir);
        game.run("click 87 202"); // JEI marks, the pickaxe among them
        // The player then bookmarks a worn pickaxe in JEI: the same item with other data.
        IJeiRuntime rt = PackAiJeiPlugin.runtime().orElseThrow();
        // bookmarkList is a private field of BookmarkOverlay, so it is read reflectively; if that
        // field is renamed, this line throws NoSuchFieldException.
        Field list = BookmarkOverlay.class.getDeclaredField("bookmarkList");
        list.setAccessible(true);
        ItemStack worn = new ItemStack(RouteBookmarkInject.itemFromId("minecraft:iron_pickaxe"));
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Damage", 5);
        worn.m_41751_(tag);
        ((BookmarkList) list.get(rt.getBookmarkOverlay())).addToList(
                rt.getIngredientManager().createTypedIngredient(VanillaTypes.ITEM_STACK, worn).orElseThrow(), false);

        game.run("press 256"); // Esc: the route's marks go, the player's own bookmark stays
        // Exactly one line must remain, the player's own pickaxe bookmark, which the file lists by
        // item id alone; the viewer's removal therefore has to tell the two stacks apart by their
        // data, not by that id.
        assertEquals(List.of("minecraft:iron_pickaxe"), bookmarks());
    }

    private List<String> bookmarks() throws Exception {
        // The path follows the game directory GuiGame passes to the Launcher, dir/game.
        Path file = dir.resolve("game/config/jei/bookmarks.ini");
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
