// Stand-in of Forge 43's ForgeRegistry for the Pack AI build: a view over a vanilla registry, as
// Forge wraps the vanilla registries.
package net.minecraftforge.registries;

import java.util.List;
import java.util.stream.Stream;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> vanilla;
    private final ITagManager<V> tags = new ITagManager<>() {
        @Override
        public Stream<TagKey<V>> getTagNames() {
            return List.copyOf(vanilla.boundTags().keySet()).stream();
        }

        @Override
        public ITag<V> getTag(TagKey<V> name) {
            List<V> members = vanilla.boundTags().getOrDefault(name, List.of());
            return members::size;
        }
    };

    ForgeRegistry(Registry<V> vanilla) {
        this.vanilla = vanilla;
    }

    /** getKey: for a defaulted registry an unknown value answers the default key, as vanilla's does. */
    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        return vanilla.m_7981_(value);
    }

    /** getValue: for a defaulted registry an unknown id answers the default value (air, empty fluid). */
    @Override
    @Nullable
    public V getValue(ResourceLocation key) {
        return vanilla.m_7745_(key);
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) vanilla.m_123023_();
    }
}
