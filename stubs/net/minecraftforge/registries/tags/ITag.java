// Stand-in of Forge 43's ITag for the Pack AI build: the members of one tag.
package net.minecraftforge.registries.tags;

public interface ITag<V> {
    /**
     * Only size exists here, while Forge's ITag also streams its members and tests membership.
     */
    int size();
}
