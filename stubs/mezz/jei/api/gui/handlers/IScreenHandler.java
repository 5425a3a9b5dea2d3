// Stand-in of JEI 11's IScreenHandler for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.gui.handlers;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;

/** Gives JEI the gui area of a screen; null means JEI shows nothing for that screen. */
@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    @Nullable
    IGuiProperties apply(T guiScreen);
}
