/*
 * Declares the client config spec in four sections (obtain, ask, focus, routes) and exposes each
 * value through a static getter. The static block pushes and pops each section in turn so every
 * key lands under its own table. SPEC is built once at class load from the same builder that
 * produced every value field. The getters and the one setter share only these fields.
 */
package com.synora.packai.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's client config ({@code config/packai-client.toml}), registered by
 * {@link com.synora.packai.PackAiMod}. Getters read the live values; they throw
 * {@link IllegalStateException} before Forge has loaded the config, which callers that run early
 * catch.
 */
public final class PackAiConfig {
    /**
     * This is what Forge registers; the value fields below give live values only after Forge has
     * loaded it.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue OBTAIN_PATHS;
    private static final ForgeConfigSpec.BooleanValue OBTAIN_GRAPH_CACHE;
    private static final ForgeConfigSpec.BooleanValue OBTAIN_GRAPH_WORKER;
    private static final ForgeConfigSpec.BooleanValue OBTAIN_WARM_INGREDIENTS;
    private static final ForgeConfigSpec.BooleanValue OBTAIN_CENSUS;
    private static final ForgeConfigSpec.LongValue OBTAIN_BUDGET_IDLE_MS;
    private static final ForgeConfigSpec.LongValue OBTAIN_BUDGET_ACTIVE_MS;
    private static final ForgeConfigSpec.BooleanValue KNOWLEDGE;
    private static final ForgeConfigSpec.BooleanValue CLARIFY;
    private static final ForgeConfigSpec.BooleanValue FOCUS_PROBE;
    private static final ForgeConfigSpec.DoubleValue ENTITY_FOCUS_RANGE;
    private static final ForgeConfigSpec.BooleanValue ROUTE_MARKS;
    private static final ForgeConfigSpec.BooleanValue ROUTE_MARKS_JEI;
    private static final ForgeConfigSpec.BooleanValue ROUTE_MARKS_EMI;
    private static final ForgeConfigSpec.ConfigValue<String> ROUTE_TREE_VIEW;
    private static final ForgeConfigSpec.ConfigValue<String> ROUTE_SUMMARY_MODE;
    private static final ForgeConfigSpec.ConfigValue<String> LLM_BASE_URL;
    private static final ForgeConfigSpec.ConfigValue<String> LLM_MODEL;
    private static final ForgeConfigSpec.ConfigValue<String> LLM_API_KEY;

    static {
        // Every push needs its pop before the next push; a missing pop would nest the next
        // section's keys inside the previous table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("obtain");
        OBTAIN_PATHS = b.comment("Build the obtain graph and answer with obtain paths.").define("paths", true);
        OBTAIN_GRAPH_CACHE = b.comment("Keep the built graph in config/packai/obtain_graph_cache.json.").define("graphCache", true);
        OBTAIN_GRAPH_WORKER = b.comment("Build the graph on a worker thread instead of in tick batches.").define("graphWorker", true);
        OBTAIN_WARM_INGREDIENTS = b.comment("Warm the ingredient caches before a build.").define("warmIngredients", true);
        OBTAIN_CENSUS = b.comment("Requirement census mode (diagnostics).").define("census", false);
        // Both budgets are limited to 1 to 50 ms; a value outside that range is not accepted by
        // Forge's validation.
        OBTAIN_BUDGET_IDLE_MS = b.comment("Tick build budget while idle, in ms.").defineInRange("buildBudgetIdleMs", 8L, 1L, 50L);
        OBTAIN_BUDGET_ACTIVE_MS = b.comment("Tick build budget while an ask runs, in ms.").defineInRange("buildBudgetActiveMs", 2L, 1L, 50L);
        b.pop();
        b.push("ask");
        KNOWLEDGE = b.comment("Log items whose name could not be resolved.").define("knowledge", true);
        CLARIFY = b.comment("Let the model ask one clarifying question a chat.").define("clarify", true);
        LLM_BASE_URL = b.comment("OpenAI-compatible base URL; blank answers from local facts only.").define("llmBaseUrl", "");
        LLM_MODEL = b.define("llmModel", "gpt-4o-mini");
        // Both the model name and the key have no comment line in the file. The key defaults to
        // blank and is kept as plain text in the client toml next to the base URL.
        LLM_API_KEY = b.define("llmApiKey", "");
        b.pop();
        b.push("focus");
        FOCUS_PROBE = b.comment("Probe the block or entity under the crosshair.").define("probe", true);
        // The entity range accepts 4 to 64 blocks and defaults to 16.
        ENTITY_FOCUS_RANGE = b.comment("Entity focus range in blocks.").defineInRange("entityRange", 16.0, 4.0, 64.0);
        b.pop();
        b.push("routes");
        ROUTE_MARKS = b.comment("Save found routes and offer route marks.").define("marks", true);
        ROUTE_MARKS_JEI = b.define("marksJei", true);
        ROUTE_MARKS_EMI = b.define("marksEmi", true);
        // Both route modes are free strings: the spec does not limit them to the names in their
        // comments, so the getters return whatever text the file holds.
        ROUTE_TREE_VIEW = b.comment("Last route view: tree, cards, table or checklist.").define("treeView", "tree");
        ROUTE_SUMMARY_MODE = b.comment("Route summary as tab, drawer or bar.").define("summaryMode", "tab");
        b.pop();
        // build comes last so the spec holds every value defined above.
        SPEC = b.build();
    }

    private PackAiConfig() {}

    /**
     * Each getter reads the value on every call rather than caching it, so callers always see the
     * value currently loaded.
     */
    public static boolean obtainPaths() { return OBTAIN_PATHS.get(); }
    public static boolean obtainGraphCache() { return OBTAIN_GRAPH_CACHE.get(); }
    public static boolean obtainGraphWorker() { return OBTAIN_GRAPH_WORKER.get(); }
    public static boolean obtainWarmIngredients() { return OBTAIN_WARM_INGREDIENTS.get(); }
    public static boolean obtainCensus() { return OBTAIN_CENSUS.get(); }
    public static long obtainBuildBudgetIdleMs() { return OBTAIN_BUDGET_IDLE_MS.get(); }
    public static long obtainBuildBudgetActiveMs() { return OBTAIN_BUDGET_ACTIVE_MS.get(); }
    public static boolean knowledgeEnabled() { return KNOWLEDGE.get(); }
    public static boolean clarifyEnabled() { return CLARIFY.get(); }
    public static String llmBaseUrl() { return LLM_BASE_URL.get(); }
    public static String llmModel() { return LLM_MODEL.get(); }
    public static String llmApiKey() { return LLM_API_KEY.get(); }
    public static boolean focusProbeEnabled() { return FOCUS_PROBE.get(); }
    public static double entityFocusRange() { return ENTITY_FOCUS_RANGE.get(); }
    public static boolean routeMarks() { return ROUTE_MARKS.get(); }
    public static boolean routeMarksJei() { return ROUTE_MARKS_JEI.get(); }
    public static boolean routeMarksEmi() { return ROUTE_MARKS_EMI.get(); }
    public static String routeTreeViewMode() { return ROUTE_TREE_VIEW.get(); }
    public static String routeSummaryMode() { return ROUTE_SUMMARY_MODE.get(); }

    /** Keeps the last non-summary route view and saves the file. */
    public static void setRouteTreeViewMode(String mode) {
        // set changes the value in memory only; save then writes it to the toml so the chosen view
        // persists.
        ROUTE_TREE_VIEW.set(mode);
        ROUTE_TREE_VIEW.save();
    }
}
