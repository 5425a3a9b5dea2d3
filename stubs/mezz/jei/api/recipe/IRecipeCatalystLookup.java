// Stand-in of JEI 11's IRecipeCatalystLookup for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** The catalysts (machines, workstations) of one recipe type. */
public interface IRecipeCatalystLookup {
    IRecipeCatalystLookup includeHidden();

    Stream<ItemStack> getItemStack();
}
