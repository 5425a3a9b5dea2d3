// Stand-in of JEI 11's IRecipeLookup for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

/** A recipe query within one recipe type. */
public interface IRecipeLookup<R> {
    IRecipeLookup<R> includeHidden();

    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

    Stream<R> get();
}
