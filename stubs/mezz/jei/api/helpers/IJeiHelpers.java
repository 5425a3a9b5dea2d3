// Stand-in of JEI 11's IJeiHelpers for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

/** JEI helpers handed to plugins. */
public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
}
