package com.synora.packai.logic;

import com.synora.packai.config.PackAiConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AskToolOfferGate {
    private static volatile String questCacheKey;
    private static volatile List<QuestGuide.Hit> questCacheHits;
    private static volatile long questCacheAtMs;
    private static final long QUEST_CACHE_TTL_MS = 30_000L;

    public static final String REASON_NO_INDEX = "no_index_hit:";
    public static final String REASON_NO_RETRY = "no_retry:";
    public static final String REASON_PRE_ANSWERED = "pre_answered:";

    public interface Indices {
        Boolean hasConsumeUse(String itemId);

        Boolean hasQuestHit(String itemId, String question);

        Boolean hasAcquireRoute(String itemId, String question);
    }

    public record Decision(String tool, boolean offered, String reason) {
        public Decision {
            tool = tool == null ? "" : tool;
            reason = reason == null ? "" : reason;
        }

        public String droppedTag() {
            if (offered || reason.isBlank()) return "";
            return tool + ":" + reason;
        }
    }

    private final LinkedHashSet<String> noRetryKeys = new LinkedHashSet<>();
    private final LinkedHashSet<String> preAnsweredKeys = new LinkedHashSet<>();
    private final ArrayList<Decision> decisions = new ArrayList<>();
    private List<Decision> lastRound = List.of();

    public Set<String> offer(String question,
                             String focusItemId,
                             Indices indices,
                             Collection<String> capable) {
        decisions.clear();
        String q = question == null ? "" : question;
        String focus = focusItemId == null ? "" : focusItemId.trim();
        Indices idx = indices == null ? UNKNOWN : indices;

        LinkedHashSet<String> out = new LinkedHashSet<>();
        List<String> base = (capable == null || capable.isEmpty())
                ? AskToolLoop.CAPABLE_TOOLS
                : List.copyOf(capable);

        ArrayList<Decision> round = new ArrayList<>();
        for (String tool : base) {
            if (tool == null || tool.isBlank()) continue;
            String drop = dropReason(tool, focus, q, idx);
            if (drop == null) {
                out.add(tool);
                Decision d = new Decision(tool, true, "");
                round.add(d);
                decisions.add(d);
            } else {
                Decision d = new Decision(tool, false, drop);
                round.add(d);
                decisions.add(d);
            }
        }
        lastRound = List.copyOf(round);
        return Set.copyOf(out);
    }

    public void noRetry(String toolName, String argsKey) {
        String t = toolName == null ? "" : toolName.trim();
        String k = argsKey == null ? "" : argsKey;
        if (t.isEmpty()) return;
        noRetryKeys.add(t + "\u0000" + k);
    }

    public void markPreAnswered(String toolName, String itemId, String dumpLevel) {
        String t = toolName == null ? "" : toolName.trim();
        if (t.isEmpty()) return;
        preAnsweredKeys.add(preKey(t, itemId, dumpLevel));
    }

    public boolean isPreAnswered(String toolName, String itemId, String dumpLevel) {
        String t = toolName == null ? "" : toolName.trim();
        if (t.isEmpty()) return false;
        return preAnsweredKeys.contains(preKey(t, itemId, dumpLevel));
    }

    public boolean wouldAllowCall(String toolName, String itemId, String dumpLevel, Set<String> offered) {
        String t = toolName == null ? "" : toolName.trim();
        if (t.isEmpty()) return false;
        if ("jei_lookup".equals(t)) {
            if (isPreAnswered(t, itemId, dumpLevel)) return false;
            return offered != null && offered.contains(t);
        }
        if (isPreAnswered(t, itemId, dumpLevel) || isPreAnswered(t, itemId, "")) return false;
        return offered != null && offered.contains(t);
    }

    public List<Decision> decisions() { return List.copyOf(decisions); }

    public List<Decision> lastRoundDecisions() { return lastRound; }

    public List<String> lastDroppedTags() {
        ArrayList<String> out = new ArrayList<>();
        for (Decision d : lastRound) {
            String tag = d.droppedTag();
            if (!tag.isBlank()) out.add(tag);
        }
        return List.copyOf(out);
    }

    public List<String> lastOffered() {
        ArrayList<String> out = new ArrayList<>();
        for (Decision d : lastRound) if (d.offered()) out.add(d.tool());
        return List.copyOf(out);
    }

    public List<String> deterministicFactLines(String focusItemId) {
        String id = focusItemId == null ? "" : focusItemId;
        ArrayList<String> lines = new ArrayList<>();
        boolean anyIndexDrop = false;
        for (Decision d : lastRound) {
            if (d.offered()) continue;
            if (!d.reason().startsWith(REASON_NO_INDEX)) continue;
            anyIndexDrop = true;
            String note = LlmClient.toolMissNote(d.tool(), id, false);
            if (note != null && !note.isBlank()) lines.add(note);
        }
        if (anyIndexDrop) {
            lines.add("未收錄（本地索引無命中: " + id + "）");
        }
        return List.copyOf(lines);
    }

    public static String argsKey(String item, String query, String dumpLevel) {
        String i = item == null ? "" : item.trim().toLowerCase(Locale.ROOT);
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String d = dumpLevel == null ? "" : dumpLevel.trim().toUpperCase(Locale.ROOT);
        return i + "|" + q + "|" + d;
    }

    public static String argsKeyFromJson(String argumentsJson) {
        String item = field(argumentsJson, "item");
        String query = field(argumentsJson, "query");
        String dump = field(argumentsJson, "dump_level");
        return argsKey(item, query, dump);
    }

    private String dropReason(String tool, String focus, String question, Indices idx) {
        String focusKey = argsKey(focus, "", "");
        if (noRetryKeys.contains(tool + "\u0000" + focusKey)) {
            return REASON_NO_RETRY + tool;
        }
        if (!"jei_lookup".equals(tool)
                && (isPreAnswered(tool, focus, "")
                        || isPreAnswered(tool, focus, "FULL")
                        || isPreAnswered(tool, focus, "OUTPUT")
                        || isPreAnswered(tool, focus, "SLIM"))) {
            return REASON_PRE_ANSWERED + tool;
        }
        if ("consume_use".equals(tool)) {
            if (focus.isBlank()) return null;
            Boolean hit = idx.hasConsumeUse(focus);
            if (hit != null && !hit) return REASON_NO_INDEX + "consume_use";
            return null;
        }
        if ("quest_fetch".equals(tool)) {
            if (focus.isBlank()) return null;
            Boolean hit = idx.hasQuestHit(focus, question);
            if (hit != null && !hit) return REASON_NO_INDEX + "quest_fetch";
            return null;
        }
        if ("acquire".equals(tool)) {
            if (focus.isBlank()) return null;
            Boolean hit = idx.hasAcquireRoute(focus, question);
            if (hit != null && !hit) return REASON_NO_INDEX + "acquire";
            return null;
        }
        if ("jei_lookup".equals(tool) && !focus.isBlank()
                && isPreAnswered(tool, focus, "INFO")
                && isPreAnswered(tool, focus, "OUTPUT")
                && isPreAnswered(tool, focus, "SLIM")) {
            return REASON_PRE_ANSWERED + tool;
        }
        return null;
    }

    private static String preKey(String tool, String itemId, String dumpLevel) {
        String i = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        String d = dumpLevel == null ? "" : dumpLevel.trim().toUpperCase(Locale.ROOT);
        return tool + "\u0000" + i + "\u0000" + d;
    }

    private static String field(String json, String key) {
        if (json == null || json.isBlank() || key == null) return "";
        String needle = "\"" + key + "\"";
        int i = json.indexOf(needle);
        if (i < 0) return "";
        int colon = json.indexOf(':', i + needle.length());
        if (colon < 0) return "";
        int q1 = colon + 1;
        while (q1 < json.length() && Character.isWhitespace(json.charAt(q1))) q1++;
        // A value that is no string (null, a number) has no text; the next key's is not taken.
        if (q1 >= json.length() || json.charAt(q1) != '"') return "";
        int q2 = q1 + 1;
        // An escaped quote does not end the string.
        while (q2 < json.length() && json.charAt(q2) != '"') q2 += json.charAt(q2) == '\\' ? 2 : 1;
        if (q2 >= json.length()) return "";
        return json.substring(q1 + 1, q2);
    }

    public static final Indices UNKNOWN = new Indices() {
        @Override public Boolean hasConsumeUse(String itemId) { return null; }
        @Override public Boolean hasQuestHit(String itemId, String question) { return null; }
        @Override public Boolean hasAcquireRoute(String itemId, String question) { return null; }
    };

    public static Indices fixed(Boolean consume, Boolean quest, Boolean acquire) {
        return new Indices() {
            @Override public Boolean hasConsumeUse(String itemId) { return consume; }
            @Override public Boolean hasQuestHit(String itemId, String question) { return quest; }
            @Override public Boolean hasAcquireRoute(String itemId, String question) { return acquire; }
        };
    }

    public static final class LiveIndices implements Indices {
        private final PackIndex packIndex;
        private final Path gameDir;
        private final List<String> scanners;
        private final String lang;
        private final List<String> variantKeys;

        private Boolean consumeReady;
        private List<QuestGuide.Hit> questAll;

        private final HashMap<String, Boolean> consumeCache = new HashMap<>();
        private final HashMap<String, Boolean> questCache = new HashMap<>();
        private final HashMap<String, Boolean> acquireCache = new HashMap<>();

        public LiveIndices(PackIndex packIndex, Path gameDir, List<String> scanners,
                           String lang, List<String> variantKeys) {
            this.packIndex = packIndex;
            this.gameDir = gameDir;
            this.scanners = scanners == null ? List.of() : List.copyOf(scanners);
            this.lang = (lang == null || lang.isBlank()) ? "zh_tw" : lang;
            this.variantKeys = variantKeys == null ? List.of() : List.copyOf(variantKeys);
        }

        public static LiveIndices fromEnv(AskToolEnv env, AskLoopState state) {
            PackIndex idx = env == null ? null : env.index;
            Path dir = state == null ? null : state.gameDir();
            if (dir == null && env != null) dir = env.gameDir;
            List<String> scanners = state == null ? List.of() : state.scanners();
            if ((scanners == null || scanners.isEmpty()) && env != null) {
                scanners = env.scanners;
            }
            String lang = state == null ? "zh_tw" : state.lang();
            List<String> keys = state == null ? List.of() : state.variantKeys();
            return new LiveIndices(idx, dir, scanners, lang, keys);
        }

        @Override
        public Boolean hasConsumeUse(String itemId) {
            String id = norm(itemId);
            if (id.isEmpty()) return null;
            Boolean cached = consumeCache.get(id);
            if (cached != null) return cached;
            ensureConsume();
            if (consumeReady == null) return null;
            if (!consumeReady) {
                consumeCache.put(id, Boolean.FALSE);
                return Boolean.FALSE;
            }
            List<String> lines = ItemConsumeUseFacts.purposeLinesForItem(id);
            boolean hit = lines != null && !lines.isEmpty();
            consumeCache.put(id, hit);
            return hit;
        }

        @Override
        public Boolean hasQuestHit(String itemId, String question) {
            String id = norm(itemId);
            if (id.isEmpty()) return null;
            String cacheKey = id + "\u0000" + lang;
            Boolean cached = questCache.get(cacheKey);
            if (cached != null) return cached;
            if (gameDir == null) return null;
            try {
                if (questAll == null) {
                    questAll = cachedQuestIndex(gameDir, scanners, lang);
                }
                if (questAll == null || questAll.isEmpty()) return null;
                boolean hit = questIndexMentions(questAll, id);
                questCache.put(cacheKey, hit);
                return hit;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static boolean questIndexMentions(List<QuestGuide.Hit> all, String id) {
            if (all == null || all.isEmpty() || id.isEmpty()) return false;
            String needle = id.toLowerCase(Locale.ROOT);
            String displayLower = questItemDisplayNameLower(id);
            for (QuestGuide.Hit h : all) {
                if (h == null) continue;
                if (h.items() != null) {
                    for (String it : h.items()) {
                        if (it == null) continue;
                        if (it.toLowerCase(Locale.ROOT).equals(needle)) return true;
                    }
                }
                if (containsFullId(h.description(), needle) || containsFullId(h.title(), needle)) {
                    return true;
                }
                if (displayLower != null && displayLower.length() >= 4
                        && (containsFullId(h.description(), displayLower)
                                || containsFullId(h.title(), displayLower))) {
                    return true;
                }
            }
            return false;
        }

        private static String questItemDisplayNameLower(String id) {
            try {
                ResourceLocation loc = ResourceLocation.m_135820_(id);
                if (loc == null) return null;
                Item item = Registry.f_122827_.m_7745_(loc);
                if (item == null || item == Items.f_41852_) return null;
                String raw = new ItemStack(item)
                        .m_41786_().getString();
                if (raw == null || raw.isBlank()) return null;
                String lower = Plainify.stripMcFormat(raw).trim().toLowerCase(Locale.ROOT);
                if (lower.isEmpty() || lower.equals(id.toLowerCase(Locale.ROOT))) return null;
                return lower;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static boolean containsFullId(String text, String fullId) {
            return text != null && !text.isBlank()
                    && text.toLowerCase(Locale.ROOT).contains(fullId);
        }

        @Override
        public Boolean hasAcquireRoute(String itemId, String question) {
            String id = norm(itemId);
            if (id.isEmpty()) return null;
            String q = question == null ? "" : question;
            String cacheKey = id + "\u0000" + q;
            Boolean cached = acquireCache.get(cacheKey);
            if (cached != null) return cached;
            if (packIndex == null) return null;
            try {
                PackIndex.AcquireFacts bundle =
                        packIndex.acquireFactsDetailed(id, lang, variantKeys);
                List<String> lines = AskToolContext.clipAcquireLines(
                        AcquireAskTool.mergeJarRoutes(id, lang, bundle.lines()),
                        q);
                if (lines != null && !lines.isEmpty()) {
                    acquireCache.put(cacheKey, Boolean.TRUE);
                    return Boolean.TRUE;
                }
                // Jar index still loading: loose lines exist, so the answer is not yet known
                if (PackAiConfig.scanModJars()
                        && !JarLightIndex.INSTANCE.isReady()) {
                    List<String> loose = bundle.lines();
                    if (loose != null && !loose.isEmpty()) return null;
                }
                acquireCache.put(cacheKey, Boolean.FALSE);
                return Boolean.FALSE;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private void ensureConsume() {
            if (consumeReady != null) return;
            if (gameDir == null) {
                consumeReady = ItemConsumeUseFacts.isLoaded() ? Boolean.TRUE : null;
                return;
            }
            try {
                ItemConsumeUseFacts.ensure(gameDir);
                consumeReady = Boolean.TRUE;
            } catch (Throwable ignored) {
                consumeReady = null;
            }
        }

        private static String norm(String itemId) {
            return itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        }
    }

    private static synchronized List<QuestGuide.Hit> cachedQuestIndex(Path gameDir, List<String> scanners, String lang) {
        String key = gameDir + "|" + lang;
        long now = System.currentTimeMillis();
        List<QuestGuide.Hit> cached = questCacheHits;
        if (cached != null && key.equals(questCacheKey)
                && (now - questCacheAtMs) < QUEST_CACHE_TTL_MS) {
            return cached;
        }
        List<QuestGuide.Hit> hits = QuestGuide.index(gameDir, scanners, lang, false);
        questCacheHits = hits;
        questCacheKey = key;
        questCacheAtMs = now;
        return hits;
    }
}
