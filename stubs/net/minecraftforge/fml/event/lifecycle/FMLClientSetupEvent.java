// Stand-in of Forge 43's FMLClientSetupEvent for the Pack AI build: the client setup step on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/**
 * Empty here, unlike Forge's parallel setup event.
 */
public class FMLClientSetupEvent extends Event {
}
