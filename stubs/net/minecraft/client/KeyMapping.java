// Stand-in of Minecraft 1.19.2's KeyMapping for the Pack AI build: only the members the mod calls.
package net.minecraft.client;

/** A named key binding; each press queues one click that {@link #m_90859_()} takes. */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private int clickCount;

    /**
     * The category argument is ignored in this stub, unlike Minecraft, which keeps it for the
     * controls screen.
     */
    public KeyMapping(String name, int glfwKey, String category) {
        this.name = name;
        this.defaultKey = glfwKey;
    }

    /** [consumeClick]: true (and one click fewer) while presses are pending. */
    public synchronized boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** [getName] */
    public String m_90860_() {
        return name;
    }

    /** Stand-in: the GLFW key code this mapping is bound to. */
    public int key() {
        return defaultKey;
    }

    /** Stand-in: one press of the key (the launcher presses mappings by name). */
    public synchronized void click() {
        clickCount++;
    }
}
