// Stand-in of Minecraft 1.19.2's NarrationElementOutput for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what the narrator would read for an element. */
public interface NarrationElementOutput {
    /** [add(NarratedElementType, Component)] */
    void m_169146_(NarratedElementType type, Component text);
}
