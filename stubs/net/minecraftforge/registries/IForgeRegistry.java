// Stand-in of Forge 43's IForgeRegistry for the Pack AI build: only the members the mod calls.
package net.minecraftforge.registries;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> {
    @Nullable ResourceLocation getKey(V value);

    @Nullable V getValue(ResourceLocation key);

    @Nullable ITagManager<V> tags();

    ResourceKey<Registry<V>> getRegistryKey();
}
