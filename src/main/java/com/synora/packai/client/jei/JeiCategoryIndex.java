/*
 * Builds and queries an in-memory index from each output item to the JEI recipe category UIDs that
 * produce it, plus a few sample output stacks per item and category and a recipe count per
 * category. requestBuild snapshots the category list, and stepOneRecipe then advances the build
 * one recipe at a time, either in time-budgeted slices from tick or drained at once by
 * forceBuildComplete. finishBuild sets the volatile ready flag that query checks. Queries go from
 * cardsViaIndex to query, which either hands the indexed categories to the card supplier or runs
 * refocus: categories are ordered, a sample stack is picked per category, and the first category
 * whose scanner returns cards supplies the result. Static harness hooks swap the clock, card
 * supplier, scanner, match text and flags, and install ready-made index contents.
 */
package com.synora.packai.client.jei;

import com.synora.packai.PackAiMod;
import com.synora.packai.logic.AskLoopState;
import com.synora.packai.logic.AskToolEnv;
import com.synora.packai.logic.RecipeCard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * In-memory map from output {@link Item} to JEI recipe category UIDs.
 * Look-up-only: refocus never guesses categories from recipe semantics.
 */
public final class JeiCategoryIndex {

    /**
     * Single shared index; every static entry point and harness hook reads or resets this
     * instance, so its maps keep their contents across calls until clear runs.
     */
    public static final JeiCategoryIndex INSTANCE = new JeiCategoryIndex();

    /**
     * Upper bound on categories indexed per build; requestBuild truncates the looked-up category
     * list to its first 512 entries.
     */
    public static final int MAX_CATEGORIES = 512;
    /**
     * Once recipesIndexed reaches this count, stepOneRecipe returns false and the build finishes
     * with whatever was indexed up to then.
     */
    public static final int MAX_RECIPES = 400_000;
    /**
     * Refocus scans at most this many categories from the ordered list, though every ordered
     * category is still logged as a candidate.
     */
    public static final int MAX_REFOCUS_CATEGORIES = 6;

    /**
     * Time each tick may spend stepping recipes: 6,000,000 ns is 6 ms, measured with
     * nanoTimeSource.
     */
    private static final long TICK_BUDGET_NS = 6_000_000L;
    /**
     * Refocus adds this to the current time once per query, and the single resulting deadline goes
     * to every category scan, so all scans of one query share these 5 seconds.
     */
    private static final long REFOCUS_DEADLINE_MS = 5000L;

    /**
     * Output item to the category UIDs in which it was seen as an output; each category appears
     * once per item, in the order recipes were stepped.
     */
    private final Map<Item, LinkedHashSet<ResourceLocation>> itemToCategories = new HashMap<>();
    /** output item -> category uid -> sample ItemStacks (top-level recipe output). */
    private final Map<Item, Map<ResourceLocation, List<ItemStack>>> itemCategorySamples = new HashMap<>();
    /** category uid -> indexed recipe count (small-type-first refocus ordering). */
    private final Map<ResourceLocation, Integer> categoryRecipeCounts = new HashMap<>();
    /**
     * Set by finishBuild or a harness install and cleared by clear and requestBuild; query answers
     * with no cards while it is false. Volatile so a reader on another thread sees the change.
     */
    private volatile boolean ready;
    /**
     * True from requestBuild until finishBuild; tick and the unbudgeted drain do nothing while it
     * is false, and requestBuild refuses to start a second build while it is true.
     */
    private volatile boolean building;
    private long buildStartMs;
    /**
     * Number of categories returned by the lookup before truncation to MAX_CATEGORIES; the
     * synthetic harness build sets it to 1.
     */
    private int categoriesTotal;
    private int recipesIndexed;
    /**
     * Counts categories whose recipe type or recipe lookup threw or was null; those categories are
     * skipped.
     */
    private int failedCategories;

    /**
     * Cursor of the running build: the category list, the current category index, that category's
     * recipes and the next recipe index. advanceCategoryIfNeeded resets the recipe part whenever
     * the category moves.
     */
    private List<IRecipeCategory<?>> buildCategories = List.of();
    private int buildCatIdx;
    private List<?> buildRecipes = List.of();
    private int buildRecipeIdx;
    /**
     * Held only during a build so recipe lookups and layout collection can run between ticks;
     * finishBuild and clear drop them.
     */
    private IRecipeManager buildManager;
    private IIngredientManager buildIngredients;
    /**
     * Make each cap message log once; clear resets them but requestBuild does not.
     */
    private boolean capCategoriesLogged;
    private boolean capRecipesLogged;
    /**
     * Synthetic mode: stepOneRecipe counts steps up to harnessSyntheticTotal instead of reading
     * categories.
     */
    private boolean harnessSynthetic;
    private int harnessSyntheticTotal;
    private int harnessSyntheticDone;

    /** Test switch; when false, queries return no cards. */
    private static volatile boolean enabled = true;

    /**
     * Private so INSTANCE is the only index.
     */
    private JeiCategoryIndex() {
    }

    /**
     * Exposes the 6 ms slice that tick spends per call.
     */
    public static long tickBudgetNanos() {
        return TICK_BUDGET_NS;
    }

    public boolean ready() {
        return ready;
    }

    /** Look-up-only fast path for {@link AskJeiClient#recipeCardsForItem}. */
    public static List<RecipeCard> cardsViaIndex(Item item, String roleLower, int cap) {
        // Passing null match text makes query fall back to effectiveRefocusMatchText.
        return cardsViaIndex(item, roleLower, cap, null);
    }

    /**
     * Look-up-only fast path with refocus variety context. When the passed match text is null,
     * the match text of the current {@link AskToolEnv} is used.
     */
    public static List<RecipeCard> cardsViaIndex(Item item, String roleLower, int cap, String refocusMatchText) {
        return INSTANCE.query(item, roleLower, cap, refocusMatchText);
    }

    /** Refocus match text for the given loop and resolved stack (delegates to {@link AskToolEnv}). */
    public static String refocusMatchText(AskLoopState loop, ItemStack resolved) {
        return AskToolEnv.refocusMatchText(loop, resolved);
    }

    public static String refocusMatchText(AskToolEnv env) {
        // A null env gives empty match text, which pickRefocusSample treats as no context, so it
        // keeps the first usable sample.
        return env == null ? "" : env.refocusMatchText();
    }

    List<RecipeCard> query(Item item, String roleLower, int cap) {
        return query(item, roleLower, cap, null);
    }

    /**
     * Checks run in order: the enabled switch, argument validation, readiness, then the index
     * lookup. The role is trimmed and lowercased, so " Uses " and "uses" behave the same further
     * down.
     */
    List<RecipeCard> query(Item item, String roleLower, int cap, String refocusMatchText) {
        if (!enabled) {
            return List.of();
        }
        // itemId returns an empty string for null, so the combined check below covers both a null
        // item and an item without a registry id.
        String itemId = itemId(item);
        String r = roleLower == null ? "" : roleLower.trim().toLowerCase(Locale.ROOT);
        // Any of these gives an empty list without logging; a cap of 0 or a blank role counts as
        // no request.
        if (item == null || itemId.isEmpty() || cap <= 0 || r.isEmpty()) {
            return List.of();
        }
        // A query while the build is running is logged and answered empty instead of waiting for
        // the build.
        if (!ready) {
            PackAiMod.LOGGER.info("Pack AI id_index not_ready item={} role={}", itemId, r);
            return List.of();
        }
        LinkedHashSet<ResourceLocation> cats = itemToCategories.get(item);
        if (cats == null || cats.isEmpty()) {
            PackAiMod.LOGGER.info("Pack AI id_index miss item={} role={}", itemId, r);
            return List.of();
        }
        // An explicit match text wins even when it is empty; only null falls back to the harness
        // override or the current AskToolEnv.
        String matchText = refocusMatchText != null ? refocusMatchText : effectiveRefocusMatchText();
        // With refocus off, the item's whole indexed category set goes to the card supplier as an
        // immutable list in index insertion order.
        List<RecipeCard> cards = refocusEnabled
                ? refocusCards(item, cats, r, cap, matchText)
                : cardSupplier.cards(item, List.copyOf(cats), r, cap);
        // A null or empty result from either path is logged as a miss and returned as an empty
        // list.
        if (cards != null && !cards.isEmpty()) {
            PackAiMod.LOGGER.info("Pack AI id_index hit item={} role={} cats={} cards={}",
                    itemId, r, cats.size(), cards.size());
            return cards;
        }
        PackAiMod.LOGGER.info("Pack AI id_index miss item={} role={}", itemId, r);
        return List.of();
    }

    /** Harness override if set, else the match text of the current {@link AskToolEnv}. */
    private static String effectiveRefocusMatchText() {
        // The harness override is used whenever it is non-null, even if it is blank.
        if (harnessRefocusMatchText != null) {
            return harnessRefocusMatchText;
        }
        return refocusMatchText(AskToolEnv.current());
    }

    // --- refocus: per-category narrowing ---------

    /** Collects cards for an item within the given categories. */
    @FunctionalInterface
    interface CardSupplier {
        /**
         * categoryUids is the item's indexed set copied into a list; the default implementation is
         * defaultCards.
         */
        List<RecipeCard> cards(Item supportItem, List<ResourceLocation> categoryUids, String roleLower, int cap);
    }

    /** Scans one category for cards, given the indexed sample ingredient. */
    @FunctionalInterface
    interface RefocusScanner {
        /**
         * deadlineMs is an absolute wall-clock time in milliseconds shared by all categories of
         * one query; cap is the room still left in the result.
         */
        List<RecipeCard> scan(ItemStack sample, ResourceLocation categoryUid, String roleLower,
                int cap, long deadlineMs);
    }

    /** Stateless picker result: first sensible sample, or a hover-name variant swap when context matches. */
    record RefocusSamplePick(ItemStack stack, boolean matched) {
        /**
         * "variant" when the chosen stack is not the first usable sample, else "first"; it appears
         * in the refocus log line.
         */
        String pickKind() {
            return matched ? "variant" : "first";
        }
    }

    /**
     * Runs of four or more ASCII letters; shorter words and digits are dropped, so "birch planks
     * 2x" yields birch and planks.
     */
    private static final Pattern VARIETY_WORD =
            Pattern.compile("[A-Za-z]{4,}");

    /**
     * Pick a refocus sample — no persistent slot, no rotation. Returns the first non-empty
     * indexed sample, unless a word (4+ letters) of the match text occurs in a sample's hover
     * name, in which case the first such sample is picked.
     */
    static RefocusSamplePick pickRefocusSample(List<ItemStack> indexedSamples,
            String refocusMatchText) {
        if (indexedSamples == null || indexedSamples.isEmpty()) {
            return new RefocusSamplePick(null, false);
        }
        ItemStack first = null;
        // The first non-null stack whose m_41619_ check is false; every fallback below returns
        // this one.
        for (ItemStack s : indexedSamples) {
            if (s != null && !s.m_41619_()) {
                first = s;
                break;
            }
        }
        if (first == null) {
            return new RefocusSamplePick(null, false);
        }
        // With variant matching disabled, blank match text or no qualifying words, the match text
        // is ignored.
        if (!refocusVariantMatchEnabled) {
            return new RefocusSamplePick(first, false);
        }
        if (refocusMatchText == null || refocusMatchText.isBlank()) {
            return new RefocusSamplePick(first, false);
        }
        List<String> words = varietyWords(refocusMatchText);
        if (words.isEmpty()) {
            return new RefocusSamplePick(first, false);
        }
        // Samples are tried in list order and, for each sample, the words in text order, so the
        // earliest matching sample wins. Example: samples Oak Log, Birch Log and text "birch
        // please" give words birch, please; Oak Log contains neither, Birch Log contains birch, so
        // it is returned with matched true.
        for (ItemStack s : indexedSamples) {
            if (s == null || s.m_41619_()) continue;
            // The comparison is case-insensitive because both the words and this m_41786_ text are
            // lowercased.
            String hover = s.m_41786_().getString().toLowerCase(Locale.ROOT);
            for (String w : words) {
                if (hover.contains(w)) {
                    // matched stays false when the first usable sample itself contains a word,
                    // since no swap took place.
                    return new RefocusSamplePick(s, s != first);
                }
            }
        }
        return new RefocusSamplePick(first, false);
    }

    /**
     * Returns an immutable list that keeps duplicates and text order; null or empty text gives an
     * empty list.
     */
    static List<String> varietyWords(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        Matcher m = VARIETY_WORD.matcher(text);
        List<String> out = new ArrayList<>();
        while (m.find()) {
            out.add(m.group().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(out);
    }

    /**
     * Scans the item's categories in refocus order (capped at {@link #MAX_REFOCUS_CATEGORIES})
     * with a sample picked per category; the first category that yields cards supplies the
     * result. Cards are deduped by {@link #recipeIdKey}, and a shared deadline bounds scanning.
     */
    private List<RecipeCard> refocusCards(Item item,
            LinkedHashSet<ResourceLocation> cats, String roleLower, int cap, String refocusMatchText) {
        String itemId = itemId(item);
        // May be null when no samples were stored for the item; every category then lacks a sample
        // and is skipped.
        Map<ResourceLocation, List<ItemStack>> samples = itemCategorySamples.get(item);
        String itemNs = namespaceOfItemId(itemId);
        List<ResourceLocation> allOrdered = orderRefocusCategories(itemNs, cats);
        String catsLog = allOrdered.stream().map(ResourceLocation::toString)
                .collect(Collectors.joining(", "));
        PackAiMod.LOGGER.info("Pack AI id_index candidates item={} cats=[{}]", itemId, catsLog);
        // The cap is applied after the candidate log, so that log can list more categories than
        // are scanned.
        List<ResourceLocation> ordered = allOrdered.stream().limit(MAX_REFOCUS_CATEGORIES).toList();

        long deadline = System.currentTimeMillis() + REFOCUS_DEADLINE_MS;
        // Dedupe keys of the cards kept so far in this query.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<RecipeCard> out = new ArrayList<>();
        for (ResourceLocation uid : ordered) {
            // Once cap is filled, no further category is scanned; with cap 3 and two cards kept,
            // the scanner would be asked for 1.
            if (out.size() >= cap) {
                break;
            }
            List<ItemStack> sampleList = samples == null ? null : samples.get(uid);
            RefocusSamplePick pick = pickRefocusSample(sampleList, refocusMatchText);
            ItemStack sample = pick.stack();
            // A category with no usable sample is skipped without calling the scanner.
            if (sample == null || sample.m_41619_()) {
                continue;
            }
            List<RecipeCard> batch;
            // A throwable from the scanner skips only that category, logged at debug, so one
            // failing category does not end the query.
            try {
                batch = refocusScanner.scan(sample, uid, roleLower, cap - out.size(), deadline);
            } catch (Throwable t) {
                PackAiMod.LOGGER.debug("Pack AI id_index refocus skipped item={} cat={}: {}",
                        itemId, uid, t.toString());
                continue;
            }
            if (batch == null || batch.isEmpty()) {
                continue;
            }
            String sampleHover = sample.m_41786_().getString();
            PackAiMod.LOGGER.info("Pack AI id_index refocus item={} cat={} sample={} matched={} pick={} cards={}",
                    itemId, uid, sampleHover, pick.matched(), pick.pickKind(), batch.size());
            for (RecipeCard c : batch) {
                // continue rather than break, so a null or empty card does not stop later cards in
                // the batch from being kept.
                if (c == null || c.isEmpty() || out.size() >= cap) {
                    continue;
                }
                String key = recipeIdKey(c);
                if (!key.isEmpty() && !seen.add(key)) {
                    continue;
                }
                // Cards with no source item id get the queried item's id; the dedupe key was built
                // before this, from the card's own source id.
                RecipeCard withSrc = c.sourceItemId() == null || c.sourceItemId().isBlank()
                        ? c.withSourceItemId(itemId) : c;
                out.add(withSrc);
            }
            break; // first category that yields cards renders the item; later cats take over only on empty
        }
        if (out.isEmpty()) {
            return List.of();
        }
        // The result is ordered by category title, output id, source id and role name, not by scan
        // order.
        out.sort(stableCardOrder());
        return List.copyOf(out);
    }

    /** Same-namespace categories first (when enabled), then fewer indexed recipes first. */
    private List<ResourceLocation> orderRefocusCategories(String itemNs, LinkedHashSet<ResourceLocation> cats) {
        // Categories with no recorded count sort last through Integer.MAX_VALUE. Example: counts
        // a=40 and b=3 with c absent order as b, a, c.
        Comparator<ResourceLocation> byRecipeCount =
                Comparator.comparingInt(
                        uid -> categoryRecipeCounts.getOrDefault(uid, Integer.MAX_VALUE));
        // With namespace-first on, item id "foo:bar" puts categories whose uid namespace is "foo"
        // ahead, each group ordered by count; sorted is stable on this ordered stream, so ties
        // keep index insertion order.
        Comparator<ResourceLocation> cmp = refocusNamespaceFirst
                ? Comparator.<ResourceLocation>comparingInt(
                        uid -> sameNamespace(itemNs, uid) ? 0 : 1).thenComparing(byRecipeCount)
                : byRecipeCount;
        return cats.stream().sorted(cmp).toList();
    }

    /** True when the item id's namespace equals the category uid's namespace. */
    private static boolean sameNamespace(String itemNs, ResourceLocation categoryUid) {
        // An empty namespace never matches, so for an item without an id only the recipe counts
        // decide the order.
        if (itemNs == null || itemNs.isEmpty() || categoryUid == null) {
            return false;
        }
        return itemNs.equals(categoryUid.m_135827_());
    }

    private static String namespaceOfItemId(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return "";
        }
        // Text before the first colon, or the whole id if there is none: "mod:ore" gives "mod" and
        // "stone" gives "stone".
        int colon = itemId.indexOf(':');
        return colon < 0 ? itemId : itemId.substring(0, colon);
    }

    /** Default scanner: {@link AskJeiClient#recipeCardsForItem} filtered to one category. */
    private static List<RecipeCard> defaultRefocusScan(ItemStack sample, ResourceLocation categoryUid,
            String roleLower, int maxCards, long deadlineMs) {
        // Without a usable sample, a category uid or room for at least one card there is nothing
        // to scan.
        if (sample == null || sample.m_41619_() || categoryUid == null || maxCards <= 0) {
            return List.of();
        }
        // Only one side is requested: "uses" asks for inputs only and every other role for outputs
        // only. The pool spans every category, so it is capped at maxCards only after the category
        // filter below (the deadline still bounds it).
        int maxOut = "uses".equals(roleLower) ? 0 : Integer.MAX_VALUE;
        int maxIn = "uses".equals(roleLower) ? Integer.MAX_VALUE : 0;
        try {
            // AskJeiClient gathers cards across all categories up to the deadline, using the
            // m_41777_ result of the sample; the loop below keeps those whose category key equals
            // the requested uid.
            List<RecipeCard> pool = AskJeiClient.recipeCardsForItem(sample.m_41777_(), maxOut, maxIn, deadlineMs);
            if (pool == null || pool.isEmpty()) {
                return List.of();
            }
            // Compared in lowercase with recipeCardCategoryUid, which for cards without a layout
            // returns the lowercased title, so such cards match only when their title text equals
            // the uid text.
            String want = categoryUid.toString().toLowerCase(Locale.ROOT);
            List<RecipeCard> out = new ArrayList<>();
            for (RecipeCard c : pool) {
                if (c != null && !c.isEmpty() && out.size() < maxCards
                        && recipeCardCategoryUid(c).equals(want)) {
                    out.add(c);
                }
            }
            return List.copyOf(out);
        } catch (Throwable t) {
            return List.of();
        }
    }

    /**
     * Category uid (lowercase) of a card: from its live {@code jeiLayout}, else falls back to the
     * category <b>title</b> (lowercase) for cards without a drawable layout.
     */
    private static String recipeCardCategoryUid(RecipeCard card) {
        if (card == null) {
            return "";
        }
        // A layout that is an IRecipeLayoutDrawable whose category has a non-blank uid yields that
        // uid; every other case, including a throwable, falls through to the title.
        Object layout = card.jeiLayout();
        if (layout != null) {
            try {
                if (layout instanceof IRecipeLayoutDrawable<?> drawable) {
                    IRecipeCategory<?> cat = drawable.getRecipeCategory();
                    if (cat != null) {
                        String uid = JeiCategoryCatalog.categoryUid(cat);
                        if (uid != null && !uid.isBlank()) {
                            return uid.toLowerCase(Locale.ROOT);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // best-effort; fall back to the title
            }
        }
        String title = card.categoryTitle();
        return title == null ? "" : title.toLowerCase(Locale.ROOT);
    }

    /** Dedupe identity for refocused cards: (category, output, source item, focus role). */
    private static String recipeIdKey(RecipeCard c) {
        // Fields are joined with "|" and lowercased, null text fields becoming empty; the role is
        // added by string concatenation, so a null role shows as "null". Example: Smelting,
        // mod:ingot, mod:ore, OUTPUT gives "smelting|mod:ingot|mod:ore|output".
        if (c == null) {
            return "";
        }
        String cat = c.categoryTitle() == null ? "" : c.categoryTitle();
        String out = c.primaryOutputId() == null ? "" : c.primaryOutputId();
        String src = c.sourceItemId() == null ? "" : c.sourceItemId();
        return (cat + "|" + out + "|" + src + "|" + c.focusRole()).toLowerCase(Locale.ROOT);
    }

    /**
     * Makes a unit stack of the item and asks JeiRecipeCards for cards in the given categories:
     * "uses" maps to JEI's INPUT role and any other role to OUTPUT, with cap passed through.
     */
    private static List<RecipeCard> defaultCards(Item item, List<ResourceLocation> categoryUids, String roleLower, int cap) {
        ItemStack unit = new ItemStack(item);
        // An item whose unit stack fails the m_41619_ check gets no lookup.
        if (unit.m_41619_()) {
            return List.of();
        }
        RecipeIngredientRole jeiRole = "uses".equals(roleLower)
                ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT;
        String itemId = itemId(item);
        List<RecipeCard> raw = JeiRecipeCards.collectInCategoryUids(unit, categoryUids, jeiRole, cap);
        if (raw.isEmpty()) {
            return List.of();
        }
        List<RecipeCard> out = new ArrayList<>(raw.size());
        for (RecipeCard c : raw) {
            if (c == null || c.isEmpty()) {
                continue;
            }
            RecipeCard withSrc = c.sourceItemId() == null || c.sourceItemId().isBlank()
                    ? c.withSourceItemId(itemId) : c;
            out.add(withSrc);
        }
        return List.copyOf(out);
    }

    /**
     * Resets the build cursor, counters, log flags and all three maps, which drops any running
     * build; static switches and hooks keep their values.
     */
    public void clear() {
        building = false;
        ready = false;
        itemToCategories.clear();
        itemCategorySamples.clear();
        categoryRecipeCounts.clear();
        buildCategories = List.of();
        buildCatIdx = 0;
        buildRecipes = List.of();
        buildRecipeIdx = 0;
        buildManager = null;
        buildIngredients = null;
        recipesIndexed = 0;
        categoriesTotal = 0;
        failedCategories = 0;
        capCategoriesLogged = false;
        capRecipesLogged = false;
        harnessSynthetic = false;
        harnessSyntheticTotal = 0;
        harnessSyntheticDone = 0;
    }

    /** Start an incremental build (no-op if already ready/building). */
    public void requestBuild(IRecipeManager rm, IIngredientManager ingredients) {
        // Null managers, or an index that is already ready or building, make this a no-op; clear
        // must run before a rebuild.
        if (rm == null || ingredients == null || ready || building) {
            return;
        }
        building = true;
        ready = false;
        buildStartMs = System.currentTimeMillis();
        recipesIndexed = 0;
        failedCategories = 0;
        buildManager = rm;
        buildIngredients = ingredients;
        buildCatIdx = 0;
        buildRecipeIdx = 0;
        try {
            // Looks up all categories including hidden ones; if that throws, building is cleared
            // and ready stays false, so queries keep returning empty until a later request.
            buildCategories = new ArrayList<>(rm.createRecipeCategoryLookup()
                    .includeHidden()
                    .get()
                    .toList());
        } catch (Throwable t) {
            building = false;
            PackAiMod.LOGGER.warn("Pack AI id_index build start failed: {}", t.toString());
            return;
        }
        categoriesTotal = buildCategories.size();
        if (categoriesTotal > MAX_CATEGORIES && !capCategoriesLogged) {
            capCategoriesLogged = true;
            PackAiMod.LOGGER.info("Pack AI id_index cap categories={} limit={}", categoriesTotal, MAX_CATEGORIES);
        }
        // Keeps the first 512 categories in lookup order.
        if (buildCategories.size() > MAX_CATEGORIES) {
            buildCategories = List.copyOf(buildCategories.subList(0, MAX_CATEGORIES));
        }
        // Moves the cursor to the first category that has recipes; if none has any, buildCatIdx
        // ends past the list and the first step finishes the build.
        advanceCategoryIfNeeded();
    }

    /**
     * Synchronous build ({@code force_build}). Does not use {@link #tick()} budget.
     */
    public void forceBuildComplete(IRecipeManager rm, IIngredientManager ingredients) {
        // If a build is already running, requestBuild returns and the drain completes that build;
        // if the index is already ready, the drain finds building false and only logs.
        requestBuild(rm, ingredients);
        runForceBuildDrain();
    }

    /** Drains an active build without a per-tick budget. */
    private void runForceBuildDrain() {
        long startMs = System.currentTimeMillis();
        drainBuildUnbudgeted();
        long ms = Math.max(0L, System.currentTimeMillis() - startMs);
        PackAiMod.LOGGER.info("Pack AI id_index force_build recipes={} ms={}", recipesIndexed, ms);
    }

    private void drainBuildUnbudgeted() {
        // With unlimited draining switched off by the harness, force build only starts the build
        // and leaves the stepping to tick.
        if (!harnessForceBuildUnlimited) {
            return;
        }
        // Steps until stepOneRecipe reports no more work, then finishBuild marks the index ready.
        while (building) {
            if (!stepOneRecipe()) {
                finishBuild();
                break;
            }
        }
    }

    /** Per-tick budget slice of an active build. */
    public void tick() {
        if (!building) {
            return;
        }
        // The budget is checked before each step, so a slice can overrun by one step's duration.
        // With the harness clock advancing 1,000,000 ns per step, six steps run per tick before
        // the difference reaches 6,000,000.
        long t0 = nanoTimeSource.getAsLong();
        while (building && nanoTimeSource.getAsLong() - t0 < TICK_BUDGET_NS) {
            if (!stepOneRecipe()) {
                finishBuild();
                break;
            }
        }
    }

    /**
     * Returns true when a recipe was processed and more may remain; false means there is nothing
     * more to do, and the caller must then call finishBuild.
     */
    private boolean stepOneRecipe() {
        // Synthetic mode only counts. It returns false on the step that reaches the total, so with
        // a total of 3 the third step counts and returns false, leaving recipesIndexed at 3; with
        // a total of 0 the first step returns false at once.
        if (harnessSynthetic) {
            if (harnessSyntheticDone >= harnessSyntheticTotal) {
                return false;
            }
            harnessSyntheticDone++;
            recipesIndexed++;
            if (harnessNanoAdvancePerStep > 0L) {
                harnessAdvanceNano(harnessNanoAdvancePerStep);
            }
            return harnessSyntheticDone < harnessSyntheticTotal;
        }
        if (buildCatIdx >= buildCategories.size()) {
            return false;
        }
        // The current category is used up, so move to the next one with recipes;
        // advanceCategoryIfNeeded skips null, failing and empty categories.
        if (buildRecipeIdx >= buildRecipes.size()) {
            buildCatIdx++;
            advanceCategoryIfNeeded();
            if (buildCatIdx >= buildCategories.size()) {
                return false;
            }
        }
        if (buildRecipeIdx >= buildRecipes.size()) {
            return false;
        }
        // The cap is checked before indexing, so at most MAX_RECIPES recipes are indexed per
        // build.
        if (recipesIndexed >= MAX_RECIPES) {
            if (!capRecipesLogged) {
                capRecipesLogged = true;
                PackAiMod.LOGGER.info("Pack AI id_index cap recipes={} limit={}", recipesIndexed, MAX_RECIPES);
            }
            return false;
        }
        IRecipeCategory<?> category = buildCategories.get(buildCatIdx);
        Object recipe = buildRecipes.get(buildRecipeIdx);
        // The cursor advances before indexRecipeOutput runs, and that method swallows its own
        // failures, so each recipe is visited once and counted even if indexing it failed.
        buildRecipeIdx++;
        indexRecipeOutput(category, recipe);
        recipesIndexed++;
        if (harnessNanoAdvancePerStep > 0L) {
            harnessAdvanceNano(harnessNanoAdvancePerStep);
        }
        return true;
    }

    /** Harness indirection so tests can drive time without {@code System.nanoTime}. */
    private static LongSupplier nanoTimeSource = System::nanoTime;
    /**
     * When positive, every recipe step adds this amount to harnessNano, which the clock installed
     * by harnessUseAdvancingNanoClock reports.
     */
    private static long harnessNanoAdvancePerStep;
    private static long harnessNano;
    /**
     * Lets force build drain the whole build in one call; the harness can switch this off.
     */
    private static boolean harnessForceBuildUnlimited = true;
    /** Injectable per-category card collector (bypasses JEI runtime in the harness). */
    static CardSupplier cardSupplier = JeiCategoryIndex::defaultCards;
    /** Injectable per-category refocus scanner (bypasses JEI runtime in the harness). */
    static RefocusScanner refocusScanner = JeiCategoryIndex::defaultRefocusScan;
    /**
     * Volatile switches read on the query path: refocus versus the card supplier, namespace-first
     * ordering, and variant matching in pickRefocusSample.
     */
    private static volatile boolean refocusEnabled = true;
    private static volatile boolean refocusNamespaceFirst = true;
    private static volatile boolean refocusVariantMatchEnabled = true;
    /** Harness hook: when non-null, overrides the loop-derived refocus match text. */
    private static String harnessRefocusMatchText;
    /** Harness hook: stand-in id for one item instance (dummy items have empty registry ids). */
    private static Item harnessRefocusItem;
    /**
     * itemId returns this id for harnessRefocusItem, compared by identity.
     */
    private static String harnessRefocusItemId;

    /**
     * Non-positive deltas are ignored so the harness clock never moves backwards.
     */
    private static void harnessAdvanceNano(long delta) {
        if (delta <= 0L) {
            return;
        }
        harnessNano += delta;
    }

    /**
     * Starting at buildCatIdx, finds the next category whose recipe lookup succeeds with a
     * non-empty list, loads those recipes and resets the recipe index; if none remain, buildCatIdx
     * ends equal to the list size.
     */
    private void advanceCategoryIfNeeded() {
        buildRecipes = List.of();
        buildRecipeIdx = 0;
        while (buildCatIdx < buildCategories.size()) {
            IRecipeCategory<?> category = buildCategories.get(buildCatIdx);
            if (category == null) {
                buildCatIdx++;
                continue;
            }
            // A category whose uid cannot be parsed is still walked, but it gets no recipe count
            // and indexRecipeOutput ignores its recipes.
            ResourceLocation uid = categoryUid(category);
            RecipeType<?> type;
            try {
                type = category.getRecipeType();
            } catch (Throwable t) {
                failedCategories++;
                buildCatIdx++;
                continue;
            }
            if (type == null) {
                failedCategories++;
                buildCatIdx++;
                continue;
            }
            List<?> found;
            try {
                // Hidden recipes are included, and the list is materialised once per category.
                found = buildManager.createRecipeLookup(type).includeHidden().get().toList();
            } catch (Throwable t) {
                failedCategories++;
                buildCatIdx++;
                continue;
            }
            buildRecipes = found;
            // Empty categories are skipped without counting as failed and get no recipe count
            // entry.
            if (buildRecipes.isEmpty()) {
                buildCatIdx++;
                continue;
            }
            if (uid != null) {
                // Records the category's full recipe count before stepping; refocus ordering uses
                // it to try smaller categories first.
                categoryRecipeCounts.put(uid, found.size());
            }
            return;
        }
    }

    /**
     * For a CraftingRecipe the stack from m_8043_ is noted directly; any other recipe goes through
     * JeiRecipeLayoutCollector and every OUTPUT-role stack is noted. Any throwable is swallowed,
     * so that recipe stays unindexed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void indexRecipeOutput(IRecipeCategory<?> category, Object recipe) {
        if (category == null || recipe == null) {
            return;
        }
        // Without a uid the recipe's outputs cannot be keyed, so nothing is recorded.
        ResourceLocation uid = categoryUid(category);
        if (uid == null) {
            return;
        }
        try {
            if (recipe instanceof CraftingRecipe crafting) {
                ItemStack out = crafting.m_8043_();
                if (!out.m_41619_()) {
                    noteOutput(out.m_41720_(), uid, out);
                }
                return;
            }
            JeiRecipeLayoutCollector.CollectedLayout layout =
                    JeiRecipeLayoutCollector.collect((IRecipeCategory) category, recipe, buildIngredients);
            for (ItemStack stack : layout.itemStacks(RecipeIngredientRole.OUTPUT)) {
                if (!stack.m_41619_()) {
                    noteOutput(stack.m_41720_(), uid, stack);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The category is recorded for the item even when no sample can be stored; a sample is kept
     * only if outputStack is non-null and passes the m_41619_ check.
     */
    private void noteOutput(Item item, ResourceLocation categoryUid, ItemStack outputStack) {
        if (item == null || categoryUid == null) {
            return;
        }
        itemToCategories.computeIfAbsent(item, k -> new LinkedHashSet<>()).add(categoryUid);
        if (outputStack == null || outputStack.m_41619_()) {
            return;
        }
        Map<ResourceLocation, List<ItemStack>> byCat =
                itemCategorySamples.computeIfAbsent(item, k -> new HashMap<>());
        List<ItemStack> list = byCat.computeIfAbsent(categoryUid, k -> new ArrayList<>());
        // Cap distinct hover-name variants per (item, category) for refocus variant picking.
        if (list.size() >= MAX_SAMPLES_PER_CATEGORY) {
            return;
        }
        // Samples are distinct by their lowercased m_41786_ text, so an output whose text differs
        // only in case is dropped; up to 8 survive per item and category, the first seen.
        String hoverKey = outputStack.m_41786_().getString().toLowerCase(Locale.ROOT);
        for (ItemStack existing : list) {
            if (existing.m_41786_().getString().toLowerCase(Locale.ROOT).equals(hoverKey)) {
                return;
            }
        }
        // Stores the m_41777_ result of the output stack, not the stack from the recipe itself.
        list.add(outputStack.m_41777_());
    }

    /** Max distinct variant samples kept per (output item, category) — bounds build growth. */
    public static final int MAX_SAMPLES_PER_CATEGORY = 8;

    /**
     * Marks the index ready and logs its size, then drops the managers and the category list; the
     * three maps stay for queries. The logged category count is the size of the truncated list.
     */
    private void finishBuild() {
        building = false;
        ready = true;
        long ms = Math.max(0L, System.currentTimeMillis() - buildStartMs);
        PackAiMod.LOGGER.info(
                "Pack AI id_index ready cats={} items={} recipes={} ms={}",
                buildCategories.size(),
                itemToCategories.size(),
                recipesIndexed,
                ms);
        buildManager = null;
        buildIngredients = null;
        buildCategories = List.of();
    }

    /**
     * Turns the catalog's uid text into a ResourceLocation; blank text or a constructor exception
     * gives null, which callers treat as a category to skip.
     */
    @SuppressWarnings("rawtypes")
    private static ResourceLocation categoryUid(IRecipeCategory<?> category) {
        String uid = JeiCategoryCatalog.categoryUid(category);
        if (uid == null || uid.isBlank()) {
            return null;
        }
        try {
            return new ResourceLocation(uid);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The harness id is used only for the exact item instance set by harnessSetRefocusItemId and
     * only when that id is non-null; otherwise the registry key text is returned, or empty when
     * the lookup gives null.
     */
    private static String itemId(Item item) {
        if (item == null) {
            return "";
        }
        if (harnessRefocusItem != null && item == harnessRefocusItem && harnessRefocusItemId != null) {
            return harnessRefocusItemId;
        }
        ResourceLocation key = Registry.f_122827_.m_7981_(item);
        return key == null ? "" : key.toString();
    }

    /**
     * Null fields compare as empty strings, so sorting never meets a null key; cards equal on all
     * four keys keep their relative order because List.sort is stable.
     */
    static Comparator<RecipeCard> stableCardOrder() {
        return Comparator.comparing((RecipeCard c) -> c.categoryTitle() == null ? "" : c.categoryTitle())
                .thenComparing(c -> c.primaryOutputId() == null ? "" : c.primaryOutputId())
                .thenComparing(c -> c.sourceItemId() == null ? "" : c.sourceItemId())
                .thenComparing(c -> c.focusRole() == null ? "" : c.focusRole().name());
    }

    static void setEnabledForTest(boolean on) {
        enabled = on;
    }

    /**
     * Restores every static switch and hook to its default and clears INSTANCE, which also ends
     * any synthetic build.
     */
    static void resetForTest() {
        enabled = true;
        refocusEnabled = true;
        refocusNamespaceFirst = true;
        refocusVariantMatchEnabled = true;
        harnessRefocusMatchText = null;
        harnessRefocusItem = null;
        harnessRefocusItemId = null;
        cardSupplier = JeiCategoryIndex::defaultCards;
        refocusScanner = JeiCategoryIndex::defaultRefocusScan;
        nanoTimeSource = System::nanoTime;
        harnessNanoAdvancePerStep = 0L;
        harnessNano = 0L;
        harnessForceBuildUnlimited = true;
        INSTANCE.clear();
    }

    /**
     * Replaces the clock with harnessNano starting at 0; each recipe step then advances it, which
     * makes the tick budget deterministic.
     */
    static void harnessUseAdvancingNanoClock(long advancePerStepNanos) {
        harnessNano = 0L;
        harnessNanoAdvancePerStep = advancePerStepNanos;
        nanoTimeSource = () -> harnessNano;
    }

    static void harnessSetForceBuildUnlimited(boolean unlimited) {
        harnessForceBuildUnlimited = unlimited;
    }

    /**
     * Clears INSTANCE and starts a synthetic build of recipeCount steps, negative counts treated
     * as 0; tick or the drain then advances it without JEI.
     */
    static void harnessInstallSyntheticBuild(int recipeCount) {
        INSTANCE.clear();
        INSTANCE.harnessSynthetic = true;
        INSTANCE.harnessSyntheticTotal = Math.max(0, recipeCount);
        INSTANCE.harnessSyntheticDone = 0;
        INSTANCE.building = true;
        INSTANCE.ready = false;
        INSTANCE.buildStartMs = System.currentTimeMillis();
        INSTANCE.categoriesTotal = 1;
        INSTANCE.recipesIndexed = 0;
    }

    static int harnessRecipesIndexed() {
        return INSTANCE.recipesIndexed;
    }

    static boolean harnessBuilding() {
        return INSTANCE.building;
    }

    static void harnessRunForceBuildDrainForTest() {
        INSTANCE.runForceBuildDrain();
    }

    /**
     * Installs the category map with no samples or counts, so with refocus on every category lacks
     * a sample and the query returns empty.
     */
    static void harnessInstallReady(Map<Item, LinkedHashSet<ResourceLocation>> map) {
        harnessInstallReady(map, Map.of(), Map.of());
    }

    /** Single sample per category; delegates to the list form. */
    static void harnessInstallReady(Map<Item, LinkedHashSet<ResourceLocation>> map,
            Map<Item, Map<ResourceLocation, ItemStack>> samples,
            Map<ResourceLocation, Integer> recipeCounts) {
        // Wraps each single sample in a one-element mutable list; a null sample map installs no
        // samples.
        Map<Item, Map<ResourceLocation, List<ItemStack>>> lists = new HashMap<>();
        if (samples != null) {
            for (var e : samples.entrySet()) {
                Map<ResourceLocation, List<ItemStack>> perCat = new HashMap<>();
                for (var s : e.getValue().entrySet()) {
                    perCat.put(s.getKey(), new ArrayList<>(List.of(s.getValue())));
                }
                lists.put(e.getKey(), perCat);
            }
        }
        harnessInstallSampleLists(map, lists, recipeCounts);
    }

    /**
     * Clears INSTANCE, installs the given maps and marks it ready without a build. Samples are
     * kept only if non-null and passing the m_41619_ check, and are stored as m_41777_ results;
     * the category map and counts are put in as given.
     */
    static void harnessInstallSampleLists(Map<Item, LinkedHashSet<ResourceLocation>> map,
            Map<Item, Map<ResourceLocation, List<ItemStack>>> samples,
            Map<ResourceLocation, Integer> recipeCounts) {
        INSTANCE.clear();
        if (map != null) {
            INSTANCE.itemToCategories.putAll(map);
        }
        if (samples != null) {
            for (var e : samples.entrySet()) {
                Map<ResourceLocation, List<ItemStack>> copy = new HashMap<>();
                for (var s : e.getValue().entrySet()) {
                    List<ItemStack> stacks = new ArrayList<>();
                    if (s.getValue() != null) {
                        for (ItemStack st : s.getValue()) {
                            if (st != null && !st.m_41619_()) {
                                stacks.add(st.m_41777_());
                            }
                        }
                    }
                    copy.put(s.getKey(), stacks);
                }
                INSTANCE.itemCategorySamples.put(e.getKey(), copy);
            }
        }
        if (recipeCounts != null) {
            INSTANCE.categoryRecipeCounts.putAll(recipeCounts);
        }
        INSTANCE.ready = true;
        INSTANCE.building = false;
    }

    /**
     * Null restores the default supplier.
     */
    static void harnessSetCardSupplier(CardSupplier supplier) {
        cardSupplier = supplier == null ? JeiCategoryIndex::defaultCards : supplier;
    }

    /**
     * Null restores the default scanner.
     */
    static void harnessSetRefocusScanner(RefocusScanner scanner) {
        refocusScanner = scanner == null ? JeiCategoryIndex::defaultRefocusScan : scanner;
    }

    static void harnessSetRefocusEnabled(boolean on) {
        refocusEnabled = on;
    }

    static void harnessSetRefocusNamespaceFirst(boolean on) {
        refocusNamespaceFirst = on;
    }

    static void harnessSetRefocusVariantMatchEnabled(boolean on) {
        refocusVariantMatchEnabled = on;
    }

    /** Force the loop-context match text (affects every refocus call until reset). */
    static void harnessSetRefocusMatchText(String matchText) {
        harnessRefocusMatchText = matchText;
    }

    /** Stand-in id for one item (dummy items have an empty registry id). */
    static void harnessSetRefocusItemId(Item item, String id) {
        harnessRefocusItem = item;
        harnessRefocusItemId = id;
    }

    /** Harness hook: the category order refocus would use for the given item id (before the cap). */
    static List<ResourceLocation> harnessRefocusCategoryOrder(String itemId,
            LinkedHashSet<ResourceLocation> cats) {
        // Uses the same ordering as refocusCards, before the MAX_REFOCUS_CATEGORIES cap is
        // applied.
        return INSTANCE.orderRefocusCategories(namespaceOfItemId(itemId), cats);
    }

}
