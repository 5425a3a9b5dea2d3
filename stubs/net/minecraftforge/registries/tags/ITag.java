// Stand-in of Forge 43's ITag for the Pack AI build: the members of one tag.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    int size();

    boolean isEmpty();

    boolean contains(V value);

    Stream<V> stream();
}
