/*
 * Turns what the player is looking at into an assistant ask. askFromWorld probes with the
 * configured entity range and passes the result to askResolved. askResolved records a trace row,
 * then either opens the assistant screen for a block or entity or shows a toast saying why it
 * cannot. Both methods return silently when the client fields are null or a chat session is busy.
 */
package com.synora.packai.client.focus;

import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.gui.AiAssistantScreen;
import com.synora.packai.config.PackAiConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chat ask helpers for the block or entity the player is looking at. Opens {@link AiAssistantScreen}
 * with the matching ask, or shows a toast when there is nothing to ask about.
 */
public final class FocusAsk {
    private FocusAsk() {}

    public static void askFromWorld(Minecraft mc, String key) {
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (ChatSession.isBusy()) return;
        FocusTarget t = FocusProbe.probe(mc, PackAiConfig.entityFocusRange());
        // "auto" and "world" are the only/way values written into the trace for world-triggered
        // asks.
        askResolved(mc, t, "auto", "world", key);
    }

    public static void askResolved(Minecraft mc, FocusTarget t, String only, String way, String key) {
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || t == null) return;
        if (ChatSession.isBusy()) return;
        double range = PackAiConfig.entityFocusRange();
        // The trace is written before the kind switch, so outcomes that end in a toast are
        // recorded too.
        FocusTrace.emitResolved(t, range, only, way, key);
        switch (t.kind()) {
            case BLOCK -> {
                if (t.blockPos() == null) { toast(mc, "packai.focus.none"); return; }
                BlockState state = mc.f_91073_.m_8055_(t.blockPos());
                // A block whose item is Items.f_41852_ gets a toast naming the block instead of an
                // ask.
                if (state.m_60734_().m_5456_() == Items.f_41852_) {
                    toast(mc, "packai.focus.block_no_item", state.m_60734_().m_49954_());
                    return;
                }
                AiAssistantScreen.openAndAskAboutBlock(state);
            }
            case ENTITY -> {
                if (t.state() == FocusTarget.State.GONE) { toast(mc, "packai.focus.entity_gone"); return; }
                if (t.state() == FocusTarget.State.TOO_FAR) { toast(mc, "packai.focus.too_far"); return; }
                // The entity is looked up again by id. If it has vanished since the probe, nothing
                // happens and no toast is shown.
                Entity e = mc.f_91073_.m_6815_(t.entityId());
                if (e != null) AiAssistantScreen.openAndAskAboutEntity(e);
            }
            case NONE -> toast(mc, "packai.focus.none");
            // ITEM targets reach this branch and do nothing.
            default -> { }
        }
    }

    private static void toast(Minecraft mc, String langKey, Object... args) {
        SystemToast.m_94869_(mc.m_91300_(), SystemToast.SystemToastIds.TUTORIAL_HINT,
                Component.m_237115_("packai.screen.title"), Component.m_237110_(langKey, args));
    }
}
