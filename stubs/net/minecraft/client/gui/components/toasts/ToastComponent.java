// Stand-in of Minecraft 1.19.2's ToastComponent for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toast area; the stand-in keeps every toast shown, oldest first. */
public class ToastComponent {
    private final List<String> shown = new ArrayList<>();

    /** Stand-in: records a toast as {@code title | message} (just the title when there is no message). */
    synchronized void show(String title, String message) {
        // Only records text; the game queues and draws a Toast instead.
        shown.add(message == null || message.isEmpty() ? title : title + " | " + message);
    }

    /** Stand-in: the toasts shown so far, oldest first. */
    public synchronized List<String> shown() {
        return new ArrayList<>(shown);
    }
}
