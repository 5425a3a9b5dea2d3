// Stand-in of Forge 43's ClientPlayerNetworkEvent for the Pack AI build: only the logging-out event.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * LoggingOut carries no player, game mode or connection here, unlike Forge's event.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client player leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
