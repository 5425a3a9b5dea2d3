/*
 * Collects numeric key/value facts about a game install from three sources and answers ranked
 * queries over them. load() resets all state, parses the text config files under config/ and
 * defaultconfigs/ line by line into A1 facts, and then reads the A3/B records of the mech-numbers
 * cache. Jar facts (A2) are built only inside lookup, for the mods hinted at by the item id and
 * question, and are kept until that hint set changes. lookup tokenises the query, scores every
 * fact, sorts the results, drops banned mods and duplicates, and returns a few.
 * findCraftRecipeSources separately searches mod jars for recipe JSON whose result is the item,
 * and caches the answer per item id.
 */
package com.synora.packai.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// 整合包数字事实注册表：
//   A1：扫描 config/** 与 defaultconfigs/** 中配置文件（toml/json5/json/yaml/yml/snbt/cfg/txt）的数字键值；
//   A2：按 itemId/问题里的 mod 线索懒扫 mods/*.jar 内 data/ 下的 JSON；
//   A3：读取缓存 config/packai/mech-numbers.json（tier 为 A3 或 B 的记录）。
public final class PackConfigFacts {

    /** 单条数字事实。source 字段给人看（file:line / jar!path:line / class#method 等），tier 字段记档位。 */
    public record NumberFact(String key, String valueRaw, String tier, String source, String file, String mod, String note) {
        // 6 参数构造，note 缺省为 ""。
        public NumberFact(String key, String valueRaw, String tier, String source, String file, String mod) {
            // The A2 and A3 builders use this constructor, so only A1 facts from defaultconfigs
            // carry a non-empty note.
            this(key, valueRaw, tier, source, file, mod, "");
        }
        /**
         * Every null component becomes an empty string, so score, isBanned and the dedup signature
         * can lowercase and concatenate components without null checks.
         */
        public NumberFact {
            key = key == null ? "" : key;
            valueRaw = valueRaw == null ? "" : valueRaw;
            tier = tier == null ? "" : tier;
            source = source == null ? "" : source;
            file = file == null ? "" : file;
            mod = mod == null ? "" : mod;
            note = note == null ? "" : note;
        }
    }

    /**
     * Both paths are relative to gameDir. The cache therefore sits inside the config tree that
     * scanConfigTree walks, which is why that walk skips config/packai/ and does not read the
     * cache back as A1 facts.
     */
    public static final String CACHE_REL = "config/packai";
    public static final String MECH_NUMBERS_REL = CACHE_REL + "/mech-numbers.json";

    /** defaultconfigs 里的事实带此 note：value 可能被 config/ 运行态覆盖,勿一律当最终真相。 */
    public static final String NOTE_DEFAULTCONFIG = "pack 預設（可能被 config/ 覆蓋）";

    // 扫描与输出上限
    static final int MAX_CONFIG_FILES = 1200;
    /**
     * A2 stops after 48 matching jars or 4000 facts in total. Each jar reads at most 80 data JSON
     * entries, and an entry is counted before its lines are matched, so an entry that yields
     * nothing still uses up the budget.
     */
    static final int MAX_A2_JARS = 48;
    static final int MAX_A2_JSON_PER_JAR = 80;
    static final int MAX_A2_FACTS = 4000;
    /**
     * lookup returns at most 8 facts. The craft search counts only jars that hold recipes for the
     * item's namespace, and it stops after 3 matching sources.
     */
    static final int MAX_LOOKUP = 8;
    static final int MAX_CRAFT_JARS = 120;
    static final int MAX_CRAFT_ROUTES = 3;

    /**
     * Matching is by suffix on the lowercased file name, so "Foo.TOML" is included.
     */
    private static final Set<String> CONFIG_EXTS = Set.of(
            ".toml", ".json5", ".json", ".yaml", ".yml", ".snbt", ".cfg", ".txt");

    /**
     * Matches a whole header line such as "[general]" or "[a.b] # note" and captures the bracket
     * text, which becomes the section prefix for later keys.
     */
    private static final Pattern RE_TOML_TABLE = Pattern.compile("^\\s*\\[([^\\]]+)\\]\\s*(?:#.*)?$");
    /**
     * The key is double-quoted, single-quoted or bare (letters, digits, _, - and .). It is
     * followed by = or :, then a number that is optionally quoted, then an optional ; or #
     * trailer. Exactly one of groups 1-3 (key) and one of groups 4-6 (number) is set. For example,
     * `maxRate = "1.5e3"` gives key maxRate and value 1.5e3. Numbers written as ".5" or "+5" are
     * not recognised.
     */
    private static final Pattern RE_ASSIGN = Pattern.compile(
            "^\\s*(?:\"([^\"]+)\"|'([^']+)'|([A-Za-z_][\\w\\-\\.]*))\\s*[=:]\\s*"
            + "(?:\"(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\""
            + "|'(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)'"
            + "|(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?))"
            + "\\s*(?:[;#].*)?$");
    /**
     * The pattern is unanchored, so find() picks "key": number pairs out of any part of a line.
     * scanConfigFile keeps only the first pair on a line, while scanJarFacts loops over every
     * pair. Quoted numbers do not match.
     */
    private static final Pattern RE_JSON_KV = Pattern.compile(
            "\"([^\"]+)\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\s*,?");
    private static final Pattern RE_CFG_KV = Pattern.compile(
            "^\\s*([A-Za-z_][\\w\\-\\.]*)\\s*[:=]\\s*(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\s*(?:[;#].*)?$");
    /**
     * Both comment patterns require the whole line to be a comment. Their captured body goes to
     * the pending list, and the line is never parsed as a key.
     */
    private static final Pattern RE_HASH_COMMENT = Pattern.compile("^\\s*#(.*)$");
    private static final Pattern RE_LINE_COMMENT = Pattern.compile("^\\s*//(.*)$");

    /**
     * A key counts as machine-related if it contains any of these substrings, ignoring case. rf,
     * fe and mb must stand as whole words, so "offer" does not match on "fe". The same pattern
     * gives the +2 bonus in score.
     */
    private static final Pattern A2_KEY_RE = Pattern.compile(
            "(energy|burn|rate|tick|speed|duration|capacity|coolant|fuel|heat|power|"
            + "generation|transfer|cooldown|per_tick|pertick|joule|fluidrate|tank|\\brf\\b|\\bfe\\b|\\bmb\\b)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The whole key must match, ignoring case. These generic names are dropped from jar facts even
     * when the entry path itself matches A2_KEY_RE, such as a "count" field inside an energy
     * recipe.
     */
    private static final Pattern A2_SKIP_KEY = Pattern.compile(
            "^(count|x|y|z|u|v|r|g|b|a|color|priority|weight|order|index|slot|page|id)$",
            Pattern.CASE_INSENSITIVE);

    private final Path gameDir;
    private final List<NumberFact> configFacts = new ArrayList<>();
    private final List<NumberFact> mechFacts = new ArrayList<>();
    /**
     * Maps each scanned config file's relative path to its last-modified time in milliseconds, or
     * 0 when the time cannot be read.
     */
    private final Map<String, Long> configMtimes = new HashMap<>();
    /** A2 懒扫结果缓存（仅命中 mod 时灌入）。 */
    private List<NumberFact> jarFacts;
    /**
     * Holds the comma-joined mod hints that jarFacts was built from. A null jarFacts means A2 has
     * not been built for any hint set yet.
     */
    private String jarModsKey = "";
    /** mech-numbers.json 是否存在。 */
    private boolean mechNumbersPresent;

    /**
     * gameDir may be null. load() then leaves every list empty, and the jar and craft searches
     * return nothing.
     */
    public PackConfigFacts(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** 扫 config/ + defaultconfigs/，解析 A3 缓存。幂等。 */
    public void load() {
        // Clearing every list and cache, including the lazy jar and craft-route caches, lets
        // repeated load() calls start fresh instead of adding duplicate facts.
        configFacts.clear();
        mechFacts.clear();
        configMtimes.clear();
        craftRouteCache.clear();
        jarFacts = null;
        jarModsKey = "";
        mechNumbersPresent = false;
        if (gameDir == null || !Files.isDirectory(gameDir)) return;

        // Files from defaultconfigs get NOTE_DEFAULTCONFIG, because their rel path starts with
        // "defaultconfigs/".
        scanConfigTree(gameDir.resolve("config"));
        scanConfigTree(gameDir.resolve("defaultconfigs"));
        loadMechNumbers(gameDir.resolve(MECH_NUMBERS_REL));
    }

    /** 游戏根目录。 */
    public Path gameDir() {
        return gameDir;
    }

    public int a1Count() {
        return configFacts.size();
    }

    public int a3Count() {
        return mechFacts.size();
    }

    public boolean mechNumbersPresent() {
        return mechNumbersPresent;
    }

    /**
     * 统一查询：config/defaultconfigs（A1）+ mods/*.jar（A2，按 itemId/问题命中 mod 懒扫）+ A3。
     */
    public List<NumberFact> lookup(String itemId, String question) {
        // An empty or blank question returns before any jar is scanned.
        if (isNonsenseQuery(itemId, question)) return List.of();
        Set<String> terms = termsOf(itemId, question);
        Set<String> mods = modHints(itemId, question);
        Set<String> bannedMods = bannedMods(question);
        // This may scan jars during this call if the hint set differs from the one jarFacts was
        // built from.
        ensureJarFacts(mods);

        List<Scored> scored = new ArrayList<>();
        scoreAll(configFacts, terms, mods, scored);
        if (jarFacts != null) scoreAll(jarFacts, terms, mods, scored);
        scoreAll(mechFacts, terms, mods, scored);
        // Facts are sorted by highest score first, with ties broken by ascending source string, so
        // equal inputs give the same order.
        scored.sort(Comparator.comparingInt(Scored::score).reversed()
                .thenComparing(s -> s.fact.source()));

        List<NumberFact> out = new ArrayList<>();
        java.util.Set<String> seen = new HashSet<>();
        for (Scored s : scored) {
            // Example scores: one mod-hint hit (6) passes. A single short term found in the key
            // (3) fails. A key hit on a term of 6+ characters (4) plus one file or source hit (1)
            // reaches exactly 5 and passes.
            if (s.score < 5) continue; // 分数过低的不输出
            if (isBanned(s.fact, bannedMods)) continue;
            // The source includes the line number or jar entry, so the same key seen at two places
            // counts as two facts, while one repeated record collapses to one.
            String sig = s.fact.tier() + "|" + s.fact.source() + "|" + s.fact.key();
            if (!seen.add(sig)) continue;
            out.add(s.fact);
            if (out.size() >= MAX_LOOKUP) break;
        }
        return out;
    }

    /** 胡言乱语查询直接返回空。 */
    static boolean isNonsenseQuery(String itemId, String question) {
        // Both inputs are lowercased and the question is trimmed, so " ZZZ " and a whitespace-only
        // question both count as empty queries.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        String q = question == null ? "" : question.trim().toLowerCase(Locale.ROOT);
        if (q.equals("zzz") || q.equals("???") || q.isEmpty()) return true;
        return id.contains("no_such") || id.contains("_zzz") || id.startsWith("packai:no_");
    }

    /** "唔用 Mekanism": 从问题里提取要排除的 mod 命中串。 */
    static Set<String> bannedMods(String question) {
        // Only fixed phrases naming two hard-coded mods are recognised, by substring on the
        // lowercased question. Insertion order is kept, and the result is empty when nothing
        // matches.
        Set<String> banned = new LinkedHashSet<>();
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        if (q.contains("唔用 mekanism") || q.contains("不用 mekanism") || q.contains("no mek"))
            banned.add("mekanism");
        if (q.contains("唔用 nuclearcraft") || q.contains("不用 nuclearcraft") || q.contains("no nuclearcraft"))
            banned.add("nuclearcraft");
        return banned;
    }

    private static boolean isBanned(NumberFact f, Set<String> bannedMods) {
        if (bannedMods.isEmpty()) return false;
        // Matching is by substring on mod, file and source together. For example, a banned name
        // that appears in a jar file name excludes every fact read from that jar.
        String blob = (f.mod() + " " + f.file() + " " + f.source()).toLowerCase(Locale.ROOT);
        for (String b : bannedMods) {
            if (blob.contains(b)) return true;
        }
        return false;
    }

    /**
     * These labels are fixed and are returned whether or not each source was found or scanned.
     */
    public List<String> searchedSources() {
        List<String> s = new ArrayList<>();
        s.add("A1:config/**");
        s.add("A2:mods/*.jar!data/**/*.json");
        s.add("A3:" + MECH_NUMBERS_REL);
        return s;
    }

    // ---------- scoring ----------

    private record Scored(int score, NumberFact fact) {}

    /** 懒加载缓存：itemId → 配方来源标签（避免每轮查询都扫 120 个 JAR）。 */
    private final Map<String, List<String>> craftRouteCache = new HashMap<>();

    /** 在 mods 下的 jar 里找产出 itemId 的 data/&lt;ns&gt;/recipes 下的 JSON，返回 "jar!path" 标签。 */
    public List<String> findCraftRecipeSources(String itemId) {
        List<String> out = new ArrayList<>();
        // A null id, an id without a namespace, or a null gameDir returns an empty list that is
        // not cached.
        if (itemId == null || !itemId.contains(":") || gameDir == null) return out;
        String id = itemId.toLowerCase(Locale.ROOT).trim();
        // The cache key is the lowercased, trimmed id, and cached lists are immutable. load()
        // clears this cache.
        List<String> cached = craftRouteCache.get(id);
        if (cached != null) return cached;
        // Example split: "ns:block/foo_bar" gives ns "ns", path "block/foo_bar" and lastSeg
        // "foo_bar".
        String ns = id.substring(0, id.indexOf(':'));
        String path = id.substring(id.indexOf(':') + 1);
        // 路径含 / 时取最后一段作 recipe 名。
        String lastSeg = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;

        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            // A missing mods directory is cached as an empty result, so later calls return at
            // once.
            craftRouteCache.put(id, List.of());
            return out;
        }
        List<Path> jars;
        try (var stream = Files.list(modsDir)) {
            jars = stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted().toList();
        } catch (IOException e) {
            // A listing failure returns empty without caching, so the next call tries again.
            return out;
        }

        int jarN = 0;
        for (Path jar : jars) {
            // jarN counts only jars that contain recipe entries for the namespace, so unrelated
            // jars do not use up the 120-jar cap.
            if (jarN >= MAX_CRAFT_JARS || out.size() >= MAX_CRAFT_ROUTES) break;
            try (ZipFile zf = new ZipFile(jar.toFile())) {
                List<String> recipePaths = new ArrayList<>();
                var en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    if (e.isDirectory()) continue;
                    String n = e.getName().replace('\\', '/');
                    // Keeps files under data/<ns>/ that have a /recipes/ segment at any depth and
                    // end in .json, and drops anything under /advancements/.
                    if (!n.startsWith("data/" + ns + "/")) continue;
                    if (!n.contains("/recipes/") || !n.endsWith(".json")) continue;
                    if (n.contains("/advancements/")) continue;
                    recipePaths.add(n);
                }
                if (recipePaths.isEmpty()) continue;
                jarN++;
                List<String> ordered = new ArrayList<>();
                // The exact path is tried first, then any entry ending in the last segment or full
                // path. For "ns:foo_bar", "data/ns/recipes/foo_bar.json" comes first, then
                // ".../recipes/sub/foo_bar.json".
                String exact = "data/" + ns + "/recipes/" + path + ".json";
                if (recipePaths.contains(exact)) ordered.add(exact);
                for (String n : recipePaths) {
                    if (n.equals(exact)) continue;
                    if (n.endsWith("/" + lastSeg + ".json") || n.endsWith("/" + path + ".json")) ordered.add(n);
                }
                if (ordered.isEmpty()) {
                    // This is a looser fallback that uses the part before the first underscore if
                    // it has at least 3 characters. For example, "foo_bar" also matches entries
                    // containing "foo".
                    String soft = lastSeg.contains("_") ? lastSeg.substring(0, lastSeg.indexOf('_')) : lastSeg;
                    for (String n : recipePaths) {
                        if (n.contains(lastSeg) || (soft.length() >= 3 && n.contains(soft)))
                            ordered.add(n);
                    }
                }
                // When no name matches, the first 64 recipe entries in zip order are parsed
                // instead, because a recipe's file name need not match what it produces.
                if (ordered.isEmpty()) {
                    int cap = Math.min(recipePaths.size(), 64);
                    ordered.addAll(recipePaths.subList(0, cap));
                }

                // At most 64 candidate files are parsed per jar. The label "jarName!entry" is
                // added only once.
                int checked = 0;
                for (String n : ordered) {
                    if (out.size() >= MAX_CRAFT_ROUTES || checked >= 64) break;
                    checked++;
                    if (!recipeOutputsItem(zf, n, id)) continue;
                    String src = jar.getFileName().toString() + "!" + n;
                    if (!out.contains(src)) out.add(src);
                }
            } catch (IOException ignored) {
            }
        }
        // The stored and returned list is the same immutable copy, so callers cannot change the
        // cache.
        List<String> frozen = List.copyOf(out);
        craftRouteCache.put(id, frozen);
        return frozen;
    }

    /** 读 recipe JSON，判断 result 物品是否 = itemId。 */
    private static boolean recipeOutputsItem(ZipFile zf, String entry, String itemId) {
        // Any failure returns false, whether a missing entry, a read error, bad JSON or a
        // non-string "item".
        try {
            var e = zf.getEntry(entry);
            if (e == null) return false;
            String text;
            try (var in = zf.getInputStream(e)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonElement root = JsonParser.parseString(text);
            for (String res : collectResultItems(root)) {
                // The comparison ignores case; findCraftRecipeSources passes an id that is already
                // lowercased.
                if (itemId.equalsIgnoreCase(res)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** 从 recipe JSON 收集 {@code result} 字段里的物品 id（含套娃、recipes 数组）。 */
    static List<String> collectResultItems(JsonElement el) {
        List<String> out = new ArrayList<>();
        collectResultItems(el, out, 0);
        return out;
    }

    /**
     * Only "result" fields and "recipes[*].recipe" wrappers are followed. Arrays are searched
     * element by element, and depth stops at 8. A string is taken as an id only if it contains
     * ':'. For example, {"result":{"item":"a:b","count":2}} gives ["a:b"]. When a result object
     * has no "item" or "id", the code recurses into it and looks only for nested result or recipes
     * fields.
     */
    private static void collectResultItems(JsonElement el, List<String> out, int depth) {
        if (el == null || el.isJsonNull() || depth > 8) return;
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString();
            if (s.contains(":")) out.add(s);
            return;
        }
        if (el.isJsonArray()) {
            for (JsonElement c : el.getAsJsonArray()) collectResultItems(c, out, depth + 1);
            return;
        }
        if (!el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        if (o.has("result")) {
            JsonElement r = o.get("result");
            if (r.isJsonPrimitive()) collectResultItems(r, out, depth + 1);
            else if (r.isJsonObject()) {
                JsonObject ro = r.getAsJsonObject();
                if (ro.has("item")) out.add(ro.get("item").getAsString());
                else if (ro.has("id")) out.add(ro.get("id").getAsString());
                else collectResultItems(r, out, depth + 1);
            }
        }
        if (o.has("recipes") && o.get("recipes").isJsonArray()) {
            for (JsonElement wrap : o.getAsJsonArray("recipes")) {
                if (wrap.isJsonObject() && wrap.getAsJsonObject().has("recipe"))
                    collectResultItems(wrap.getAsJsonObject().get("recipe"), out, depth + 1);
            }
        }
    }

    /**
     * Facts that score 0 are left out, so they never reach sorting or the threshold.
     */
    private void scoreAll(List<NumberFact> facts, Set<String> terms, Set<String> mods, List<Scored> out) {
        for (NumberFact f : facts) {
            int sc = score(f, terms, mods);
            if (sc > 0) out.add(new Scored(sc, f));
        }
    }

    /**
     * Returns 0 for noise paths, which are this mod's own configs and cache, quest,
     * inventory-profile and integration-hint files, and loot tables. Loot tables are checked in
     * the source as well, which covers A2 entries.
     */
    private static int score(NumberFact f, Set<String> terms, Set<String> mods) {
        String file = f.file().toLowerCase(Locale.ROOT);
        String key = f.key().toLowerCase(Locale.ROOT);
        String mod = f.mod().toLowerCase(Locale.ROOT);
        String source = f.source().toLowerCase(Locale.ROOT);

        // 排除整合包成品/玩家配置噪声源(不参与数字判定)。
        if (file.contains("packai-client.toml") || file.contains("packai-common.toml")) return 0;
        if (file.contains("config/packai/")) return 0;
        if (file.contains("ftbquests/")) return 0;
        if (file.contains("inventoryprofilesnext/")) return 0;
        if (file.contains("integrationhints/")) return 0;
        // 掉落物配置不参与数字检索。
        if (file.contains("/loot_tables/") || source.contains("/loot_tables/")) return 0;

        int sc = 0;
        boolean modHit = false;
        // Adds 6 for each hint found in mod, file or source. For example, a hint "abc" found in
        // both a config folder and its key's mod adds 6 only once per hint.
        for (String m : mods) {
            if (m.isEmpty()) continue;
            String ml = m.toLowerCase(Locale.ROOT);
            if (mod.contains(ml) || file.contains(ml) || source.contains(ml)) {
                modHit = true;
                sc += 6;
            }
        }
        int keyTermHits = 0;
        // Terms shorter than 3 characters are ignored. A term found in the key adds 4 if it has 6
        // or more characters, otherwise 3. A term found only in file or source adds 1.
        for (String t : terms) {
            if (t.length() < 3) continue;
            if (key.contains(t)) {
                keyTermHits++;
                sc += t.length() >= 6 ? 4 : 3;
            } else if (file.contains(t) || source.contains(t)) {
                sc += 1;
            }
        }
        // Uses the original-case key against the case-insensitive pattern. The +2 bonus applies
        // only when a mod hint also matched.
        if (A2_KEY_RE.matcher(f.key()).find()) sc += modHit ? 2 : 0;
        // 既无 mod 命中、key 也未命中任何词时丢弃。
        if (!modHit && keyTermHits == 0) return 0;
        return sc;
    }

    /** query 中的有意义词（CJK 短语 + 英文 token）。 */
    static Set<String> termsOf(String itemId, String question) {
        // Seed words, CJK ones included, are matched by substring rather than by token. So
        // "fission" becomes a term even inside "fissionreactor", which addTokens keeps only as the
        // whole run.
        Set<String> terms = new LinkedHashSet<>();
        addTokens(terms, itemId);
        addTokens(terms, question);
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        for (String seed : List.of(
                "fission", "fusion", "reactor", "burn", "fuel", "turbine", "quarry", "builder",
                "laser", "bee", "harvester", "drill", "dynamo", "storage", "channel", "capacity",
                "generation", "powah", "thermal", "mekanism", "nuclear", "immersive", "create",
                "occultism", "colonies", "gtceu", "ae2", "refined", "pneumatic", "diesel", "ftbic",
                "iron", "mining", "反應爐", "燃料", "渦輪", "挖礦", "蜜蜂", "發電機", "儲存", "礦脈")) {
            if (q.contains(seed.toLowerCase(Locale.ROOT))
                    || (itemId != null && itemId.toLowerCase(Locale.ROOT).contains(seed.toLowerCase(Locale.ROOT))))
                terms.add(seed.toLowerCase(Locale.ROOT));
        }
        return terms;
    }

    /** 从 itemId 前缀 + 问题里抽 mod id 线索（用于命中 jar 文件名）。 */
    static Set<String> modHints(String itemId, String question) {
        // The item id's namespace comes first, then the value of each alias whose text appears
        // anywhere in id plus question. For example, "gregtech" in the question adds "gtceu".
        Set<String> mods = new LinkedHashSet<>();
        if (itemId != null && itemId.contains(":")) {
            mods.add(itemId.substring(0, itemId.indexOf(':')).toLowerCase(Locale.ROOT));
        }
        String blob = ((itemId == null ? "" : itemId) + " " + (question == null ? "" : question))
                .toLowerCase(Locale.ROOT);
        Map<String, String> aliases = Map.ofEntries(
                Map.entry("mekanism", "mekanism"),
                Map.entry("biggerreactor", "biggerreactors"),
                Map.entry("nuclearcraft", "nuclearcraft"),
                Map.entry("ftbic", "ftbic"),
                Map.entry("powah", "powah"),
                Map.entry("diesel", "createdieselgenerators"),
                Map.entry("immersive", "immersiveengineering"),
                Map.entry("rftools", "rftoolsbuilder"),
                Map.entry("enchanted miner", "quarryplus"),
                Map.entry("quarryplus", "quarryplus"),
                Map.entry("minecolon", "minecolonies"),
                Map.entry("occultism", "occultism"),
                Map.entry("industrial foregoing", "industrialforegoing"),
                Map.entry("industrialforegoing", "industrialforegoing"),
                Map.entry("mystical", "mysticalagriculture"),
                Map.entry("productivebee", "productivebees"),
                Map.entry("ex nihilo", "exnihilosequentia"),
                Map.entry("create", "create"),
                Map.entry("gtceu", "gtceu"),
                Map.entry("gregtech", "gtceu"),
                Map.entry("thermal", "thermal"),
                Map.entry("ae2", "ae2"),
                Map.entry("applied energistics", "ae2"),
                Map.entry("refined storage", "refinedstorage"),
                Map.entry("refinedstorage", "refinedstorage"),
                Map.entry("pneumatic", "pneumaticcraft"));
        for (var e : aliases.entrySet()) {
            if (blob.contains(e.getKey())) mods.add(e.getValue());
        }
        return mods;
    }

    /**
     * ':', '/', '-' and '_' act as separators, then the text splits on anything outside a-z, 0-9
     * and the CJK Unified Ideographs range. For example, "mod:big_reactor" gives "mod", "big" and
     * "reactor"; tokens shorter than 3 characters are dropped.
     */
    private static void addTokens(Set<String> terms, String raw) {
        if (raw == null || raw.isBlank()) return;
        String s = raw.toLowerCase(Locale.ROOT).replace(':', ' ').replace('/', ' ').replace('-', ' ')
                .replace('_', ' ');
        for (String t : s.split("[^a-z0-9\\u4e00-\\u9fff]+")) {
            if (t.length() >= 3) terms.add(t);
        }
    }

    /** A2：按 mod hints 懒扫 mods/*.jar 的 data/**\/*.json。 */
    private void ensureJarFacts(Set<String> mods) {
        // The same hints in the same order reuse jarFacts. Any other hint set rebuilds it from
        // scratch, and an empty hint set leaves it as an empty list.
        String key = String.join(",", mods);
        if (jarFacts != null && key.equals(jarModsKey)) return;
        jarModsKey = key;
        jarFacts = new ArrayList<>();
        Path modsDir = gameDir == null ? null : gameDir.resolve("mods");
        if (modsDir == null || !Files.isDirectory(modsDir) || mods.isEmpty()) return;
        List<Path> jars;
        try (var stream = Files.list(modsDir)) {
            jars = stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted().toList();
        } catch (IOException e) {
            return;
        }
        int jarN = 0;
        for (Path jar : jars) {
            String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
            boolean hit = false;
            for (String m : mods) {
                // Hints shorter than 3 characters never match. A jar name matches a hint either
                // with the hint's underscores removed or as written.
                if (m.length() >= 3 && name.contains(m.replace("_", ""))) {
                    hit = true;
                    break;
                }
                if (m.length() >= 3 && name.contains(m)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) continue;
            scanJarFacts(jar);
            jarN++;
            // Only jars that were actually scanned count toward the 48-jar cap. The global fact
            // cap also ends the loop.
            if (jarN >= MAX_A2_JARS || jarFacts.size() >= MAX_A2_FACTS) break;
        }
    }

    private void scanJarFacts(Path jar) {
        String mod = modFromJarName(jar.getFileName().toString());
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            var en = zf.entries();
            int jsonN = 0;
            while (en.hasMoreElements() && jsonN < MAX_A2_JSON_PER_JAR && jarFacts.size() < MAX_A2_FACTS) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String n = e.getName().replace('\\', '/');
                if (!n.startsWith("data/") || !n.endsWith(".json")) continue;
                String low = n.toLowerCase(Locale.ROOT);
                if (low.contains("/loot_tables/") || low.contains("/advancements/")
                        || low.contains("/tags/")) continue;
                jsonN++;
                try (InputStream in = zf.getInputStream(e);
                        var br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    int lineno = 0;
                    while ((line = br.readLine()) != null) {
                        lineno++;
                        Matcher jm = RE_JSON_KV.matcher(line);
                        while (jm.find()) {
                            String k = jm.group(1);
                            String raw = jm.group(2);
                            if (A2_SKIP_KEY.matcher(k).matches()) continue;
                            if (!A2_KEY_RE.matcher(k).find() && !A2_KEY_RE.matcher(n).find()) continue;
                            jarFacts.add(new NumberFact(k, raw, "A2",
                                    jar.getFileName().toString() + "!" + n + ":" + lineno,
                                    n, mod));
                            if (jarFacts.size() >= MAX_A2_FACTS) return;
                        }
                        if (sb.length() < 200_000) sb.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** A1：扫 root 下所有配置类文件。 */
    private void scanConfigTree(Path configRoot) {
        // If the walk fails, the whole tree is skipped. Paths are relative to gameDir, so they
        // start with "config/" or "defaultconfigs/".
        if (!Files.isDirectory(configRoot)) return;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(configRoot)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                for (String ext : CONFIG_EXTS) {
                    if (name.endsWith(ext)) {
                        files.add(p);
                        break;
                    }
                }
            });
        } catch (IOException ignored) {
            return;
        }
        // Sorting by forward-slash path keeps the order, and so which files fall within the 1200
        // cap, the same on every platform. The cap applies to each tree separately and counts only
        // files that are actually scanned.
        files.sort(Comparator.comparing(p -> p.toString().replace('\\', '/')));
        int n = 0;
        for (Path p : files) {
            if (n >= MAX_CONFIG_FILES) break;
            String rel = rel(gameDir, p);
            // 排除噪声源（本 mod 自身配置/缓存、任务书、玩家配置，非机器数字）。
            String low = rel.toLowerCase(Locale.ROOT);
            if (low.contains("config/packai/")) continue;        // packai 自家缓存（mech-numbers 等）
            if (low.endsWith("packai-client.toml")) continue;     // 本 mod 客户端配置
            if (low.endsWith("packai-common.toml")) continue;     // 本 mod 通用配置,非整合包机器参数
            if (low.contains("config/jei/")) continue;            // JEI 配置，非机器数字
            if (low.contains("config/ftbquests/")) continue;      // 任务书，非机器数字
            if (low.contains("inventoryprofilesnext/")) continue;  // 玩家排序配置，非机器数字
            long mtime = 0L;
            try {
                mtime = Files.getLastModifiedTime(p).toMillis();
            } catch (IOException ignored) {
            }
            configMtimes.put(rel, mtime);
            scanConfigFile(p, rel);
            n++;
        }
    }

    private void scanConfigFile(Path abs, String rel) {
        String text;
        try {
            text = Files.readString(abs, StandardCharsets.UTF_8);
        } catch (Exception e) {
            try {
                // Not UTF-8: Latin-1 reads any bytes, and keeps the ASCII keys and numbers.
                text = Files.readString(abs, StandardCharsets.ISO_8859_1);
            } catch (Exception e2) {
                return;
            }
        }
        String ext = extOf(abs.getFileName().toString());
        String mod = modFromConfigRel(rel);
        String section = "";
        List<String> pending = new ArrayList<>();
        boolean inBlock = false;

        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int lineno = i + 1;
            String line = lines[i];

            if (inBlock) {
                if (line.contains("*/")) {
                    inBlock = false;
                    line = line.substring(line.indexOf("*/") + 2);
                } else continue;
            }
            if (line.contains("/*")
                    && (ext.equals(".json5") || ext.equals(".json") || ext.equals(".cfg") || ext.equals(".txt"))) {
                int blockStart = line.indexOf("/*");
                String before = line.substring(0, blockStart);
                String after = line.substring(blockStart + 2);
                if (after.contains("*/")) line = before + after.substring(after.indexOf("*/") + 2);
                else {
                    inBlock = true;
                    line = before;
                }
            }

            // Whole-line comments never reach key parsing. pending collects them and is cleared
            // after each header, non-numeric line or fact.
            Matcher hm = RE_HASH_COMMENT.matcher(line);
            Matcher lm = RE_LINE_COMMENT.matcher(line);
            if (hm.matches() || lm.matches()) {
                String body = (hm.matches() ? hm.group(1) : lm.group(1)).trim();
                pending.add(body);
                continue;
            }
            // stripLineComment cuts a trailing # or // that lies outside quotes, so "rate = 5 #
            // per tick" parses as "rate = 5".
            String[] stripped = stripLineComment(line);
            String code = stripped[0].trim();
            String trail = stripped[1];
            if (code.isEmpty()) continue;

            // Headers are recognised for toml, yaml and yml, and for bracket lines in cfg and txt.
            // The section stays in force until the next header, so "[general]" then "maxRate = 20"
            // gives key "general.maxRate". JSON nesting is not tracked, so a JSON key is only its
            // own name.
            if (ext.equals(".toml") || ext.equals(".yaml") || ext.equals(".yml")
                    || ((ext.equals(".cfg") || ext.equals(".txt")) && code.startsWith("["))) {
                Matcher tm = RE_TOML_TABLE.matcher(code);
                if (tm.matches()) {
                    section = tm.group(1).trim();
                    pending.clear();
                    continue;
                }
            }

            String key = null;
            String rawNum = null;
            // RE_ASSIGN is tried first for every extension. The JSON pattern is the fallback for
            // json, json5 and snbt, and RE_CFG_KV for the rest.
            Matcher m = RE_ASSIGN.matcher(code);
            if (m.matches()) {
                key = first(m.group(1), m.group(2), m.group(3));
                rawNum = first(m.group(4), m.group(5), m.group(6));
            } else if (ext.equals(".json") || ext.equals(".json5") || ext.equals(".snbt")) {
                Matcher jm = RE_JSON_KV.matcher(code);
                if (jm.find()) {
                    key = jm.group(1);
                    rawNum = jm.group(2);
                }
            } else {
                Matcher cm = RE_CFG_KV.matcher(code);
                if (cm.matches()) {
                    key = cm.group(1);
                    rawNum = cm.group(2);
                }
            }
            // Lines without a plain numeric value, such as strings, booleans, arrays and object
            // openers, produce no fact.
            if (key == null || rawNum == null) {
                pending.clear();
                continue;
            }
            String fullKey = section.isEmpty() ? key : section + "." + key;
            String note = rel.startsWith("defaultconfigs/") ? NOTE_DEFAULTCONFIG : "";
            configFacts.add(new NumberFact(fullKey, rawNum, "A1", rel + ":" + lineno, rel, mod, note));
            pending.clear();
            if (trail != null && !trail.isBlank()) { /* 行尾注释忽略 */ }
        }
    }

    private void loadMechNumbers(Path path) {
        // The presence flag is set from the file's existence alone, before parsing, so it stays
        // true even if the content cannot be used.
        mechNumbersPresent = path != null && Files.isRegularFile(path);
        if (!mechNumbersPresent) return;
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            // Any exception, such as a top level that is not an object or a non-numeric "line",
            // ends the loop. Records added before it are kept.
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            JsonArray records = root.has("records") && root.get("records").isJsonArray()
                    ? root.getAsJsonArray("records") : null;
            if (records == null) return;
            for (JsonElement el : records) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String kind = str(o, "source_kind");
                // Only records whose source_kind is A3 or B, ignoring case, are kept. A1, A2 and
                // any other kind are skipped.
                if (!"A3".equalsIgnoreCase(kind) && !"B".equalsIgnoreCase(kind)
                        && !"A1".equalsIgnoreCase(kind) && !"A2".equalsIgnoreCase(kind)) continue;
                String tier = "A3".equalsIgnoreCase(kind) ? "A3" : "B".equalsIgnoreCase(kind) ? "B"
                        : kind.toUpperCase(Locale.ROOT);
                if (!"A3".equals(tier) && !"B".equals(tier)) continue;
                String file = str(o, "file");
                String key = str(o, "key");
                // value_raw is preferred. Otherwise the JSON text of "value" is used, so a string
                // value keeps its quotes: "12" stays "\"12\"".
                String valueRaw = o.has("value_raw") ? str(o, "value_raw")
                        : o.has("value") ? o.get("value").toString() : "";
                String cls = str(o, "class");
                String method = str(o, "method");
                Integer line = o.has("line") && o.get("line").isJsonPrimitive()
                        ? o.get("line").getAsInt() : null;
                String source;
                // The source label is "class#method" ("?" when the method is blank), else
                // "file:line", else the file alone.
                if (cls != null && !cls.isBlank()) {
                    source = cls + "#" + (method == null || method.isBlank() ? "?" : method);
                } else if (line != null) source = file + ":" + line;
                else source = file;
                String mod = str(o, "mod");
                mechFacts.add(new NumberFact(key, valueRaw, tier, source, file, mod == null ? "" : mod));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tracks the open quote character and closes it on the same character unless a backslash
     * precedes it. The first # or // outside quotes splits the line. The trailing part has its
     * leading # or / characters removed and is trimmed. A line without one returns the whole line
     * and "".
     */
    private static String[] stripLineComment(String line) {
        Character inS = null;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inS != null) {
                if (ch == inS && !(i > 0 && line.charAt(i - 1) == '\\')) inS = null;
                continue;
            }
            if (ch == '\'' || ch == '"') {
                inS = ch;
                continue;
            }
            if (ch == '#' || (ch == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/')) {
                return new String[] {line.substring(0, i), line.substring(i).replaceFirst("^[#/]+", "").trim()};
            }
        }
        return new String[] {line, ""};
    }

    private static String first(String... xs) {
        // Returns the first argument that is neither null nor empty, or null. It picks whichever
        // alternative regex group matched.
        for (String x : xs) if (x != null && !x.isEmpty()) return x;
        return null;
    }

    private static String extOf(String name) {
        // Returns the text from the last dot, lowercased and including the dot, so "a.JSON5" gives
        // ".json5". A name without a dot gives "".
        int d = name.lastIndexOf('.');
        return d < 0 ? "" : name.substring(d).toLowerCase(Locale.ROOT);
    }

    private static String rel(Path root, Path p) {
        try {
            // Falls back to the absolute path with forward slashes when the paths cannot be
            // relativised, such as different roots.
            return root.relativize(p).toString().replace('\\', '/');
        } catch (Exception e) {
            return p.toString().replace('\\', '/');
        }
    }

    /**
     * Examples: "config/mymod/general.toml" gives "mymod". "config/my.mod/x.toml" skips the folder
     * rule and gives the stem "x". "config/mymod-common.toml" gives "mymod". A path outside both
     * trees gives "config".
     */
    private static String modFromConfigRel(String rel) {
        String n = rel.replace('\\', '/');
        String[] parts = n.split("/");
        if (parts.length >= 3 && (parts[0].equals("config") || parts[0].equals("defaultconfigs"))) {
            // config/<mod.id>/... 或 config/<mod.id>-common.toml
            String mid = parts[1];
            if (!mid.contains(".")) return mid;
        }
        if (parts.length >= 2 && (parts[0].equals("config") || parts[0].equals("defaultconfigs"))) {
            String stem = parts[parts.length - 1];
            int d = stem.lastIndexOf('.');
            stem = d > 0 ? stem.substring(0, d) : stem;
            stem = stem.replaceAll("(?i)-(client|common|server)$", "");
            return stem;
        }
        return "config";
    }

    /** jar 文件名 → 近似 mod id（去版本段）。 */
    private static String modFromJarName(String jarName) {
        // Trace for "mymod-forge-2.0.jar": dropping ".jar" gives "mymod-forge-2.0", the loader tag
        // reduces to "-" giving "mymod-2.0", and the trailing dotted number is removed, giving
        // "mymod". An empty result falls back to the full jar name.
        String base = jarName.replaceAll("(?i)\\.jar$", "");
        base = base.replaceAll("(?i)-(?:forge|fabric|quilt)(?:-|$)", "-");
        base = base.replaceAll("-?\\d+(?:\\.\\d+)+(?:[.-].*)?$", "");
        return base.isEmpty() ? jarName : base;
    }

    private static String str(JsonObject o, String k) {
        // Never returns null: a missing key or JSON null gives "", and a non-primitive value gives
        // its JSON text.
        if (!o.has(k) || o.get(k).isJsonNull()) return "";
        try {
            return o.get(k).getAsString();
        } catch (Exception e) {
            return o.get(k).toString();
        }
    }
}
