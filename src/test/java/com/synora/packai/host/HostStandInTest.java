package com.synora.packai.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Launcher;

/**
 * The stand-in host (HOST-B part): data classes, the config spec's file, and the launcher starting
 * Pack AI on the example world (job 1: mod constructed, config registered and written, key mappings,
 * the mod's lang gives real text).
 */
class HostStandInTest {
    @TempDir Path tmp;

    @Test
    void resourceLocationsParseAndReject() {
        assertEquals("minecraft:stone", new ResourceLocation("stone").toString());
        assertEquals(new ResourceLocation("a", "b/c"), ResourceLocation.m_135820_("a:b/c"));
        assertThrows(RuntimeException.class, () -> new ResourceLocation("Bad Id"));
        assertNull(ResourceLocation.m_135820_("a:B"));
    }

    @Test
    void configPersistsAndRefusesEarlyReads() throws Exception {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("g");
        ForgeConfigSpec.IntValue n = b.defineInRange("n", 3, 0, 10);
        ForgeConfigSpec.ConfigValue<String> s = b.define("s", "x");
        b.pop();
        ForgeConfigSpec spec = b.build();
        assertThrows(IllegalStateException.class, n::get);
        Path file = tmp.resolve("t.toml");
        Files.writeString(file, "g.n = 99\ng.s = \"kept\"\n");
        spec.load(file);
        assertEquals(3, n.get()); // out of range -> default
        assertEquals("kept", s.get());
        s.set("changed");
        s.save();
        assertTrue(Files.readString(file).contains("g.s = \"changed\""));
    }

    @Test
    void launcherStartsPackAiOnTheExampleWorld() throws Exception {
        Path world = Path.of("stubs/standin/example-world.json");
        Launcher game = Launcher.start(world, tmp.resolve("game"));
        assertTrue(Files.readString(tmp.resolve("game/config/packai-client.toml")).contains("obtain.paths = true"));
        // Registries and tags from the world file.
        Item ingot = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_ingot"));
        assertNotEquals(Items.f_41852_, ingot);
        assertSame(Items.f_41852_, ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:nothing_here")));
        assertEquals("Iron Ingot", new ItemStack(ingot).m_41786_().getString());
        ShapedRecipe pick = (ShapedRecipe) game.mc().f_91073_.m_7465_().m_44051_().stream()
                .filter(r -> r.m_6423_().toString().equals("minecraft:iron_pickaxe")).findFirst().orElseThrow();
        assertSame(Ingredient.f_43901_, pick.m_7527_().get(3));
        assertSame(ingot, pick.m_7527_().get(0).m_43908_()[0].m_41720_());
        // The mod's key mappings answer to the launcher, and its lang file gives real text.
        assertFalse(game.run("key packai.key.route_library").contains("no key mapping"));
        assertNotEquals("packai.key.route_library", Component.m_237115_("packai.key.route_library").getString());
        assertTrue(game.run("leave").contains("left"));
    }
}
