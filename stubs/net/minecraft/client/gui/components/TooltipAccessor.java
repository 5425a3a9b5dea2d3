// Stand-in of Minecraft 1.19.2's TooltipAccessor for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** A widget that has tooltip lines. */
public interface TooltipAccessor {
    /** [getTooltip] */
    List<FormattedCharSequence> m_141932_();
}
