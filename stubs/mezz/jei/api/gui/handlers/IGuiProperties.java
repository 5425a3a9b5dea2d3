// Stand-in of JEI 11's IGuiProperties for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

/** The area a screen's gui covers, so JEI can place its overlay around it. */
public interface IGuiProperties {
    Class<? extends Screen> getScreenClass();

    int getGuiLeft();

    int getGuiTop();

    int getGuiXSize();

    int getGuiYSize();

    int getScreenWidth();

    int getScreenHeight();
}
