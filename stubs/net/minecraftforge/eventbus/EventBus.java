// Stand-in of Forge's EventBus for the Pack AI build: listeners by priority, in registration order
// within one priority; a listener that throws is reported and the others still run.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** No event is ever canceled here, so {@code receiveCancelled} changes nothing. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                                           Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(priority, eventType, e -> consumer.accept((T) e)));
        // A stable sort keeps registration order within one priority.
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /**
     * Returns nothing here, while Forge's post returns whether the event was canceled. A
     * RuntimeException from a listener is only printed here and later listeners still run, whereas
     * Forge logs it and then rethrows.
     */
    @Override
    public void post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.type().isInstance(event)) continue;
            try {
                l.consumer().accept(event);
            } catch (RuntimeException e) {
                System.err.println("[EventBus stand-in] listener for " + event.getClass().getSimpleName() + " threw: " + e);
                e.printStackTrace();
            }
        }
    }

    /** Stand-in: drops every listener (the launcher does this before a fresh start in the same JVM). */
    public synchronized void clear() {
        listeners.clear();
    }
}
