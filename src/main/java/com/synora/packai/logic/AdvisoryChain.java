/*
 * Builds a capped list of Chinese advisory lines for one item and the player's question: a needs
 * line, up to three per-tick rate facts, up to three other numbers, the best and second
 * acquisition routes, a band or tie-break note, and any exclusions taken from the question.
 * `build` drives the flow by calling `collectNeeds`, splitting `PackConfigFacts.lookup` results
 * with `isRateFact`, gathering routes with `collectRoutes`, and then filtering and ranking them
 * through `applyPlayerFilters`, `pickFastest` and `tieBreakNote`. Routes are ordered by band,
 * where a smaller band is better, and then by seq, which counts the order in which candidates were
 * collected. All members are static and stateless apart from the compiled patterns they share.
 */
package com.synora.packai.logic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取得與需求鏈路引擎：需求收集 + 每 tick 速率事實 + RankedAcquire band 選路。
 *
 * <p>{@link #build} 回傳最多 {@link #MAX_LINES} 行，<strong>永遠先輸出「需求」行</strong>（即使未收錄也要寫一行）。</p>
 *
 * <p>排版（每行一則、各自完整意思）：</p>
 * <ol>
 *   <li>{@code 需求: ...} — recipe_needs／config 燃料能量鍵，或「未收錄（已查 …）」</li>
 *   <li>{@code 每 tick: ...} — 僅由速率鍵填；否則「未收錄（…）」</li>
 *   <li>{@code 其他數值（非每 tick）: ...} — 可選輔助；禁止冒充每 tick</li>
 *   <li>{@code 取得途徑: ...} — 來自 {@link PackIndex#acquireFactsDetailed} 與圖邊事實</li>
 *   <li>{@code band 排序: ...} — 選定 RankedAcquire 最低 band；tie-break 較早 seq 勝出</li>
 * </ol>
 */
public final class AdvisoryChain {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AdvisoryChain() {}

    /** RankedAcquire band 常數（數字越小越優先）。 */
    public static final int BAND_FISH = 0;
    /**
     * Band values are compared numerically in every sort, so their relative order sets route
     * priority.
     */
    public static final int BAND_LOOT = 1;
    public static final int BAND_INTERACT = 2;
    public static final int BAND_TRADE = 3;
    public static final int BAND_SCRIPT = 4;
    public static final int BAND_QUEST_REPEAT = 5;
    public static final int BAND_QUEST_ONCE = 6;
    public static final int BAND_QUEST_VARIANT = 7;

    /**
     * `build` adds at most 11 lines (1 needs + 3 rate + 3 other + 2 routes + 1 band + 1
     * exclusion), so `trim` currently copies without cutting.
     */
    public static final int MAX_LINES = 12;

    /** 「每 tick」語意標記（鍵或 source 欄）。 */
    static final Pattern RATE_MARKER = Pattern.compile(
            "per\\s*tick|pertick|per_tick"
                    + "|(?:fuel|usage|consume|consumption|generat|emit|output|burn|power|energy|heat|charge|rate)"
                    + ".{0,4}ticks?"
                    + "|ticks?.{0,4}(?:fuel|usage|consume|consumption|generat|emit|output|burn|power|energy|heat|charge|rate)"
                    + "|/t\\b|mb/t|fe/t|rf/t|eu/t|j/t"
                    + "|per\\s*second|(?<![a-zA-Z])/s(?![a-zA-Z])"
                    + "|(?:fuel|usage|consum(?:e|ption)|generat|emit|output|burn|power|energy|heat|charge)[a-z_]*rate",
            Pattern.CASE_INSENSITIVE);

    /** 排除「時長／冷卻」類假速率鍵（如 reactor.longevity.lifetime → 非每 tick）。 */
    static final Pattern DURATION_MARKER = Pattern.compile(
            "lifetime|lifespan|duration|cooldown|timeout|interval|delay|despawn|sleep",
            Pattern.CASE_INSENSITIVE);

    /**
     * These are tested with find() on the raw question, so the phrase can appear anywhere and in
     * any case, in Chinese or English wording.
     */
    private static final Pattern EXCLUDE_MEK = Pattern.compile(
            "唔用\\s*mekanism|不用\\s*mekanism|no\\s*mek(?:anism)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXCLUDE_NC = Pattern.compile(
            "唔用\\s*nuclearcraft|不用\\s*nuclearcraft|no\\s*nuclearcraft", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXCLUDE_MINE = Pattern.compile(
            "唔想挖礦|不想挖矿|no\\s*mining|不挖礦|不挖矿", Pattern.CASE_INSENSITIVE);
    /** "ore" or "ores" as a word of the route text ("iron_ore" but not "reactor_core"). */
    private static final Pattern ORE_WORD = Pattern.compile("(?<![a-z])ores?(?![a-z])");

    /** {@code item:ns:path -[kind]-> ...} 邊事實。 */
    private static final Pattern EDGE = Pattern.compile(
            "^item:([a-z0-9_]+:[a-z0-9_./-]+) -\\[([a-z_]+)\\]-> (.*)$", Pattern.CASE_INSENSITIVE);

    // ==================== 公開 DTO ====================

    /** PackContext：遊戲目錄 + PackIndex + PackConfigFacts。 */
    public record PackContext(Path gameDir, PackIndex index, PackConfigFacts configFacts) {
        /**
         * Loads config facts from gameDir immediately and substitutes an empty `PackIndex` for a
         * null index, so callers of `build` get non-null parts.
         */
        public static PackContext of(Path gameDir, PackIndex index) {
            PackConfigFacts facts = new PackConfigFacts(gameDir);
            facts.load();
            return new PackContext(gameDir, index == null ? new PackIndex() : index, facts);
        }
    }

    /** 一條取得途徑（來源分類 + 文字 + 內部 band/seq 供排序）。 */
    public record Route(int band, int seq, String line) {
        /**
         * A null line is turned into "", so `toLowerCase` and `contains` in the filters never see
         * null.
         */
        public Route {
            line = line == null ? "" : line;
        }
    }

    // ==================== 主入口 ====================

    /**
     * 依 itemId + question 建最多 {@link #MAX_LINES} 行取得鏈路建議。
     *
     * @param itemId   焦點物品 id（如 neoforge:stone）
     * @param question 玩家原話（如「怪石怎麼拿」）
     * @param ctx      gameData + index + config
     */
    public static List<String> build(String itemId, String question, PackContext ctx) {
        List<String> lines = new ArrayList<>();
        // Without a context, four fixed placeholder lines are returned that keep the same line
        // order as a normal result.
        if (ctx == null) {
            lines.add("需求: 未收錄（無 PackContext）");
            lines.add("每 tick: 未收錄（已查: A1/A2/A3）");
            lines.add("取得途徑: 未收錄");
            lines.add("band 排序: 無途徑；省料排序未支援");
            return trim(lines);
        }
        String id = itemId == null ? "" : itemId.trim();
        String q = question == null ? "" : question.trim();
        PackConfigFacts facts = ctx.configFacts();
        // A context built directly with a null configFacts falls back to loading facts from its
        // gameDir here.
        if (facts == null) {
            facts = new PackConfigFacts(ctx.gameDir());
            facts.load();
        }
        PackIndex index = ctx.index() == null ? new PackIndex() : ctx.index();

        // — 行1 需求（永遠寫一行）——
        List<String> needs = collectNeeds(id, q, index, facts);
        // The needs line is written even when nothing is found, and a blank id is shown as "?".
        if (needs.isEmpty()) {
            lines.add("需求: 未收錄（已查 recipe_needs／config key；item=" + (id.isEmpty() ? "?" : id) + "）");
        } else {
            lines.add("需求: " + String.join("；", needs));
        }

        // — 行2 每 tick：僅真速率鍵；無可用速率時寫「未收錄」——
        List<PackConfigFacts.NumberFact> nums = PackConfigFacts.isNonsenseQuery(id, q)
                ? List.of()
                : facts.lookup(id, q);
        // Facts lacking a tier or source are dropped before the split, so they appear in neither
        // the rate lines nor the other lines.
        List<PackConfigFacts.NumberFact> rates = new ArrayList<>();
        List<PackConfigFacts.NumberFact> others = new ArrayList<>();
        for (PackConfigFacts.NumberFact n : nums) {
            if (n.tier() == null || n.tier().isBlank()) {
                continue;
            }
            if (n.source() == null || n.source().isBlank()) {
                continue;
            }
            // A fact whose key or source carries a duration word goes to others even if it also
            // looks like a rate.
            if (isRateFact(n)) {
                rates.add(n);
            } else {
                others.add(n);
            }
        }
        // At most the first three rate facts are printed, in lookup order.
        if (!rates.isEmpty()) {
            int shown = 0;
            for (PackConfigFacts.NumberFact n : rates) {
                lines.add(formatFactLine("每 tick", n));
                if (++shown >= 3) {
                    break;
                }
            }
        } else {
            // 無速率鍵：說明是未建索引還是已查過哪些來源
            if (!facts.mechNumbersPresent()) {
                // `mechNumbersPresent` separates "no index built" from "searched but nothing
                // matched", and the latter lists the searched sources.
                lines.add("每 tick: 未收錄（未建索引）");
            } else {
                lines.add("每 tick: 未收錄（已查: " + String.join(", ", facts.searchedSources()) + "）");
            }
        }
        // 其他數值（非每 tick）：禁冒充每 tick；最多 3 行
        int otherShown = 0;
        // Non-rate numbers are listed whether or not rate lines exist, but always under their own
        // label.
        for (PackConfigFacts.NumberFact n : others) {
            lines.add(formatFactLine("其他數值（非每 tick）", n));
            if (++otherShown >= 3) {
                break;
            }
        }

        // — 行3/4 取得途徑 + band 排序 —
        List<Route> routes = collectRoutes(id, q, index, facts);
        // Filled by `applyPlayerFilters` with deduplicated exclusion notes and printed after the
        // route lines.
        List<String> excluded = new ArrayList<>();
        // The filter returns a new list sorted by band and then seq, so index 0 is the chosen
        // route and index 1 the runner-up.
        routes = applyPlayerFilters(routes, q, excluded);
        if (routes.isEmpty()) {
            lines.add("取得途徑: 未收錄（PackIndex RankedAcquire 無途徑）");
            lines.add("band 排序: 無途徑；省料排序未支援");
        } else {
            Route best = pickFastest(routes);
            lines.add("取得途徑: [band=" + best.band() + "] " + best.line());
            if (routes.size() >= 2) {
                Route second = routes.get(1);
                lines.add("取得途徑#2: [band=" + second.band() + "] " + second.line());
            }
            // A note is produced only when the top two routes share a band; otherwise the line
            // states the chosen band.
            String tie = tieBreakNote(routes);
            if (tie != null) {
                lines.add("band 排序: " + tie + "；省料排序未支援");
            } else {
                lines.add("band 排序: 選 band=" + best.band() + "（RankedAcquire 最低 band）；省料排序未支援");
            }
        }
        if (!excluded.isEmpty()) {
            lines.add("已按你條件排除: " + String.join("、", excluded));
        }
        return trim(lines);
    }

    // ==================== Pure helper ====================

    /** 選最快途徑 = RankedAcquire 最低 band → tie-break 較早 seq。 */
    public static Route pickFastest(List<Route> routes) {
        // Null or empty input yields null rather than throwing.
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        // Lowest band wins and seq breaks ties; for routes (3,0), (1,5) and (1,2), (1,2) is
        // chosen.
        return routes.stream()
                .min(Comparator.<Route>comparingInt(Route::band).thenComparingInt(Route::seq))
                .orElse(null);
    }

    /** tie-break 說明：同 band 較早 seq 勝；跨 band 不需 tie-break。 */
    static String tieBreakNote(List<Route> sorted) {
        // The list must already be sorted, because only its first two entries are compared.
        if (sorted == null || sorted.size() < 2) {
            return null;
        }
        Route a = sorted.get(0);
        Route b = sorted.get(1);
        if (a.band() == b.band()) {
            return "tie-break: 同 band=" + a.band() + " → 較早 seq=" + a.seq() + " 勝出";
        }
        return null;
    }

    /**
     * 依玩家原話關鍵字排除途徑（Mekanism／NuclearCraft／挖礦），並把排除說明寫入 excludedOut（去重）。
     * 回傳依 band、seq 排序的剩餘途徑（可能為空）。
     */
    static List<Route> applyPlayerFilters(List<Route> routes, String userQuery, List<String> excludedOut) {
        if (routes == null || routes.isEmpty()) {
            return List.of();
        }
        String q = userQuery == null ? "" : userQuery;
        // Each flag is computed once from the question and then applied to every route.
        boolean dropMek = EXCLUDE_MEK.matcher(q).find();
        boolean dropNc = EXCLUDE_NC.matcher(q).find();
        boolean dropMine = EXCLUDE_MINE.matcher(q).find();
        List<Route> out = new ArrayList<>();
        for (Route r : routes) {
            String low = r.line().toLowerCase(Locale.ROOT);
            // Matching is by substring on the lowercased route text. "mek:" catches namespaced
            // ids; "ore" matches only as a word, not inside longer words such as "core".
            if (dropMek && (low.contains("mekanism") || low.contains("mek:"))) {
                excludedOut.add("Mekanism 途徑");
                continue;
            }
            if (dropNc && low.contains("nuclearcraft")) {
                excludedOut.add("NuclearCraft 途徑");
                continue;
            }
            // The bare "礦" check matches any route text containing that character, including text
            // that also contains "挖礦".
            if (dropMine && (low.contains("挖礦") || low.contains("mining") || low.contains("quarry")
                    || low.contains("礦") || ORE_WORD.matcher(low).find())) {
                excludedOut.add("挖礦途徑");
                continue;
            }
            out.add(r);
        }
        // 排除說明去重，剩餘途徑再排序
        Set<String> uniq = new LinkedHashSet<>(excludedOut);
        // Duplicates are removed from the whole list, including entries that were in it before the
        // call, and first-seen order is kept.
        excludedOut.clear();
        excludedOut.addAll(uniq);
        // The sort is needed because callers may pass routes in any order, while `build` reads
        // positions 0 and 1.
        out.sort(Comparator.<Route>comparingInt(Route::band).thenComparingInt(Route::seq));
        return out;
    }

    // ==================== 內部收集 ====================

    /** 從 PackIndex + PackConfigFacts 收取取得途徑候選（帶 band 與 seq）。 */
    static List<Route> collectRoutes(String focusItem, String userQuery, PackIndex index) {
        // Without config facts, no recipe-source routes are added.
        return collectRoutes(focusItem, userQuery, index, null);
    }

    /**
     * Candidates come from three sources in a fixed order: graph edges, then `AcquireFacts` lines,
     * then config recipe sources. Because seq grows across all three, an earlier source wins ties
     * within a band.
     */
    static List<Route> collectRoutes(String focusItem, String userQuery, PackIndex index, PackConfigFacts facts) {
        List<Route> routes = new ArrayList<>();
        if (focusItem == null || focusItem.isBlank()) {
            return routes;
        }
        // Lowercased and trimmed so that it compares equal to the lowercased item group in
        // `routeFromEdge`.
        String id = focusItem.toLowerCase(Locale.ROOT).trim();
        // The namespace before the first ':' narrows retrieval; an id with no ':' passes an empty
        // namespace list.
        String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "";
        int seq = 0;
        // Graph 邊 + AcquireFacts band
        if (index != null) {
            PackIndex.RetrieveResult rr = index.retrieve(userQuery == null ? "" : userQuery, id,
                    ns.isEmpty() ? List.of() : List.of(ns));
            if (rr != null && rr.graphFacts() != null) {
                for (String f : rr.graphFacts()) {
                    // Seq advances only for accepted edges, so rejected facts leave no gaps.
                    Route r = routeFromEdge(f, id, seq);
                    if (r != null) {
                        routes.add(r);
                        seq++;
                    }
                }
            }
            // The first returned line is treated as a header and skipped, and the band of each
            // remaining line is inferred from its wording.
            PackIndex.AcquireFacts af = index.acquireFactsDetailed(id, "zh_tw", List.of());
            if (af != null && af.lines() != null) {
                boolean header = true;
                for (String line : af.lines()) {
                    if (header) {
                        header = false;
                        continue;
                    }
                    int band = inferBandFromLabel(line);
                    routes.add(new Route(band, seq++, line));
                }
            }
        }
        // 配方（datapack 等）→ band 4 腳本產出
        if (facts != null) {
            // Each recipe source becomes a band-4 route whose text records the item and the
            // source.
            for (String src : facts.findCraftRecipeSources(id)) {
                routes.add(new Route(BAND_SCRIPT, seq++, "配方（玩家合成／datapack）→ " + id + " source=" + src));
            }
        }
        routes.sort(Comparator.<Route>comparingInt(Route::band).thenComparingInt(Route::seq));
        List<Route> dedup = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Route r : routes) {
            // The signature is band plus text, so a repeat of the same route in the same band
            // keeps only its lowest seq.
            String sig = r.band() + "|" + r.line();
            if (seen.add(sig)) {
                dedup.add(r);
            }
        }
        return dedup;
    }

    /** fact/鍵是否為「每 tick」速率語意。 */
    static boolean isRateFact(PackConfigFacts.NumberFact n) {
        // A null fact counts as non-rate.
        if (n == null) {
            return false;
        }
        String blob = n.key() + " " + n.source();
        // Duration words override rate words; "power_interval_rate" matches the power…rate form
        // but contains "interval", so it returns false.
        if (DURATION_MARKER.matcher(blob).find()) {
            return false;
        }
        return RATE_MARKER.matcher(blob).find();
    }

    static String formatFactLine(String label, PackConfigFacts.NumberFact n) {
        // Tier "B" is marked as a number taken from descriptive text, and a blank note is omitted.
        String mark = "B".equals(n.tier()) ? "（文字描述數字）" : "";
        String note = n.note() == null || n.note().isBlank() ? "" : " note=" + n.note();
        return label + ": " + n.key() + "=" + n.valueRaw()
                + " tier=" + n.tier() + " source=" + n.source() + mark + note;
    }

    /** 將 {@code item:X -[kind]-> label} 邊事實轉路由。 */
    static Route routeFromEdge(String fact, String focusId, int seq) {
        if (fact == null) {
            return null;
        }
        Matcher m = EDGE.matcher(fact);
        // `matches()` requires the whole fact to fit the `item:ns:path -[kind]-> rest` form.
        if (!m.matches()) {
            return null;
        }
        String item = m.group(1).toLowerCase(Locale.ROOT);
        // The condition reduces to the subject item equalling focusId, so edges about other items
        // are rejected.
        if (!(item.equals(focusId) || fact.contains("-[recipe_needs]->") && item.equals(focusId))) {
            return null;
        }
        String kind = m.group(2).toLowerCase(Locale.ROOT);
        String rest = m.group(3);
        // Each known edge kind maps to a band, quest kinds split on a repeat mark in the target
        // text, and unknown kinds give -1 and are dropped.
        int band = switch (kind) {
            case "fish" -> BAND_FISH;
            case "loot" -> BAND_LOOT;
            case "right_click", "right_click_use", "right_click_as_block", "js_produce" -> BAND_INTERACT;
            case "trade" -> BAND_TRADE;
            case "recipe_needs", "removed" -> BAND_SCRIPT;
            case "quest_submit", "quest_obtain" -> PackIndex.hasQuestRepeatMark(rest)
                    ? BAND_QUEST_REPEAT : BAND_QUEST_ONCE;
            default -> -1;
        };
        if (band < 0) {
            return null;
        }
        // The route text is "kind → rest", so the edge kind stays visible in the output.
        return new Route(band, seq, kind + " → " + rest);
    }

    /** 自 AcquireFacts 已分流的行文字反推 band（無 kind）。 */
    static int inferBandFromLabel(String line) {
        // Null text falls into the script band.
        if (line == null) {
            return BAND_SCRIPT;
        }
        // The checks run in a fixed order and the first hit wins; for example, "任務獎勵寶箱" matches
        // "寶箱" and becomes LOOT before the quest check is reached.
        String s = line.toLowerCase(Locale.ROOT);
        if (s.contains("釣魚") || s.contains("fishing")) {
            return BAND_FISH;
        }
        if (s.contains("掉落") || s.contains("loot") || s.contains("寶箱") || s.contains("gateway")) {
            return BAND_LOOT;
        }
        if (s.contains("右鍵") || s.contains("互動") || s.contains("interact") || s.contains("腳本產出")) {
            return BAND_INTERACT;
        }
        if (s.contains("交易") || s.contains("trade") || s.contains("村民")) {
            return BAND_TRADE;
        }
        if (s.contains("任務") || s.contains("quest")) {
            return s.contains("可重複") || s.contains("repeat") ? BAND_QUEST_REPEAT : BAND_QUEST_ONCE;
        }
        if (s.contains("腳本") || s.contains("配方") || s.contains("script")) {
            return BAND_SCRIPT;
        }
        // Text matching no keyword also defaults to the script band.
        return BAND_SCRIPT;
    }

    /** 收集需求行：recipe_needs 邊 + 裝置燃料/能量鍵 + focus 特徵（可能為空）。 */
    static List<String> collectNeeds(String focusItem, String userQuery, PackIndex index, PackConfigFacts facts) {
        // The insertion-ordered set keeps recipe needs first and drops repeated entries.
        LinkedHashSet<String> needs = new LinkedHashSet<>();
        if (index != null && focusItem != null && !focusItem.isBlank()) {
            String id = focusItem.toLowerCase(Locale.ROOT);
            String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "";
            PackIndex.RetrieveResult rr = index.retrieve(userQuery == null ? "" : userQuery, id,
                    ns.isEmpty() ? List.of() : List.of(ns));
            if (rr != null && rr.graphFacts() != null) {
                // Only the text after the target's "item:" prefix is kept, so "item:a:b
                // -[recipe_needs]-> item:c:d" yields "c:d" for focus a:b.
                String pref = "item:" + id + " -[recipe_needs]-> item:";
                for (String f : rr.graphFacts()) {
                    if (f.startsWith(pref)) {
                        needs.add(f.substring(pref.length()));
                    }
                }
            }
        }
        if (facts != null) {
            // Only config keys that mention fuel, coolant, burn, energy, power or consumption are
            // turned into needs.
            for (PackConfigFacts.NumberFact n : facts.lookup(focusItem, userQuery)) {
                String k = n.key().toLowerCase(Locale.ROOT);
                if (k.contains("fuel") || k.contains("coolant") || k.contains("burn")
                        || k.contains("energy") || k.contains("power") || k.contains("consum")) {
                    needs.add(n.key() + "（config）");
                }
                // The check runs after each fact and counts recipe needs too, so one config key
                // can still be added when the set already holds four.
                if (needs.size() >= 4) {
                    break;
                }
            }
        }
        // Item id and question are matched together, so the hint words can come from either one.
        String blob = ((focusItem == null ? "" : focusItem) + " "
                + (userQuery == null ? "" : userQuery)).toLowerCase(Locale.ROOT);
        // "核" is a single character, so any text containing it adds the fuel/coolant need.
        if (blob.contains("fission") || blob.contains("反應爐") || blob.contains("核")) {
            needs.add("燃料／冷卻（機器運行）");
        }
        if (blob.contains("quarry") || blob.contains("挖礦") || blob.contains("builder")) {
            needs.add("能量（FE/RF）");
        }
        return new ArrayList<>(needs);
    }

    /**
     * Returns an unmodifiable copy, keeping only the first MAX_LINES lines when the list is
     * longer.
     */
    private static List<String> trim(List<String> lines) {
        if (lines.size() <= MAX_LINES) {
            return List.copyOf(lines);
        }
        return List.copyOf(lines.subList(0, MAX_LINES));
    }
}
