package com.synora.packai.logic;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.jei.JeiCategoryCatalog;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * Category policy. Only filters by nature, never by count.
 *
 * <ol>
 *   <li>{@link #skipNonObtain} — drop "cannot use" categories (minecraft:anvil, fuels).</li>
 *   <li>{@link #dropMirrored} — drop mirror lanes + same item/same recipe duplicates.</li>
 *   <li>{@link #dropInfoWhenOthers} — drop jei:information unless it's the only source.</li>
 * </ol>
 *
 * The category UID comes from a {@link #harnessBindUid(RecipeCard, String)} binding when one
 * exists; otherwise it is read by calling {@code getRecipeCategory()} reflectively on
 * {@link RecipeCard#jeiLayout()} and passing the result to {@link JeiCategoryCatalog#categoryUid}.
 */
public final class RecipeCategoryPolicy {

    /** Categories that are never passed on. */
    private static final Set<String> NON_OBTAIN_EXACT = Set.of(
            // minecraft
            "minecraft:anvil",
            "minecraft:fuel",
            "minecraft:compostable",
            // thermal fuels
            "thermal:gourmand_fuel",
            "thermal:disenchantment_fuel",
            "thermal:stirling_fuel",
            // iron furnaces generator categories
            "ironfurnaces:generator_regular",
            "ironfurnaces:generator_smoking"
    );

    /** Exact UID of the info-only category. */
    private static final String INFO_ONLY_EXACT = "jei:information";

    /**
     * Mirror categories: they duplicate an existing category and are kept only when they're
     * the sole source for their (itemId + role).
     */
    private static final Set<String> MIRROR_EXACT = Set.of(
            // Create mirror lanes.
            "create:automatic_shaped",
            "create:automatic_shapeless",
            "create:automatic_packing",
            "create:automatic_brewing",
            "create:block_cutting",
            // Crafting tables.
            "minecraft:mason_table",
            "minecraft:carpenters_table",
            "minecraft:loom_table",
            "minecraft:glassblower",
            "minecraft:alchemy_bench",
            "minecraft:botanist_workbench",
            // corail woodcutter.
            "corail_woodcutter:woodcutting"
    );

    /** UID prefix of Industrial Foregoing mycelial categories, treated as non-obtain. */
    private static final String MYCELIAL_PREFIX = "industrialforegoing:mycelial_";

    /**
     * Static utility with no instances.
     */
    private RecipeCategoryPolicy() { }

    // ---------------------------------------------------------------------
    // Logging counters.
    // ---------------------------------------------------------------------
    private static int nonObtainSkipped;
    /**
     * These counters accumulate across calls until resetAskCounters; kept is the exception, being
     * overwritten by stage 3 rather than summed.
     */
    private static int mirrorDropped;
    private static int infoDropped;
    private static int kept;

    /**
     * Call before a run so that logAskSummary reports only that run.
     */
    public static void resetAskCounters() {
        nonObtainSkipped = 0;
        mirrorDropped = 0;
        infoDropped = 0;
        kept = 0;
    }

    public static void logAskSummary() {
        PackAiMod.LOGGER.info(
                "Pack AI cat_policy nonobtain_skipped={} mirror_dropped={} info_dropped={} kept={}",
                nonObtainSkipped, mirrorDropped, infoDropped, kept);
    }

    /**
     * Lets callers that skip a non-obtain category on their own add to the same counter that
     * skipNonObtain uses.
     */
    public static void noteNonObtainCategorySkipped() { nonObtainSkipped++; }

    // ---------------------------------------------------------------------
    // Category UID harness — binds a uid to a card in-memory.
    // ---------------------------------------------------------------------

    /** Identity-keyed uid overrides ({@link RecipeCard} equality is not used as the key). */
    private static final IdentityHashMap<RecipeCard, String> harnessUid =
            new IdentityHashMap<>();

    /** Harness-only: bind {@code uid} to {@code card} for category-readout tests. */
    static void harnessBindUid(RecipeCard card, String uid) {
        // A null card or blank uid is ignored and leaves any earlier binding in place. The uid is
        // stored trimmed and lower-cased so it compares like a UID read from JEI.
        if (card == null || uid == null || uid.isBlank()) return;
        harnessUid.put(card, uid.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Bindings are static and hold their cards until cleared, so clear them between cases or a
     * reused card keeps its old UID.
     */
    static void harnessClearUids() {
        harnessUid.clear();
    }

    // ---------------------------------------------------------------------
    // Predicates.
    // ---------------------------------------------------------------------

    public static boolean isNonObtain(String uid) {
        // An empty or unreadable UID is never non-obtain, so cards without a readable category
        // pass stage 1.
        if (uid == null || uid.isBlank()) return false;
        String u = uid.trim().toLowerCase(Locale.ROOT);
        if (NON_OBTAIN_EXACT.contains(u)) return true;
        // The prefix match covers every mycelial category without listing each one.
        return u.startsWith(MYCELIAL_PREFIX);
    }

    public static boolean isInfoOnly(String uid) {
        if (uid == null || uid.isBlank()) return false;
        return INFO_ONLY_EXACT.equals(uid.trim().toLowerCase(Locale.ROOT));
    }

    public static boolean isMirror(String uid) {
        if (uid == null || uid.isBlank()) return false;
        String u = uid.trim().toLowerCase(Locale.ROOT);
        // Matching needs the lower-cased form because the set entries are all lower case.
        if (MIRROR_EXACT.contains(u)) return true;
        // Any MineColonies UID counts as a mirror.
        return u.startsWith("minecolonies:");
    }

    // ---------------------------------------------------------------------
    // Stages.
    // ---------------------------------------------------------------------

    /** Stage 1: drop every card whose category UID matches NON_OBTAIN_EXACT or the Mycelial prefix. */
    public static List<RecipeCard> skipNonObtain(List<RecipeCard> cards) {
        // Null or empty input yields an immutable empty list, never null.
        if (cards == null || cards.isEmpty()) return List.of();
        List<RecipeCard> out = new ArrayList<>(cards.size());
        int dropped = 0;
        for (RecipeCard c : cards) {
            // Null and empty cards are dropped here without being counted in any counter.
            if (c == null || c.isEmpty()) continue;
            if (isNonObtain(categoryUidOf(c))) {
                dropped++;
                continue;
            }
            out.add(c);
        }
        nonObtainSkipped += dropped;
        // The result is unmodifiable, and List.copyOf cannot meet a null because nulls were
        // filtered out above.
        return List.copyOf(out);
    }

    /**
     * Stage 2 — dedupe mirror lanes within each item bucket.
     *
     * <ul>
     *   <li>Drop every {@link #isMirror(String) mirror} card whose (sourceItemId, promptRole)
     *   bucket also contains a non-mirror card.</li>
     *   <li>If the mirror is the ONLY source for that bucket, keep it only when
     *   {@link #keepMirrorWhenOnlySource} is true.</li>
     *   <li>Cards whose {@link AskFocusPrefetch#recipeIdKey(RecipeCard)} was already seen are
     *   dropped; the first is kept.</li>
     * </ul>
     */
    public static List<RecipeCard> dropMirrored(List<RecipeCard> cards) {
        if (cards == null || cards.isEmpty()) return List.of();
        // Pass 1: bucket keys that have at least one non-mirror card.
        Set<String> bucketHasNonMirror = new LinkedHashSet<>();
        // A full first pass is needed because a covering non-mirror may come later in the list
        // than the mirror it covers.
        for (RecipeCard c : cards) {
            if (c == null || c.isEmpty()) continue;
            String uid = categoryUidOf(c);
            // A card with an empty UID counts as a non-mirror, so it also covers its bucket.
            if (!isMirror(uid)) bucketHasNonMirror.add(itemRoleKey(c));
        }
        // Pass 2: keep non-mirrors; dedupe mirrors by bucket; dedupe all by recipeId.
        List<RecipeCard> out = new ArrayList<>();
        Set<String> seenRecipe = new LinkedHashSet<>();
        int dropped = 0;
        for (RecipeCard c : cards) {
            if (c == null || c.isEmpty()) continue;
            String uid = categoryUidOf(c);
            boolean mirror = isMirror(uid);
            if (!mirror) {
                String rid = AskFocusPrefetch.recipeIdKey(c);
                // seenRecipe is shared by mirrors and non-mirrors, so the first card in list order
                // wins any recipe-id duplicate. An empty key is never deduped.
                if (!rid.isEmpty() && !seenRecipe.add(rid)) { dropped++; continue; }
                out.add(c);
                continue;
            }
            String bucket = itemRoleKey(c);
            if (bucketHasNonMirror.contains(bucket)) {
                dropped++; // a non-mirror covers this item.
                continue;
            }
            if (!keepMirrorWhenOnlySource) {
                dropped++;
                continue;
            }
            String rid = AskFocusPrefetch.recipeIdKey(c);
            if (!rid.isEmpty() && !seenRecipe.add(rid)) { dropped++; continue; }
            out.add(c);
        }
        // Every drop in this stage goes into mirrorDropped, including recipe-id duplicates among
        // non-mirrors.
        mirrorDropped += dropped;
        return List.copyOf(out);
    }

    /**
     * Stage 3: drop {@code jei:information} cards when ANY other card exists for the same
     * {@code (sourceItemId, promptRole)} pair. When information is the only source, the info
     * cards are kept if {@link #keepInfoWhenOnlySource} is true.
     */
    public static List<RecipeCard> dropInfoWhenOthers(List<RecipeCard> cards) {
        if (cards == null || cards.isEmpty()) {
            // kept reflects only the last stage-3 call, so empty input sets it to 0 rather than
            // leaving the previous value.
            kept = 0;
            return List.of();
        }
        // Pass 1: bucket key -> presence of any non-info card.
        Set<String> bucketHasNonInfo = new LinkedHashSet<>();
        for (RecipeCard c : cards) {
            if (c == null || c.isEmpty()) continue;
            String uid = categoryUidOf(c);
            // Any card that is not information counts, including mirrors kept by stage 2 and cards
            // with an empty UID.
            if (!isInfoOnly(uid)) bucketHasNonInfo.add(itemRoleKey(c));
        }
        // Pass 2: emit non-info cards always; emit info cards only when their bucket has no non-info sibling.
        List<RecipeCard> out = new ArrayList<>();
        int dropped = 0;
        for (RecipeCard c : cards) {
            if (c == null || c.isEmpty()) continue;
            String uid = categoryUidOf(c);
            // Unlike stage 2, this stage does no recipe-id dedupe.
            if (!isInfoOnly(uid)) {
                out.add(c);
                continue;
            }
            String bucket = itemRoleKey(c);
            if (bucketHasNonInfo.contains(bucket)) {
                dropped++;
                continue;
            }
            if (!keepInfoWhenOnlySource) {
                dropped++;
                continue;
            }
            out.add(c);
        }
        infoDropped += dropped;
        // Assigned, not added, so kept is the size of the final list from the latest call.
        kept = out.size();
        return List.copyOf(out);
    }

    // ---------------------------------------------------------------------
    // Internals.
    // ---------------------------------------------------------------------

    static String itemRoleKey(RecipeCard c) {
        // Null fields become empty and both parts are trimmed and lower-cased. For example, "
        // Minecraft:Stone " with role "Output" gives "minecraft:stone|output". Two cards with
        // neither field share the bucket "|".
        String item = c.sourceItemId() == null ? "" : c.sourceItemId().trim().toLowerCase(Locale.ROOT);
        String role = c.promptRole() == null ? "" : c.promptRole().trim().toLowerCase(Locale.ROOT);
        return item + "|" + role;
    }

    /**
     * Reads the category UID via {@code card.jeiLayout().getRecipeCategory()} and
     * {@link JeiCategoryCatalog#categoryUid}. Honors {@link #harnessUid} first so tests can bind
     * UIDs without touching JEI runtime. Returns empty (not null) when neither is present.
     */
    static String categoryUidOf(RecipeCard c) {
        if (c == null) return "";
        String bound = harnessUid.get(c);
        // A harness binding takes precedence over whatever the layout reports.
        if (bound != null && !bound.isEmpty()) return bound;
        Object layout = c.jeiLayout();
        if (layout == null) return "";
        try {
            // The call is reflective, so any layout type that has a public no-arg
            // getRecipeCategory works. getMethod finds public methods only.
            var method = layout.getClass().getMethod("getRecipeCategory");
            Object cat = method.invoke(layout);
            // A null result or one of another type gives an empty UID, which every predicate
            // treats as an ordinary category.
            if (!(cat instanceof IRecipeCategory<?> ic)) return "";
            String uid = JeiCategoryCatalog.categoryUid(ic);
            // Normalized the same way as the constant sets and the harness bindings.
            return uid == null ? "" : uid.trim().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException ignored) {
            // This also covers exceptions thrown inside getRecipeCategory, which arrive wrapped as
            // InvocationTargetException.
            return "";
        }
    }

    // ---------------------------------------------------------------------
    // Whether a mirror / info card is kept when it is the only source.
    // ---------------------------------------------------------------------
    static volatile boolean keepMirrorWhenOnlySource = true;
    /**
     * Both flags are volatile, so a change made from another thread is seen by the next stage
     * call.
     */
    static volatile boolean keepInfoWhenOnlySource = true;
}
