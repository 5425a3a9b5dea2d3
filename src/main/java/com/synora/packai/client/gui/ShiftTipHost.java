package com.synora.packai.client.gui;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/**
 * Implemented by host screens that supply lines for a "hold Shift for details" tooltip.
 */
public interface ShiftTipHost {
    /** Details lines for the cursor at this frame; empty when there are none. */
    List<FormattedCharSequence> shiftTipLines(int mouseX, int mouseY);
}
