/*
 * Runs obtain-graph builds one at a time on a single background daemon thread. `submit` reads the
 * timeout and fault-injection system properties, then, under `LOCK`, marks the worker busy,
 * records the generation and recipe list, and places the task in the one-slot `pendingTask` for
 * `daemonLoop` to pick up. `runBuild` feeds recipes to an `ObtainGraph.Builder` in batches and
 * stops before any batch once `cancel` or a newer `submit` has changed `latestGen` or cleared
 * `activeRecipes`. Finished graphs go to the `Sink` along with their fingerprint and elapsed time.
 * Aborted builds return without calling the sink.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a full {@link ObtainGraph.Builder} pass on a single daemon thread.
 * A build aborts between batches once its generation is no longer the latest
 * or the active recipes were cleared.
 */
public final class ObtainGraphWorker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Default of 180 seconds, used when the timeout property is absent, empty or not a valid long.
     */
    static final long DEFAULT_TIMEOUT_MS = 180_000L;
    /**
     * Cancellation is checked only between batches. For 600 recipes the batches are 0–255, 256–511
     * and 512–599, so a cancel can take effect at most three times in that pass.
     */
    private static final int BATCH_SIZE = 256;

    /**
     * System property keys, read again on every `submit` rather than once at class load.
     */
    private static final String PROP_FAIL_ONCE = "packai.workerFailOnce";
    private static final String PROP_HANG_ONCE = "packai.workerHangOnce";
    private static final String PROP_TIMEOUT_MS = "packai.workerTimeoutMs";

    /** Deterministic probe set. */
    static final Set<ResourceLocation> PROBE = Set.of(
            new ResourceLocation("thermal", "apatite"),
            new ResourceLocation("electrodynamics", "crystaliron"),
            new ResourceLocation("minecraft", "clay_ball"),
            new ResourceLocation("create", "bar_of_chocolate"));

    /**
     * Called on the daemon thread. `onSuccess` follows a completed `finish`, and `onFailure`
     * receives any `Throwable`, including interruption.
     */
    public interface Sink {
        void onSuccess(long gen, ObtainGraph graph, String sha, long workerMs);

        void onFailure(long gen, Throwable t);

        void onTimeout(long gen);
    }

    /**
     * `LOCK` guards the hand-off. `busy` stays true from an accepted `submit` until the daemon
     * finishes that task. `activeRecipes` set to null is the abort signal, and `pendingTask` holds
     * at most one task.
     */
    private static final Object LOCK = new Object();
    private static volatile Thread daemon;
    private static volatile boolean busy;
    private static volatile long latestGen;
    private static volatile List<Recipe<?>> activeRecipes;
    private static volatile Runnable pendingTask;
    private static volatile long submittedTimeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * One-shot test hooks, set from properties on submit and cleared by `runBuild` when used.
     */
    private static volatile boolean injectFailOnce;
    private static volatile boolean injectHangOnce;

    private ObtainGraphWorker() {
    }

    /** Timeout in effect for the most recent submit. */
    static long submittedTimeoutMs() {
        return submittedTimeoutMs;
    }

    /**
     * Starts a pure build for {@code gen}. Returns {@code false} if a worker is
     * already busy (no overlapping passes).
     */
    public static boolean submit(
            long gen,
            List<Recipe<?>> recipes,
            BuildContext ctx,
            Sink sink) {
        // Null arguments are rejected before any shared state is touched.
        if (recipes == null || ctx == null || sink == null) {
            return false;
        }
        // These property reads happen before the busy check, so a submit that is later rejected
        // still overwrites the timeout and injection flags.
        submittedTimeoutMs = readTimeoutMs();
        injectFailOnce = propTruthy(PROP_FAIL_ONCE);
        injectHangOnce = propTruthy(PROP_HANG_ONCE);

        Runnable task = () -> runBuild(gen, recipes, ctx, sink);
        synchronized (LOCK) {
            // The worker stays busy until the daemon's `finally` clears it. A second submit is
            // refused even if the first task has not started yet, so tasks never queue up.
            if (busy) {
                LOGGER.debug("obtain.graph.worker submit rejected busy gen={}", gen);
                return false;
            }
            busy = true;
            // Setting `latestGen` and `activeRecipes` here makes this build's checks in `runBuild`
            // pass until something changes them.
            latestGen = gen;
            activeRecipes = recipes;
            pendingTask = task;
            // `ensureDaemon` locks `LOCK` again, which Java monitors allow for the thread that
            // already holds it.
            ensureDaemon();
            // Wakes the daemon blocked in `LOCK.wait()` inside `daemonLoop`.
            LOCK.notifyAll();
            return true;
        }
    }

    /** Sets the latest generation and clears the active recipes so an in-flight build aborts. */
    public static void cancel(long gen) {
        // Not synchronized: the volatile writes are seen at the build's next batch check. For
        // example, a build for gen 5 aborts after `cancel(6)` on the gen check. `cancel(5)` also
        // stops it, because `activeRecipes` becomes null. `busy` is left for the daemon to clear.
        latestGen = gen;
        activeRecipes = null;
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * Restores the static state between tests. Calling `cancel(0)` first aborts any build still
     * running.
     */
    static void resetForTests() {
        cancel(0L);
        synchronized (LOCK) {
            busy = false;
            pendingTask = null;
            injectFailOnce = false;
            injectHangOnce = false;
            submittedTimeoutMs = DEFAULT_TIMEOUT_MS;
        }
    }

    /**
     * Double-checked start: the fast path skips the lock while a live thread exists. A thread that
     * has died, for example after an interrupt, is replaced. The thread is a daemon so it never
     * keeps the JVM alive.
     */
    private static void ensureDaemon() {
        Thread t = daemon;
        if (t != null && t.isAlive()) {
            return;
        }
        synchronized (LOCK) {
            t = daemon;
            if (t != null && t.isAlive()) {
                return;
            }
            t = new Thread(ObtainGraphWorker::daemonLoop, "packai-obtain-graph");
            t.setDaemon(true);
            t.start();
            daemon = t;
        }
    }

    private static void daemonLoop() {
        while (true) {
            Runnable task;
            synchronized (LOCK) {
                // The while loop re-checks after every wake-up, so a spurious `notify` never runs
                // a null task. An interrupt ends this thread, and the next submit starts a new
                // one.
                while (pendingTask == null) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                task = pendingTask;
                pendingTask = null;
            }
            try {
                task.run();
            } finally {
                // Clears `busy` even if the task throws, so a failed build never blocks later
                // submits.
                synchronized (LOCK) {
                    busy = false;
                    activeRecipes = null;
                }
            }
        }
    }

    private static void runBuild(long gen, List<Recipe<?>> recipes, BuildContext ctx, Sink sink) {
        long startMs = System.currentTimeMillis();
        try {
            // The probe set is registered before any recipe is fed.
            ObtainGraph.Builder builder = new ObtainGraph.Builder(gen, ctx);
            builder.probeItems(PROBE);
            int total = recipes.size();
            int batchIndex = 0;
            for (int offset = 0; offset < total; offset += BATCH_SIZE) {
                // The generation check comes first so a newer submit stops this build even though
                // `activeRecipes` now holds the new list.
                if (gen != latestGen) {
                    LOGGER.debug("obtain.graph.worker abort gen={}", gen);
                    activeRecipes = null;
                    return;
                }
                if (activeRecipes == null) {
                    LOGGER.debug("obtain.graph.worker abort gen={}", gen);
                    return;
                }
                // The hang injection fires only before the second batch, so it needs more than
                // `BATCH_SIZE` recipes.
                if (batchIndex == 1 && injectHangOnce) {
                    injectHangOnce = false;
                    Thread.sleep(400_000L);
                }
                int end = Math.min(offset + BATCH_SIZE, total);
                // Each batch is copied so the builder gets a list independent of the caller's
                // list.
                List<Recipe<?>> batch = new ArrayList<>(recipes.subList(offset, end));
                builder.feed(batch, builder.generation());
                batchIndex++;
            }
            // Checked again after the last batch so a cancel during it skips `finish` and the
            // sink. An empty recipe list skips the loop and reaches this point directly.
            if (gen != latestGen) {
                LOGGER.debug("obtain.graph.worker abort gen={}", gen);
                activeRecipes = null;
                return;
            }
            // The fail injection fires after all batches but before `finish` and is reported
            // through `onFailure`.
            if (injectFailOnce) {
                injectFailOnce = false;
                throw new RuntimeException("injected");
            }
            ObtainGraph finished = builder.finish();
            String sha = finished.canonicalContentFingerprint();
            long workerMs = System.currentTimeMillis() - startMs;
            sink.onSuccess(gen, finished, sha, workerMs);
        } catch (InterruptedException e) {
            // Re-setting the interrupt flag makes the daemon's next `LOCK.wait()` throw at once,
            // so this thread exits after reporting.
            Thread.currentThread().interrupt();
            sink.onFailure(gen, e);
        } catch (Throwable t) {
            sink.onFailure(gen, t);
        }
    }

    private static long readTimeoutMs() {
        // A value of spaces only is not empty, trims to "", fails parsing and falls back to the
        // default. Negative values are accepted as parsed.
        String raw = System.getProperty(PROP_TIMEOUT_MS);
        if (raw == null || raw.isEmpty()) {
            return DEFAULT_TIMEOUT_MS;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_MS;
        }
    }

    private static boolean propTruthy(String key) {
        String v = System.getProperty(key);
        // Anything non-empty except "false" (in any case) and "0" counts as true, so "no" or "off"
        // turn the flag on.
        return v != null && !v.isEmpty() && !"false".equalsIgnoreCase(v) && !"0".equals(v);
    }
}
