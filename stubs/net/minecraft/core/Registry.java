// Stand-in of Minecraft 1.19.2's Registry for the Pack AI build: an id <-> value map plus its item tags.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Registry<T> implements Iterable<T> {
    /** FLUID: unknown ids give the empty fluid. */
    public static final DefaultedRegistry<Fluid> f_122822_ =
            new DefaultedRegistry<>("fluid", "minecraft:empty", () -> Fluids.f_76191_);
    /** BLOCK: unknown ids give air. */
    public static final DefaultedRegistry<Block> f_122824_ = new DefaultedRegistry<>("block", "minecraft:air",
            () -> m_122965_(Registry.f_122824_, new ResourceLocation("minecraft", "air"), Blocks.f_50016_));
    /** ITEM: unknown ids give air. */
    public static final DefaultedRegistry<Item> f_122827_ =
            new DefaultedRegistry<>("item", "minecraft:air", () -> Items.f_41852_);
    /** RECIPE_TYPE. */
    public static final Registry<RecipeType<?>> f_122864_ = new Registry<>("recipe_type");

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, List<T>> tags = Map.of();

    protected Registry(String name) {
        this.key = ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }

    /** register: stand-in entry point of the launcher and of the static holders (Items, Fluids, RecipeType). */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        // No frozen check: the game throws when registering into a frozen registry.
        synchronized (registry) {
            V prev = registry.byId.put(id, value);
            if (prev != null) registry.byValue.remove(prev);
            registry.byValue.put(value, id);
            return value;
        }
    }

    /** key: this registry's own key. */
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    /** getKey: the id of a registered value, else null. */
    @Nullable
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    /** get: the value of an id, else null. */
    @Nullable
    public synchronized T m_7745_(@Nullable ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    /** containsKey. */
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }

    /** Stand-in: replaces this registry's tags (the client receiving the server's tags). */
    public void bindTags(Map<TagKey<T>, List<T>> newTags) {
        Map<TagKey<T>, List<T>> copy = new LinkedHashMap<>();
        newTags.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        tags = Collections.unmodifiableMap(copy);
    }

    /** Stand-in: the bound tags (tag key -> members). */
    public Map<TagKey<T>, List<T>> boundTags() {
        return tags;
    }
}
