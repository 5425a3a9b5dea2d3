// Stand-in of JEI 11's IFocusGroup for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.recipe;

import java.util.List;

/** The focuses a recipe layout is shown for. */
public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();
}
