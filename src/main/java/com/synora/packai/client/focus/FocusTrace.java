package com.synora.packai.client.focus;

import com.synora.packai.logic.AskTrace;

import net.minecraft.client.Minecraft;

/**
 * Emits {@code check.focus} trace rows once per chat hand-off, and on panel focus signature
 * changes, throttled to 1 Hz.
 */
public final class FocusTrace {
    private static volatile long lastStateEmitMs;
    private static volatile String lastStateSig = "";

    private FocusTrace() {}

    /** {@code check.focus} for the real hand-off to chat (begins a trace if none is active). */
    public static void emitResolved(FocusTarget target, double rangeUsed, String only, String way, String key) {
        write(target, rangeUsed, only, way, key, true);
    }

    /** {@code check.focus} on panel sig change, throttled 1 Hz. No-op when no trace is active. */
    public static void emitStateChange(FocusTarget target, double rangeUsed, String only, String way, String key) {
        if (target == null) return;
        // Key such as "ENTITY|42|OK"; distance and health are not part of it.
        String sig = target.kind() + "|" + target.id() + "|" + target.state();
        long now = System.currentTimeMillis();
        if (sig.equals(lastStateSig) && now - lastStateEmitMs < 1000L) return;
        // Together with the line above, this drops every call within 1000 ms of the last write,
        // changed or not. The same signature is written again once a second has passed.
        if (now - lastStateEmitMs < 1000L && !sig.equals(lastStateSig)) return;
        lastStateSig = sig;
        lastStateEmitMs = now;
        write(target, rangeUsed, only, way, key, false);
    }

    private static void write(FocusTarget target, double rangeUsed, String only, String way, String key,
                              boolean forceBegin) {
        if (target == null) return;
        FocusTarget.Kind kind = target.kind();
        // Always equal to kind.name(); both fields are written.
        String winner = kind == FocusTarget.Kind.NONE ? "NONE" : kind.name();
        Runnable emit = () -> AskTrace.event("check.focus", o -> {
            o.addProperty("kind", kind.name());
            o.addProperty("winner", winner);
            o.addProperty("id", target.id());
            o.addProperty("range_used", rangeUsed);
            o.addProperty("distance", target.distance());
            o.addProperty("only", only == null ? "auto" : only);
            o.addProperty("way", way == null ? "world" : way);
            o.addProperty("key", key == null ? "focus" : key);
            o.addProperty("state", target.state().name());
        });
        // Write into an active trace; otherwise only forced emits open a short-lived one.
        if (AskTrace.active()) { emit.run(); return; }
        if (!forceBegin) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91069_ == null) return;
        // A forced emit opens a trace named "focus" for this target under mc.f_91069_.
        AskTrace.begin(mc.f_91069_.toPath(), "focus", target.id());
        // Closed with "ok" even if the emit throws, so no forced trace is left open.
        try { emit.run(); } finally { AskTrace.close("ok"); }
    }
}
