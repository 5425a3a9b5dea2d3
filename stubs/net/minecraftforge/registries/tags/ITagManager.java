// Stand-in of Forge 43's ITagManager for the Pack AI build: only the members the mod calls.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    /** The names of every bound tag. */
    Stream<TagKey<V>> getTagNames();

    /** The tag (empty when nothing is bound under that name). */
    ITag<V> getTag(TagKey<V> name);
}
