// Stand-in of JEI 11's IGuiHandlerRegistration for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IScreenHandler;
import net.minecraft.client.gui.screens.Screen;

/** Lets a plugin tell JEI which screens its overlay may show beside. */
public interface IGuiHandlerRegistration {
    <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler);
}
