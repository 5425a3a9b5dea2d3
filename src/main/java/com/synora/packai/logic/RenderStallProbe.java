package com.synora.packai.logic;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Render-side stall probe.
 * Captures phase timings + GC delta only.
 */
public final class RenderStallProbe {
    /**
     * Per-thread ms totals per phase. Insertion order makes phases() list phases in the order they
     * were first ended.
     */
    private static final ThreadLocal<Map<String, Double>> PHASE_MS =
            ThreadLocal.withInitial(LinkedHashMap::new);
    /**
     * Open phases, mapped to their System.nanoTime start.
     */
    private static final ThreadLocal<Map<String, Long>> PHASE_START =
            ThreadLocal.withInitial(LinkedHashMap::new);
    /**
     * Baseline set by beginGc: null before it runs on this thread, -1 when the reading failed.
     */
    private static final ThreadLocal<Long> GC_START_COUNT = new ThreadLocal<>();
    private static final ThreadLocal<Long> GC_START_MS = new ThreadLocal<>();

    /** Per-thread snapshots taken at {@link #reset()}. */
    private static final ThreadLocal<String> STALL_PHASES = new ThreadLocal<>();
    private static final ThreadLocal<String> STALL_GC = new ThreadLocal<>();

    /**
     * Source of GC beans; tests can inject deterministic readings via
     * {@link #setGcBeansSupplierForTest(Supplier)}.
     */
    private static volatile Supplier<List<GarbageCollectorMXBean>> gcBeansSupplier =
            ManagementFactory::getGarbageCollectorMXBeans;

    /** Cap on the number of stall logs. */
    private static final int MAX_STALL_LOGS = 400;
    /**
     * Shared by all threads. It is private and nothing here decrements it, so after 400
     * reservations recordStallLog returns false for the life of the class.
     */
    private static int stallLogCount;

    private RenderStallProbe() {
    }

    /** How many stalls were logged so far. */
    public static int logged() {
        return stallLogCount;
    }

    /** Reserve one stall log slot; caps by {@link #MAX_STALL_LOGS}. */
    public static synchronized boolean recordStallLog() {
        if (stallLogCount >= MAX_STALL_LOGS) return false;
        stallLogCount++;
        return true;
    }

    /** Harness hook: replace the GC bean source. {@code null} restores the real JMX beans. */
    static void setGcBeansSupplierForTest(Supplier<List<GarbageCollectorMXBean>> supplier) {
        gcBeansSupplier = supplier != null ? supplier : ManagementFactory::getGarbageCollectorMXBeans;
    }

    /** Harness hook: restore the real GC bean source between cases. */
    static void clearGcBeansSupplierForTest() {
        gcBeansSupplier = ManagementFactory::getGarbageCollectorMXBeans;
    }

    /** Snapshot the current phases + GC delta, then clear this thread's phase state. */
    public static void reset() {
        // The snapshot must come before the clears, because phases() reads PHASE_MS. The GC
        // baseline is kept, so later gc() calls still measure from the same beginGc.
        STALL_PHASES.set(phases());
        STALL_GC.set(gc());
        PHASE_MS.get().clear();
        // Phases started but not yet ended are discarded, and a later end() for them adds nothing.
        PHASE_START.get().clear();
    }

    /** Phase snapshot taken by the last {@link #reset()} on this thread. */
    public static String phasesAtStall() {
        String s = STALL_PHASES.get();
        return s != null ? s : "";
    }

    /** GC delta snapshot taken by the last {@link #reset()} on this thread. */
    public static String gcAtStall() {
        String s = STALL_GC.get();
        // This default means reset has not run on this thread.
        return s != null ? s : "count=-1,ms=-1";
    }

    /** Marks this thread's GC counters at the start of the render-heavy bracket. */
    public static void beginGc() {
        GcSnapshot snap = readGc();
        if (snap == null) {
            // -1 makes gc() report unknown instead of a delta measured against zero.
            GC_START_COUNT.set(-1L);
            GC_START_MS.set(-1L);
        } else {
            GC_START_COUNT.set(snap.count);
            GC_START_MS.set(snap.ms);
        }
    }

    public static long t0(String phase) {
        // Calling t0 again for an open phase restarts it. The return value is always 0 and carries
        // no timing.
        PHASE_START.get().put(phase, System.nanoTime());
        return 0L;
    }

    public static long end(String phase) {
        // remove means an end() without a matching t0 adds nothing. Repeated t0/end pairs sum, so
        // 2.3 ms and 1.4 ms give 3.7.
        Long start = PHASE_START.get().remove(phase);
        if (start == null) return 0L;
        // Nanoseconds to ms, so 1_500_000 ns becomes 1.5.
        double addMs = (System.nanoTime() - start) / 1_000_000.0;
        Map<String, Double> acc = PHASE_MS.get();
        acc.put(phase, acc.getOrDefault(phase, 0.0) + addMs);
        return 0L;
    }

    public static String phases() {
        Map<String, Double> acc = PHASE_MS.get();
        if (acc.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : acc.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is, giving
            // output such as "render=3.7,upload=0.4".
            sb.append(e.getKey()).append('=')
                    .append(String.format(Locale.ROOT, "%.1f", e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Returns the GC delta since {@link #beginGc()}. Swallows any JMX throw and returns
     * {@code count=-1,ms=-1} so call sites can always embed the result without guarding.
     */
    public static String gc() {
        Long startCount = GC_START_COUNT.get();
        Long startMs = GC_START_MS.get();
        if (startCount == null || startMs == null || startCount < 0 || startMs < 0) {
            return "count=-1,ms=-1";
        }
        try {
            GcSnapshot now = readGc();
            if (now == null) return "count=-1,ms=-1";
            long deltaCount = now.count - startCount;
            long deltaMs = now.ms - startMs;
            // A drop can occur if the bean list or supplier changes between beginGc and now; it is
            // reported as unknown rather than as a negative value.
            if (deltaCount < 0 || deltaMs < 0) return "count=-1,ms=-1";
            return "count=" + deltaCount + ",ms=" + deltaMs;
        } catch (Throwable t) {
            return "count=-1,ms=-1";
        }
    }

    private static GcSnapshot readGc() {
        try {
            List<GarbageCollectorMXBean> beans = gcBeansSupplier.get();
            if (beans == null) return null;
            long count = 0;
            long ms = 0;
            for (GarbageCollectorMXBean bean : beans) {
                if (bean == null) continue;
                long c = bean.getCollectionCount();
                // JMX reports -1 for an undefined count or time, so such values are skipped
                // instead of lowering the sum.
                if (c >= 0) count += c;
                long m = bean.getCollectionTime();
                if (m >= 0) ms += m;
            }
            return new GcSnapshot(count, ms);
        } catch (Throwable t) {
            return null;
        }
    }

    private record GcSnapshot(long count, long ms) {
    }
}
