/*
 * Carries per-call context through a thread-local, so tool code can reach the ask's loop state
 * without it being passed as a parameter. A caller builds one env per ask and runs each tool body
 * through within(), which installs the env for the current thread and restores the previous one
 * afterwards. It then calls commitEmissions() to hand the emissions recorded during that call to
 * the loop. The static refocusMatchText turns the question and an optional resolved stack into one
 * lower-cased string.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/**
 * The environment a tool call runs in: the ask's loop, and the card emissions of the call in
 * progress that are not yet committed to the loop ({@link AskToolLoop} commits them after the
 * call). {@link #current()} gives the env of the running call on this thread, null outside one.
 */
public final class AskToolEnv {

    /**
     * Per thread, so a tool running on one thread never sees the env of a call running on another;
     * empty outside within().
     */
    private static final ThreadLocal<AskToolEnv> CURRENT = new ThreadLocal<>();

    /** The ask's loop state. */
    public final AskLoopState loop;
    /** Emissions recorded by the running tool call, committed to {@link #loop} afterwards. */
    public final List<CardEmission> pendingEmissions = new ArrayList<>();

    public AskToolEnv(AskLoopState loop) {
        this.loop = loop;
    }

    /** The env of the tool call (or prefetch) running on this thread, or null. */
    public static AskToolEnv current() {
        return CURRENT.get();
    }

    /** Runs {@code body} with this env as {@link #current()}, restoring the previous one after. */
    public <T> T within(Supplier<T> body) {
        AskToolEnv previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return body.get();
        } finally {
            // The outermost within() removes the entry instead of storing null; nested calls get
            // the outer env back when they return.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** Moves the pending emissions into the loop. */
    public void commitEmissions() {
        if (loop != null) {
            loop.addCardEmissions(pendingEmissions);
        }
        // Cleared even when loop is null, so one call's emissions never reach a later commit.
        pendingEmissions.clear();
    }

    /** The refocus match text of this env's ask (the question; no resolved stack). */
    public String refocusMatchText() {
        return refocusMatchText(loop, null);
    }

    /**
     * Text whose words pick a JEI variant sample when the category index refocuses: the
     * question, then the hover name of the resolved focus stack when there is one.
     */
    public static String refocusMatchText(AskLoopState loop, ItemStack resolved) {
        StringBuilder sb = new StringBuilder();
        if (loop != null && !loop.question().isBlank()) {
            sb.append(loop.question().trim());
        }
        if (resolved != null && !resolved.m_41619_()) {
            String name = Plainify.stripMcFormat(resolved.m_41786_().getString());
            if (name != null && !name.isBlank()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(name.trim());
            }
        }
        // Example: question " How to make X " with a stack named "§6Gear" gives "how to make x
        // gear".
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
