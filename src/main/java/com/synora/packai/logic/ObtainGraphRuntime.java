/*
 * Keeps the single client-side obtain graph and rebuilds it when recipes or tags change.
 * onRecipesUpdated takes a snapshot of the recipe list and then does one of three things: it
 * installs a cached graph, submits the snapshot to ObtainGraphWorker, or splits it into batches
 * that tick feeds into an ObtainGraph.Builder under a per-tick nanosecond budget. Worker results
 * reach the client thread through SINK. Both paths end in applyResult, which publishes a result
 * only while its generation is still current. A tag gate holds builds back until onTagsUpdated
 * fires or a 60-second bypass elapses, and clear resets all state and bumps the generation so any
 * result still in flight is dropped.
 */
package com.synora.packai.logic;

import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.config.PackAiConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.event.TagsUpdatedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the active {@link ObtainGraph} and rebuilds it from the client {@link RecipeManager}
 * snapshot. Build runs in {@link ObtainGraphWorker} or, as a fallback, in budgeted client-tick batches.
 */
public final class ObtainGraphRuntime {
	/**
	 * Single instance; SINK callbacks and the harness methods reach the runtime only through it.
	 */
	public static final ObtainGraphRuntime INSTANCE = new ObtainGraphRuntime();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Slice size for pending batches. The tick loop checks the budget per recipe, so this sets
	 * only how the snapshot is split; 600 recipes become batches of 256, 256 and 88.
	 */
	private static final int BATCH_SIZE = 256;
	/**
	 * Fallback budgets, used when reading the config throws: 8 ms while idle and 2 ms within
	 * ASK_QUIET_NS of an ask.
	 */
	static final long TICK_BUDGET_IDLE_NS = 8_000_000L;
	static final long TICK_BUDGET_ACTIVE_NS = 2_000_000L;
	static final long ASK_QUIET_NS = 10_000_000_000L; // 10s with no /ask
	/**
	 * Measured from firstRecipesUpdatedMs, not from session start, so the timeout cannot begin
	 * before recipes have arrived.
	 */
	private static final long TAGS_GATE_BYPASS_MS = 60_000L;

	private static volatile long lastAskNanos; // 0 = never asked this session
	private static volatile long lastAskMarkerMs; // stall-log correlation only; never read by scheduling
	/**
	 * Read and written only in tick. A value of 0 marks the first tick, when no gap is measured.
	 */
	private static long lastTickNanos;

	private static volatile boolean budgetConfigLogged;

	/**
	 * Passed to probeItems on each tick-path builder and on the partial-edge rebuild in both
	 * paths.
	 */
	private static final java.util.Set<ResourceLocation> PROBE_ITEMS = java.util.Set.of(
			new ResourceLocation("thermal", "apatite"),
			new ResourceLocation("electrodynamics", "crystaliron"),
			new ResourceLocation("minecraft", "clay_ball"),
			new ResourceLocation("create", "bar_of_chocolate"));

	private volatile ObtainGraph graph;
	private volatile boolean ready;
	/**
	 * Bumped by each build start, cache hit and clear; worker and tick results tagged with an
	 * older value are discarded.
	 */
	private volatile long generation;
	private volatile boolean building;
	/**
	 * After the first {@code TagsUpdatedEvent} on the client, rebuilds may run.
	 * If tags never arrive, we log the issue and bypass the gate after a timeout (never stuck).
	 */
	private volatile boolean tagsApplied;

	/** True when we started without tags after {@link #TAGS_GATE_BYPASS_MS}. */
	private volatile boolean tagsBypass;

	/** One-shot log for tag gate state (applied vs bypass). */
	private volatile boolean tagsGateLogged;

	/** Wall-clock when we first saw a recipe update (drives tag bypass timeout). */
	private volatile long firstRecipesUpdatedMs;

	/** Latest client {@link RecipeManager} from a recipe update (tick poll fallback). */
	private net.minecraft.world.item.crafting.RecipeManager deferredRecipeManager;

	/**
	 * Lets at most one fallback rebuild lambda be queued at a time. Every path that ends or
	 * abandons a build sets it back to false.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean clientRebuildQueued =
			new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * Batches still to feed. tick pushes the unfed remainder of a cut-off batch back to the front
	 * so recipe order is kept.
	 */
	private final ArrayDeque<List<Recipe<?>>> pending = new ArrayDeque<>();
	/**
	 * Non-null only while the tick path is building; the worker path leaves it null.
	 */
	private ObtainGraph.Builder builder;
	private long buildStartMs;
	private int buildRecipeCount;
	/**
	 * Full copy of the tick-path snapshot, replayed one recipe at a time if the first finish has
	 * partial edges.
	 */
	private List<Recipe<?>> buildSnapshot = List.of();

	private volatile boolean workerActive;
	private long workerStartMs;
	/** Generation of the last submitted worker, the one the watchdog watches. */
	private long workerGen;
	/**
	 * Once set, the worker is skipped for later builds; nothing in this class sets it back to
	 * false, not even clear.
	 */
	private boolean workerFallbackForced;
	/**
	 * Set when ObtainGraphWorker.submit refuses a job; tick then retries through onRecipesUpdated
	 * until workerRetryUntilMs passes.
	 */
	private boolean workerRetryPending;
	private long workerRetryUntilMs;

	/**
	 * Each callback hands its work to the client thread through mc.execute, so runtime state
	 * changes only there. If the client instance is null, the result is dropped. onTimeout does
	 * nothing, because tick's watchdog detects timeouts itself.
	 */
	private static final ObtainGraphWorker.Sink SINK = new ObtainGraphWorker.Sink() {
		@Override
		public void onSuccess(long gen, ObtainGraph g, String sha, long ms) {
			var mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc != null) {
				mc.execute(() -> INSTANCE.applyResult(gen, g, sha, "worker", 0, ms));
			}
		}

		@Override
		public void onFailure(long gen, Throwable t) {
			var mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc != null) {
				mc.execute(() -> INSTANCE.workerFailed(gen, t));
			}
		}

		@Override
		public void onTimeout(long gen) {
		}
	};

	private ObtainGraphRuntime() {
	}

	/** Call at the start of every {@code /ask} so the graph builder uses the smaller active budget for 10s. */
	public static void noteAskActivity() {
		lastAskNanos = System.nanoTime();
		lastAskMarkerMs = System.currentTimeMillis();
	}

	/** Active per-tick graph build budget in ns. */
	public static long activeBudgetNanos() {
		return resolveActiveBudgetNs();
	}

	/** Idle per-tick graph build budget in ns. */
	public static long idleBudgetNanos() {
		return resolveIdleBudgetNs();
	}

	public static long tickBudgetNanos() {
		return tickBudgetNanos(System.nanoTime());
	}

	/** @param nowNanos injectable clock for harness tests. */
	static long tickBudgetNanos(long nowNanos) {
		// Example: an ask at 5 s gives the active budget at 12 s (7 s elapsed) and the idle budget
		// at 16 s (11 s elapsed).
		if (isIdleBuildBudget(nowNanos, lastAskNanos)) {
			return resolveIdleBudgetNs();
		}
		return resolveActiveBudgetNs();
	}

	/** True when no {@code /ask} in the last {@link #ASK_QUIET_NS} (never-asked counts as idle). */
	static boolean isIdleBuildBudget(long nowNanos, long lastAsk) {
		if (lastAsk == 0L) {
			return true;
		}
		// The comparison is strict, so a gap of exactly ASK_QUIET_NS still counts as active.
		return nowNanos - lastAsk > ASK_QUIET_NS;
	}

	/** Harness-only: backdate {@link #lastAskNanos} without real tick delays. */
	static void harnessSetLastAskNanos(long nanos) {
		lastAskNanos = nanos;
	}

	/**
	 * Converts the configured milliseconds to nanoseconds; if reading the config throws either
	 * exception, the built-in constant is used instead.
	 */
	private static long resolveIdleBudgetNs() {
		try {
			return PackAiConfig.obtainBuildBudgetIdleMs() * 1_000_000L;
		} catch (IllegalStateException ignored) {
			return TICK_BUDGET_IDLE_NS;
		} catch (NullPointerException ignored) {
			return TICK_BUDGET_IDLE_NS;
		}
	}

	private static long resolveActiveBudgetNs() {
		try {
			return PackAiConfig.obtainBuildBudgetActiveMs() * 1_000_000L;
		} catch (IllegalStateException ignored) {
			return TICK_BUDGET_ACTIVE_NS;
		} catch (NullPointerException ignored) {
			return TICK_BUDGET_ACTIVE_NS;
		}
	}

	private static void logBudgetConfigOnce() {
		// The flag is never reset, so this line is logged once per run of the game.
		if (budgetConfigLogged) {
			return;
		}
		budgetConfigLogged = true;
		LOGGER.info("obtain.graph.budget idle_ms=8 active_ms=2 quiet_s=10");
	}

	/** Current mods stamp from {@link RouteStore}. */
	static String modsStamp() {
		return RouteStore.modsStamp();
	}

	/**
	 * shas and edges hold one entry per run, in run order; allEqual is true only when every run
	 * matches the first in both.
	 */
	public record BenchResult(int runs, List<String> shas, List<Integer> edges, boolean allEqual) {
	}

	/**
	 * Dev bench: builds the full snapshot {@code runs} times, logging per-run stats, and compares
	 * {@link ObtainGraph#canonicalContentFingerprint()} and edge counts across runs.
	 */
	public static BenchResult benchBuild(RecipeManager rm, int runs) {
		// A run count of zero or less is treated as one run; a null manager returns before any
		// build, with runs reported as 0.
		int n = Math.max(1, runs);
		if (rm == null) {
			return new BenchResult(0, List.of(), List.of(), true);
		}
		List<Recipe<?>> all = List.copyOf(rm.m_44051_());
		int recipeCount = all.size();
		List<String> shas = new ArrayList<>();
		List<Integer> edgeCounts = new ArrayList<>();
		List<ObtainGraph> graphs = new ArrayList<>();
		// Tag readiness and the sentinel size are read once and repeated in every run's log line.
		boolean tagsReady = ObtainGraphCache.tagsLookReady();
		int sentinel = ObtainGraphCache.sentinelIronIngotTagSize();
		BuildContext benchCtx = BuildContext.clientDefaults();

		// Warm-up runs once before all runs, so only the first run could benefit from any effect
		// it has.
		if (PackAiConfig.obtainWarmIngredients()) {
			long w0 = System.nanoTime();
			warmIngredientCaches(all);
			LOGGER.info("obtain.warmup path=bench ms={}", (System.nanoTime() - w0) / 1_000_000L);
		}

		for (int run = 1; run <= n; run++) {
			// Stats are reset per run so that statsLine reflects only the current run.
			RecipeIo.resetStats();
			long t0 = System.currentTimeMillis();
			ObtainGraph.Builder builder = new ObtainGraph.Builder(run, benchCtx);
			builder.feed(all);
			long bailEmpty = builder.bailEmptyResult();
			long bailNoInputs = builder.bailNoInputs();
			ObtainGraph finished = builder.finish();
			int firstPartial = finished.partialEdgeCount();
			// If the first pass leaves partial edges, the graph is rebuilt with probes, feeding
			// one recipe per call, and the rebuilt graph is what gets measured and compared.
			if (firstPartial > 0) {
				LOGGER.info("obtain.partial.first count={}", firstPartial);
				ObtainGraph.Builder again = new ObtainGraph.Builder(run, benchCtx);
				again.probeItems(PROBE_ITEMS);
				for (Recipe<?> r : all) {
					again.feed(List.of(r));
				}
				finished = again.finish();
				LOGGER.info("obtain.partial.rebuilt count={}", finished.partialEdgeCount());
			}
			long elapsedMs = System.currentTimeMillis() - t0;
			String sha = finished.canonicalContentFingerprint();
			int edges = finished.edgeCount();
			int items = finished.byOutput().size();
			int fluids = finished.distinctFluids();
			shas.add(sha);
			edgeCounts.add(edges);
			graphs.add(finished);
			LOGGER.info("obtain.bench run={} recipes={} edges={} items={} fluids={} elapsedMs={} tags={} sentinel={} sha={}",
					run, recipeCount, edges, items, fluids, elapsedMs, tagsReady, sentinel, sha);
			LOGGER.info("obtain.bench bail emptyResult={} noInputs={}", bailEmpty, bailNoInputs);
			LOGGER.info("obtain.bench stats run={} {} finish_ms={}",
					run, RecipeIo.statsLine(), ObtainGraph.Builder.lastFinishMs);
		}
		// Each fingerprint is compared with the first, then, if those all match, each edge count
		// with the first; one mismatch makes allEqual false.
		boolean allEqual = true;
		if (!shas.isEmpty()) {
			String firstSha = shas.get(0);
			for (String s : shas) {
				if (!firstSha.equals(s)) {
					allEqual = false;
					break;
				}
			}
		}
		if (allEqual && !edgeCounts.isEmpty()) {
			int firstEdges = edgeCounts.get(0);
			for (int e : edgeCounts) {
				if (e != firstEdges) {
					allEqual = false;
					break;
				}
			}
		}
		// Only runs 1 and 2 are diffed, even when a later run is the one that differs.
		if (!allEqual && graphs.size() >= 2) {
			logBenchCanonicalDiff(graphs.get(0), graphs.get(1));
		}
		return new BenchResult(n, List.copyOf(shas), List.copyOf(edgeCounts), allEqual);
	}

	/**
	 * Sorting makes the two lists comparable no matter what order byOutput iterates in.
	 */
	private static List<String> benchSortedCanonicalLines(ObtainGraph graph) {
		List<String> lines = new ArrayList<>();
		for (List<ObtainGraph.Edge> edges : graph.byOutput().values()) {
			for (ObtainGraph.Edge edge : edges) {
				lines.add(ObtainGraph.canonicalEdgeLine(edge));
			}
		}
		lines.sort(String::compareTo);
		return lines;
	}

	private static void logBenchCanonicalDiff(ObtainGraph g1, ObtainGraph g2) {
		List<String> run1 = benchSortedCanonicalLines(g1);
		List<String> run2 = benchSortedCanonicalLines(g2);
		if (run1.size() != run2.size()) {
			LOGGER.info("obtain.bench.diff sizes run1={} run2={}", run1.size(), run2.size());
		}
		final int maxDiff = 3;
		int printed = 0;
		int max = Math.max(run1.size(), run2.size());
		// The lists are compared index by index, and at most three differing positions are logged.
		// A missing entry on one side is compared as an empty string, so a single extra line
		// shifts and mismatches every later index.
		for (int i = 0; i < max && printed < maxDiff; i++) {
			String a = i < run1.size() ? run1.get(i) : "";
			String b = i < run2.size() ? run2.get(i) : "";
			if (!a.equals(b)) {
				LOGGER.info("obtain.bench.diff index={} run1={} run2={}",
						i, truncateBenchDiffLine(a), truncateBenchDiffLine(b));
				printed++;
			}
		}
		LOGGER.info("obtain.bench.diff sizes run1={} run2={}", run1.size(), run2.size());
	}

	private static String truncateBenchDiffLine(String line) {
		if (line.length() <= 300) {
			return line;
		}
		return line.substring(0, 300);
	}

	public ObtainGraph graph() {
		return graph;
	}

	public boolean ready() {
		return ready;
	}

	/** Harness-only: install a prebuilt graph. */
	static void harnessInstallGraph(ObtainGraph g) {
		INSTANCE.graph = g;
		INSTANCE.ready = g != null;
	}

	/** Harness-only: drop the installed graph. */
	static void harnessClearGraph() {
		INSTANCE.graph = null;
		INSTANCE.ready = false;
	}

	public long generation() {
		return generation;
	}

	/** Fallback when no recipe update reached us: queue a rebuild on the client thread. */
	public void requestClientRebuildIfNeeded() {
		if (!PackAiConfig.obtainPaths()) {
			return;
		}
		if (ready || building) {
			return;
		}
		if (!clientRebuildQueued.compareAndSet(false, true)) {
			return;
		}
		try {
			var mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc == null) {
				clientRebuildQueued.set(false);
				return;
			}
			mc.execute(() -> {
				try {
					if (!PackAiConfig.obtainPaths()) {
						return;
					}
					if (ready || building) {
						return;
					}
					var m = net.minecraft.client.Minecraft.m_91087_();
					if (m == null) {
						return;
					}
					// Without a level there is no recipe manager to read, so nothing is built.
					RecipeManager rm = m.f_91073_ == null ? null : m.f_91073_.m_7465_();
					if (rm != null) {
						onRecipesUpdated(rm);
					}
				} finally {
					if (!building) {
						clientRebuildQueued.set(false);
					}
				}
			});
		} catch (Throwable t) {
			clientRebuildQueued.set(false);
		}
	}

	/**
	 * Tags are loaded separately from recipes. Rebuild as soon as they land.
	 */
	public void onTagsUpdated(TagsUpdatedEvent event) {
		if (!PackAiConfig.obtainPaths()) {
			return;
		}
		// Captured before the gate opens, so the reset depends only on the state before this
		// event.
		boolean hadReadyOrBuilding = ready || building;
		markTagsApplied();
		logTagsGateOnce(true, "tags_event");
		if (hadReadyOrBuilding) {
			building = false;
			builder = null;
			pending.clear();
			ready = false;
			clientRebuildQueued.set(false);
		}
		// Prefers the last manager seen in onRecipesUpdated and falls back to the current level's
		// manager.
		RecipeManager rm = deferredRecipeManager;
		if (rm == null) {
			var mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc != null && mc.f_91073_ != null) {
				rm = mc.f_91073_.m_7465_();
			}
		}
		if (rm != null) {
			onRecipesUpdated(rm);
		}
	}

	/** Opens the tag gate so rebuilds may start. */
	void markTagsApplied() {
		tagsApplied = true;
	}

	/**
	 * Cache writes need real tags: a graph built after a bypass is published but never persisted.
	 */
	boolean tagsAppliedForCache() {
		return tagsApplied && !tagsBypass;
	}

	private boolean mayStartBuild() {
		return tagsApplied || tagsBypass;
	}

	/**
	 * Opens the gate only after recipes have been seen and 60 s have passed without tags. Example:
	 * with recipes first seen at 1,000 ms, a call at 60,999 ms returns and a call at 61,000 ms
	 * bypasses.
	 */
	private void maybeBypassTagsGate(long nowMs) {
		if (tagsApplied || tagsBypass) {
			return;
		}
		if (firstRecipesUpdatedMs <= 0L) {
			return;
		}
		if (nowMs - firstRecipesUpdatedMs < TAGS_GATE_BYPASS_MS) {
			return;
		}
		tagsBypass = true;
		logTagsGateOnce(false, "timeout_60s");
		LOGGER.info("obtain.graph.tags_gate=bypass");
	}

	/**
	 * Logged once until clear resets the flag; whichever of the tags event and the timeout comes
	 * first is the one recorded.
	 */
	private void logTagsGateOnce(boolean applied, String reason) {
		if (tagsGateLogged) {
			return;
		}
		tagsGateLogged = true;
		LOGGER.info("obtain.graph.tags_gate applied={} reason={}",
				applied ? "true" : "bypass", reason);
	}

	/**
	 * A disabled config or a null manager clears everything, tag gate included. Otherwise the
	 * manager is remembered and the tag gate is checked. If the gate is open, the recipe list is
	 * snapshotted and served from the cache, handed to the worker, or split into batches for tick.
	 */
	public void onRecipesUpdated(RecipeManager rm) {
		if (!PackAiConfig.obtainPaths()) {
			clear();
			return;
		}
		if (rm == null) {
			clear();
			return;
		}
		deferredRecipeManager = rm;
		// Set only on the first update after a clear, so the bypass timer is not restarted by
		// later updates.
		if (firstRecipesUpdatedMs == 0L) {
			firstRecipesUpdatedMs = System.currentTimeMillis();
		}
		maybeBypassTagsGate(System.currentTimeMillis());
		// While the gate is closed, building is dropped and the queue flag released; tick retries
		// once the bypass opens the gate.
		if (!mayStartBuild()) {
			building = false;
			clientRebuildQueued.set(false);
			return;
		}
		List<Recipe<?>> all = List.copyOf(rm.m_44051_());
		int recipeCount = all.size();
		// Logs the generation in effect before this build's increment.
		logRecipeIdSnapshot(generation, all, recipeCount);
		// Keep serving the previous complete graph until the new one is ready.
		boolean keepServing = graph != null && ready;
		// The fingerprint covers the game directory and recipe count; a HIT_TOLERANT load, which
		// may differ in count, is accepted and its count delta is logged.
		if (PackAiConfig.obtainGraphCache()) {
			String fingerprint = ObtainGraphCache.computeFingerprint(
					net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get(), recipeCount);
			var cached = ObtainGraphCache.tryLoad(fingerprint, recipeCount);
			if ((cached.kind() == ObtainGraphCache.LoadKind.HIT
					|| cached.kind() == ObtainGraphCache.LoadKind.HIT_TOLERANT) && cached.graph() != null) {
				if (cached.kind() == ObtainGraphCache.LoadKind.HIT_TOLERANT) {
					int cachedCount = cached.cachedRecipeCount();
					int delta = Math.abs(cachedCount - recipeCount);
					LOGGER.info("obtain.cache_load=hit_tolerant delta={} cached={} actual={}",
							delta, cachedCount, recipeCount);
				}
				// A cache hit still bumps the generation, so a worker or tick result still running
				// for an older generation is ignored when it arrives.
				long gen = ++generation;
				graph = cached.graph();
				ready = true;
				building = false;
				pending.clear();
				builder = null;
				clientRebuildQueued.set(false);
				LOGGER.info("obtain.graph.ready gen={} edges={} finish_ms=0 path=cache",
						gen, graph.edgeCount());
				return;
			}
		}
		long gen = ++generation;
		// While a complete graph was ready, it stays published until applyResult replaces it.
		if (!keepServing) {
			ready = false;
		}
		building = true;
		buildStartMs = System.currentTimeMillis();
		buildRecipeCount = recipeCount;
		builder = null;
		pending.clear();
		boolean useWorker = PackAiConfig.obtainGraphWorker() && !workerFallbackForced;
		if (useWorker) {
			ObtainGraphWorker.cancel(gen);
			workerActive = true;
			workerStartMs = System.currentTimeMillis();
			workerGen = gen;
			boolean ok = ObtainGraphWorker.submit(gen, all, BuildContext.clientDefaults(), SINK);
			if (ok) {
				workerRetryPending = false;
				LOGGER.info("obtain.graph.worker start gen={} recipes={}", gen, recipeCount);
				return;
			}
			// A refused submit is retried by tick on every tick for up to 5 s. Each retry runs
			// this method again and bumps the generation.
			workerActive = false;
			workerRetryPending = true;
			workerRetryUntilMs = System.currentTimeMillis() + 5_000L;
			LOGGER.info("obtain.graph.worker retry gen={}", gen);
			return;
		}
		// Tick path: the optional warm-up runs in full inside this call, outside any per-tick
		// budget, and the snapshot is then sliced into pending batches.
		builder = new ObtainGraph.Builder(gen, BuildContext.clientDefaults());
		builder.probeItems(PROBE_ITEMS);
		if (PackAiConfig.obtainWarmIngredients()) {
			long w0 = System.nanoTime();
			warmIngredientCaches(all);
			LOGGER.info("obtain.warmup path=tick ms={}", (System.nanoTime() - w0) / 1_000_000L);
		}
		buildSnapshot = List.copyOf(all);
		for (int i = 0; i < all.size(); i += BATCH_SIZE) {
			int end = Math.min(i + BATCH_SIZE, all.size());
			pending.add(List.copyOf(all.subList(i, end)));
		}
		LOGGER.info("obtain.graph.snapshot gen={} recipes={}", gen, recipeCount);
	}

	/**
	 * Publishes a finished graph for the current generation, logs its stats and, when caching is
	 * on and real tags were applied, writes it to the cache.
	 */
	private void applyResult(long gen, ObtainGraph finished, String sha, String path, long finishMs, long workerMs) {
		if (gen != generation) {
			// Only a stale result of the watched worker stops the watchdog, not one older than it.
			if (gen == workerGen) workerActive = false;
			return;
		}
		// A null or empty graph is never published. The previous graph and ready flag stay as they
		// were; only the build is marked over, which also releases a queued fallback rebuild.
		if (finished == null || finished.edgeCount() == 0) {
			LOGGER.info("obtain.graph.publish_rejected edges=0 path={}", path);
			workerActive = false;
			building = false;
			clientRebuildQueued.set(false);
			return;
		}
		graph = finished;
		ready = true;
		building = false;
		workerActive = false;
		pending.clear();
		builder = null;
		clientRebuildQueued.set(false);
		LOGGER.info(
				"obtain.graph.ready gen={} edges={} finish_ms={} path={} worker_ms={} sha={}",
				gen, finished.edgeCount(), finishMs, path, workerMs, sha);
		// Measured from buildStartMs, so for the worker path this includes time spent queued and
		// handing the result to the client thread.
		long elapsedMs = System.currentTimeMillis() - buildStartMs;
		LOGGER.info("obtain.graph.summary recipes={} edges={} items={} fluids={} elapsedMs={}",
				buildRecipeCount, finished.edgeCount(), finished.byOutput().size(),
				finished.distinctFluids(), elapsedMs);
		LOGGER.info("obtain.graph.summary.fluid edgesWithFluids={} fluidOnlyEdges={} containerSuspects={}",
				finished.edgesWithFluids(), finished.fluidOnlyEdges(), finished.containerSuspects());
		if (PackAiConfig.obtainGraphCache() && tagsAppliedForCache()) {
			String fingerprint = ObtainGraphCache.computeFingerprint(
					net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get(), buildRecipeCount);
			long cacheT0 = System.currentTimeMillis();
			long cacheBytes = ObtainGraphCache.tryWrite(finished, fingerprint, buildRecipeCount);
			long cacheMs = System.currentTimeMillis() - cacheT0;
			if (cacheBytes > 0L) {
				LOGGER.info("obtain.cache_write=ok bytes={} ms={}", cacheBytes, cacheMs);
			} else {
				LOGGER.info("obtain.cache_write=skipped");
			}
		}
	}

	/**
	 * The first failure for the current generation switches permanently to the tick path and
	 * restarts the build with a new generation. A second failure stops building and leaves ready
	 * and any old graph as they were.
	 */
	private void workerFailed(long gen, Throwable t) {
		if (gen != generation) {
			if (gen == workerGen) workerActive = false; // as in applyResult
			return;
		}
		LOGGER.info("obtain.graph.worker failed", t);
		workerActive = false;
		if (!workerFallbackForced) {
			// First failure: fall back to the tick path.
			workerFallbackForced = true;
			workerRetryPending = false;
			onRecipesUpdated(deferredRecipeManager);
		} else {
			building = false;
			LOGGER.error("obtain.graph.worker failed twice; obtain graph unavailable");
		}
	}

	/**
	 * Steps run in this order each tick: stall logging, tag-gate bypass, worker retry, worker
	 * watchdog, then budgeted feeding. The retry and watchdog steps return early, so no batches
	 * are fed while either is pending.
	 */
	public void tick() {
		long nowNanos = System.nanoTime();
		// render.stall_ms = wall-clock gap between ticks, logged when the stall probe allows it.
		if (lastTickNanos != 0L) {
			long gapMs = (nowNanos - lastTickNanos) / 1_000_000L;
			// Gaps of 250 ms or more are logged only when RenderStallProbe allows it. near_ask is
			// true if an ask happened within the previous 5 s of wall-clock time.
			if (gapMs >= 250L && RenderStallProbe.recordStallLog()) {
				boolean nearAsk = lastAskMarkerMs != 0L && System.currentTimeMillis() - lastAskMarkerMs < 5_000L;
				LOGGER.info("render.stall_ms={} near_ask={} phases={} gc={}",
						gapMs, nearAsk, RenderStallProbe.phasesAtStall(), RenderStallProbe.gcAtStall());
			}
		}
		lastTickNanos = nowNanos;
		// Recipes were seen but the gate is still closed, so this tick checks whether the timeout
		// now allows a bypass.
		if (!building && deferredRecipeManager != null && !mayStartBuild()) {
			maybeBypassTagsGate(System.currentTimeMillis());
			if (tagsBypass && deferredRecipeManager != null) {
				onRecipesUpdated(deferredRecipeManager);
			}
		}
		// Once the deadline passes, the fallback is forced, so the onRecipesUpdated call below
		// takes the tick path instead of resubmitting.
		if (workerRetryPending) {
			if (System.currentTimeMillis() > workerRetryUntilMs) {
				workerRetryPending = false;
				workerFallbackForced = true;
				LOGGER.info("obtain.graph.worker retry_expired gen={}", generation);
			}
			if (deferredRecipeManager != null) {
				onRecipesUpdated(deferredRecipeManager);
			}
			return;
		}
		// Watchdog: when the worker runs past ObtainGraphWorker.submittedTimeoutMs, it is
		// cancelled and treated as a failure, which on the first failure restarts the build on the
		// tick path.
		if (workerActive) {
			long timeout = ObtainGraphWorker.submittedTimeoutMs();
			if (System.currentTimeMillis() - workerStartMs > timeout) {
				long gen = generation;
				ObtainGraphWorker.cancel(gen);
				workerActive = false;
				LOGGER.info("obtain.graph.worker timeout gen={} ms={}", gen, timeout);
				workerFailed(gen, new IllegalStateException("worker timeout"));
			}
			return;
		}
		if (!building || builder == null) {
			return;
		}
		logBudgetConfigOnce();
		long tickBudgetNs = tickBudgetNanos();
		final long gen = generation;
		long t0 = System.nanoTime();
		// The budget is checked before each batch and before each recipe. Example: with a 2 ms
		// budget, if 2 ms pass after the 100th recipe of a 256-recipe batch, the other 156 go back
		// to the front and feeding resumes next tick.
		while (!pending.isEmpty()) {
			if (System.nanoTime() - t0 >= tickBudgetNs) {
				return;
			}
			List<Recipe<?>> batch = pending.poll();
			if (batch == null || batch.isEmpty()) {
				continue;
			}
			// Check the budget per recipe so a single slow recipe can't overflow the tick.
			for (int start = 0; start < batch.size(); start++) {
				if (System.nanoTime() - t0 >= tickBudgetNs) {
					pending.addFirst(List.copyOf(batch.subList(start, batch.size())));
					return;
				}
				builder.feed(List.of(batch.get(start)), gen);
			}
		}
		// Once every batch is fed, finish and any partial-edge rebuild of the whole snapshot run
		// in this same tick, with no budget.
		try {
			long f0 = System.nanoTime();
			ObtainGraph finished = builder.finish();
			long finishMs = (System.nanoTime() - f0) / 1_000_000L;
			int firstPartial = finished.partialEdgeCount();
			if (firstPartial > 0 && !buildSnapshot.isEmpty()) {
				LOGGER.info("obtain.partial.first count={}", firstPartial);
				ObtainGraph.Builder again = new ObtainGraph.Builder(gen, BuildContext.clientDefaults());
				again.probeItems(PROBE_ITEMS);
				for (Recipe<?> r : buildSnapshot) {
					again.feed(List.of(r), gen);
				}
				finished = again.finish();
				LOGGER.info("obtain.partial.rebuilt count={}", finished.partialEdgeCount());
			}
			applyResult(gen, finished, finished.canonicalContentFingerprint(), "tick", finishMs, 0L);
		} catch (Throwable t) {
			building = false;
			builder = null;
			ready = false;
			clientRebuildQueued.set(false);
			LOGGER.info("obtain.graph.finish_failed", t);
		}
	}

	/**
	 * Full reset, tag gate included, so the next session waits for tags or the timeout again. The
	 * generation bump makes any worker result still in flight stale.
	 */
	public void clear() {
		long gen = ++generation;
		ObtainGraphWorker.cancel(gen);
		workerActive = false;
		workerRetryPending = false;
		graph = null;
		ready = false;
		building = false;
		builder = null;
		pending.clear();
		clientRebuildQueued.set(false);
		tagsApplied = false;
		tagsBypass = false;
		tagsGateLogged = false;
		firstRecipesUpdatedMs = 0L;
		deferredRecipeManager = null;
		buildSnapshot = List.of();
		LOGGER.info("obtain.graph.clear gen={}", gen);
	}

	/**
	 * Logs a fingerprint of the recipe id set: the sorted ids joined by newlines and hashed with
	 * SHA-1. It also logs per-namespace counts, sorted by count in descending order and then by
	 * name.
	 */
	private static void logRecipeIdSnapshot(long gen, List<Recipe<?>> all, int total) {
		List<String> idLines = new ArrayList<>(total);
		Map<String, Integer> nsCounts = new HashMap<>();
		for (Recipe<?> recipe : all) {
			ResourceLocation id = recipe.m_6423_();
			idLines.add(id.toString());
			nsCounts.merge(id.m_135827_(), 1, Integer::sum);
		}
		idLines.sort(String::compareTo);
		String hash = sha1Hex16(String.join("\n", idLines));

		List<Map.Entry<String, Integer>> nsRank = new ArrayList<>(nsCounts.entrySet());
		nsRank.sort(
				Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
						.reversed()
						.thenComparing(Map.Entry::getKey));

		StringBuilder ns = new StringBuilder();
		for (int i = 0; i < nsRank.size(); i++) {
			if (i > 0) {
				ns.append(',');
			}
			var e = nsRank.get(i);
			ns.append(e.getKey()).append(':').append(e.getValue());
		}
		// The namespace list is capped at 3000 chars including the suffix. The cut backs up to
		// just after a comma, and mustEnd marks the end of the last pair whose count value is new.
		// Example: for a:5,b:3,c:3,d:1, mustEnd is the end of d:1, and when it fits the budget the
		// cut is extended to it. With no comma to back up to, the cut falls hard at the budget.
		if (ns.length() > 3000) {
			// Cut at a pair boundary within the budget, but if it fits, keep everything up to
			// the end of the last pair that introduces a new count value.
			String truncSuffix = ",...";
			int budget = 3000 - truncSuffix.length();
			String raw = ns.toString();
			int mustEnd = 0;
			List<Integer> seenCounts = new ArrayList<>();
			int pos = 0;
			for (int i = 0; i < nsRank.size(); i++) {
				var e = nsRank.get(i);
				String part = e.getKey() + ":" + e.getValue();
				if (i > 0) {
					pos++;
				}
				pos += part.length();
				int count = e.getValue();
				if (!seenCounts.contains(count)) {
					seenCounts.add(count);
					mustEnd = pos;
				}
			}
			int cut;
			for (cut = Math.min(budget, raw.length());
					cut > 0 && raw.charAt(cut - 1) != ','; cut--) {
				// back up to a comma boundary
			}
			if (mustEnd <= budget && cut < mustEnd) {
				cut = mustEnd;
			}
			if (cut <= 0) {
				cut = Math.min(budget, raw.length());
			}
			ns = new StringBuilder(raw.substring(0, cut)).append(truncSuffix);
		}
		LOGGER.info("obtain.graph.snapshot2 gen={} total={} hash={} ns={}", gen, total, hash, ns);
	}

	/**
	 * Returns the first 16 hex characters, which is the first 8 digest bytes, or "unknown" if
	 * SHA-1 is unavailable.
	 */
	private static String sha1Hex16(String body) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] dig = md.digest(body.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(dig).substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			return "unknown";
		}
	}

	/**
	 * For each ingredient that is non-null and for which m_43947_() is false, fetches the stacks
	 * with m_43908_ and calls m_41720_ on the first one. A throw from one recipe is swallowed so
	 * the loop moves on to the next recipe.
	 */
	private static void warmIngredientCaches(List<Recipe<?>> recipes) {
		for (Recipe<?> r : recipes) {
			try {
				for (Ingredient ing : r.m_7527_()) {
					if (ing == null || ing.m_43947_()) {
						continue;
					}
					ItemStack[] stacks = ing.m_43908_();
					if (stacks.length > 0 && stacks[0] != null) {
						stacks[0].m_41720_();
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}
}
