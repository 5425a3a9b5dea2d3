// Stand-in of Forge's IEventBus for the Pack AI build: only the members the mod and the launcher call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for events of {@code eventType} (and its subclasses). */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                       Consumer<T> consumer);

    /** Sends an event to the listeners. */
    void post(Event event);
}
