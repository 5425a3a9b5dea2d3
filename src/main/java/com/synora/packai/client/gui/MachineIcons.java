/*
 * Maps a recipe type id to an item stack to show as that recipe's machine. An explicit table is
 * filled once by the static initializer and checked first. Unmapped types go through ordered path
 * rules, and the first match gives an item id. That id is then looked up in the Forge item
 * registry, and any miss along the way ends as null, so callers test for one "no icon" case.
 */
package com.synora.packai.client.gui;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Icon lookup for the machine shown beside a recipe. A recipe type is mapped to its representative
 * machine block here; types not in the map fall back to a path-based heuristic, and otherwise no
 * icon is returned.
 */
public final class MachineIcons {

    /**
     * Keyed by recipe type id, with the machine item id as the value. It is written only during
     * class initialization and only read afterwards.
     */
    private static final Map<ResourceLocation, ResourceLocation> TYPE_TO_ITEM = new HashMap<>();

    static {
        // Vanilla.
        map("minecraft", "smelting", "minecraft", "furnace");
        map("minecraft", "blasting", "minecraft", "blast_furnace");
        map("minecraft", "smoking", "minecraft", "smoker");
        map("minecraft", "campfire_cooking", "minecraft", "campfire");
        map("minecraft", "crafting", "minecraft", "crafting_table");
        map("minecraft", "crafting_shaped", "minecraft", "crafting_table");
        map("minecraft", "crafting_shapeless", "minecraft", "crafting_table");
        map("minecraft", "stonecutting", "minecraft", "stonecutter");
        map("minecraft", "smithing", "minecraft", "smithing_table");
        // Create (machines live under the create namespace).
        map("create", "pressing", "create", "mechanical_press");
        map("create", "mixing", "create", "mechanical_mixer");
        map("create", "milling", "create", "millstone");
        map("create", "cutting", "create", "mechanical_saw");
        // Several type ids can share one machine, as cutting and sawing do here and pressing and
        // compacting do below.
        map("create", "sawing", "create", "mechanical_saw");
        map("create", "filling", "create", "spout");
        map("create", "compacting", "create", "mechanical_press");
        map("create", "deploying", "create", "deployer");
        // Other popular mods — best-effort representative machine per recipe type.
        map("thermal", "smelter", "thermal", "machine_smelter");
        map("thermal", "pulverizer", "thermal", "machine_pulverizer");
        map("thermal", "centrifuge", "thermal", "machine_centrifuge");
        map("thermal", "crucible", "thermal", "machine_crucible");
        map("thermal", "press", "thermal", "machine_press");
        map("mekanism", "chemical_reactor", "mekanism", "chemical_reactor");
        map("mekanism", "enrichment_chamber", "mekanism", "enrichment_chamber");
        map("mekanism", "metallurgic_infuser", "mekanism", "metallurgic_infuser");
        map("mekanism", "electrolytic_separator", "mekanism", "electrolytic_separator");
        map("immersiveengineering", "metal_press", "immersiveengineering", "metal_press");
        map("immersiveengineering", "coke_oven", "immersiveengineering", "coke_oven");
        map("immersiveengineering", "blast_furnace", "immersiveengineering", "blast_furnace");
        map("ae2", "inscriber", "ae2", "inscriber");
        map("botania", "runic_altar", "botania", "runic_altar");
        map("botania", "mana_pool", "botania", "mana_pool");
        map("farmersdelight", "cooking", "farmersdelight", "cooking_pot");
        // This entry also serves the cutting rule in resolveItemId, which falls back to a
        // namespace's own cutting entry.
        map("farmersdelight", "cutting", "farmersdelight", "cutting_board");
    }

    private MachineIcons() {}

    /**
     * A repeated type key would replace the earlier entry, since this is a plain map put.
     */
    private static void map(String typeNs, String typePath, String itemNs, String itemPath) {
        TYPE_TO_ITEM.put(new ResourceLocation(typeNs, typePath), new ResourceLocation(itemNs, itemPath));
    }

    /** The machine block item for a recipe type, or a heuristic fallback, or null. */
    @Nullable
    public static ItemStack machineFor(@Nullable ResourceLocation typeId) {
        if (typeId == null) return null;
        ResourceLocation itemId = resolveItemId(typeId);
        if (itemId == null) return null;
        // A table entry for a mod that is not loaded still yields an id, so the registry lookup
        // and the empty-stack check below decide whether an icon exists.
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) return null;
        ItemStack stack = new ItemStack(item);
        return stack.m_41619_() ? null : stack;
    }

    @Nullable
    private static ResourceLocation resolveItemId(ResourceLocation typeId) {
        // An exact table match wins over every path rule below.
        ResourceLocation direct = TYPE_TO_ITEM.get(typeId);
        if (direct != null) return direct;

        String ns = typeId.m_135827_();
        String path = typeId.m_135815_();
        // Crafting variants the explicit map missed (e.g. modded crafting types).
        if (path.startsWith("crafting")) return new ResourceLocation("minecraft", "crafting_table");
        if (path.endsWith("smelting")) return new ResourceLocation("minecraft", "furnace");
        if (path.endsWith("blasting")) return new ResourceLocation("minecraft", "blast_furnace");
        if (path.endsWith("smoking")) return new ResourceLocation("minecraft", "smoker");
        // Any *cutting type reuses the mapped "cutting" machine of its own namespace, if any.
        if (path.endsWith("cutting")) return TYPE_TO_ITEM.get(new ResourceLocation(ns, "cutting"));
        // These two rules use contains rather than endsWith and point to Create machines for any
        // namespace. machineFor then returns null if that item is not registered.
        if (path.contains("pressing")) return new ResourceLocation("create", "mechanical_press");
        if (path.contains("mixing")) return new ResourceLocation("create", "mechanical_mixer");
        return null;
    }
}
