/*
 * Turns one player question into one assistant chat message. submit reserves the chat under a
 * class lock, records the question and hands the work to a single daemon worker thread. ask resets
 * the per-ask statics and opens a trace around answer. answer gathers local facts for the focus
 * item and runs the model loop when one is configured. It then picks a clarify, fallback or model
 * body and passes it through a fixed chain of text guards. The result returns to the client thread
 * with the chat id taken at submit time, and the busy flag keeps a second ask from starting
 * meanwhile.
 */
package com.synora.packai.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synora.packai.PackAiMod;
import com.synora.packai.client.chat.ChatMessage;
import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.AnswerLanguageGuard;
import com.synora.packai.logic.AskBodyCardConsistency;
import com.synora.packai.logic.AskFocusPrefetch;
import com.synora.packai.logic.AskHistoryFilter;
import com.synora.packai.logic.AskLoopState;
import com.synora.packai.logic.AskToolEnv;
import com.synora.packai.logic.AskToolLoop;
import com.synora.packai.logic.AskTrace;
import com.synora.packai.logic.CardRefValidator;
import com.synora.packai.logic.ClarifyArgs;
import com.synora.packai.logic.ClarifyBody;
import com.synora.packai.logic.GenericUseNotes;
import com.synora.packai.logic.LlmClient;
import com.synora.packai.logic.MachineSectionGuard;
import com.synora.packai.logic.NbtTypeHint;
import com.synora.packai.logic.ObtainPathInsert;
import com.synora.packai.logic.ObtainPathService;
import com.synora.packai.logic.ObtainPathText;
import com.synora.packai.logic.ObtainPaths;
import com.synora.packai.logic.RecipeCard;
import com.synora.packai.logic.RecipeCategoryPolicy;
import com.synora.packai.logic.ReplyLang;
import com.synora.packai.logic.ReplySources;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The ask: one question (with an optional focus item) in, one assistant message out.
 *
 * <p>{@link #submit} adds the question to the chat and runs the ask on a worker thread: the
 * focus item's recipe cards ({@link AskFocusPrefetch}), its obtain paths
 * ({@link ObtainPathService}, the primary path saved as the world's route), the LLM tool loop
 * ({@link AskToolLoop}) with the chat history from {@link AskHistoryFilter}, the clarify reply,
 * and the answer guards. Without an LLM, or when it fails or stays empty, the answer is built
 * from the local facts. The answer is appended on the client thread.</p>
 */
public final class AskService {

    /** Main-loop LLM rounds of one ask. */
    static final int MAX_LLM_ROUNDS = 4;
    /** Wall-clock budget of one ask's main loop. */
    static final long WALL_MS = 90_000L;
    /** Time the focus prefetch may spend in JEI. */
    static final long PREFETCH_MS = 5_000L;

    /** The headings that open a machine-usage section in an answer. */
    private static final List<String> MACHINE_HEADINGS = List.of("[Machine]", "【機器】", "【机器】");
    /** A line that opens another section: a markdown heading or a bracketed heading alone. */
    private static final Pattern SECTION_START = Pattern.compile("^\\s*(#{1,3} .*|\\[[^\\]]+\\]|【[^】]+】)\\s*$");

    /**
     * One daemon thread runs every ask queued from here in turn, so the per-ask statics reset in
     * ask are not shared by two of these asks at once. Being a daemon, it does not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PackAI-Ask");
        t.setDaemon(true);
        return t;
    });

    private AskService() {
    }

    /**
     * Adds the question as a USER message, marks the chat busy and runs the ask off the client
     * thread; its one ASSISTANT message is appended on the client thread, which clears busy.
     *
     * @return false (and nothing happens) while an ask is running or when the question is blank
     */
    public static boolean submit(String question, @Nullable String focusItemId) {
        // A null question counts as blank, and trimming means whitespace-only input is refused
        // before any chat state changes.
        String q = question == null ? "" : question.trim();
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance there is nothing to post the answer back to, so the call is
        // refused.
        if (q.isEmpty() || mc == null) {
            return false;
        }
        List<ChatMessage> history;
        long chatId;
        // The busy test, the busy set and the append share one lock, so two quick submits cannot
        // both pass the busy check and both append a question.
        synchronized (AskService.class) {
            if (ChatSession.isBusy()) {
                return false;
            }
            ChatSession.setBusy(true);
            // The history is the chat before this question; the question itself goes last.
            history = ChatSession.messages();
            ChatSession.append(new ChatMessage(ChatMessage.Role.USER, q, false, List.of()));
            // The chat id read here, inside the same lock as the append, travels with the answer
            // so the answer is tied to the chat that received the question.
            chatId = ChatSession.chatId();
        }
        // Language and game directory are read on the client thread before the hand-off, so the
        // worker needs no client state for them.
        String lang = ReplyLang.current();
        Path gameDir = mc.f_91069_.toPath();
        WORKER.execute(() -> {
            ChatMessage answer = ask(q, focusItemId, history, lang, gameDir);
            // ask catches every Throwable, so this append is reached for every accepted question,
            // which releasing the busy flag depends on.
            mc.execute(() -> ChatSession.appendAnswer(chatId, answer));
        });
        return true;
    }

    /** Runs one ask to its assistant message (worker thread). Never throws. */
    static ChatMessage ask(String question, @Nullable String focusItemId, List<ChatMessage> history,
            String lang, Path gameDir) {
        // The focus is trimmed again here; an empty focus makes answer skip the prefetch, the
        // obtain path and the route save.
        String focus = focusItemId == null ? "" : focusItemId.trim();
        // These counters and notes live in statics that outlast an ask, so they are reset before
        // any work starts.
        RecipeCategoryPolicy.resetAskCounters();
        GenericUseNotes.clear();
        // The trace opened here is always closed in finally with ok or error, so every begin has a
        // matching close even when answer throws.
        AskTrace.begin(gameDir, "ask", focus);
        String status = "ok";
        try {
            LlmClient llm = LlmClient.fromConfig();
            AskLoopState loop = new AskLoopState(question, focus, lang, llm != null, MAX_LLM_ROUNDS,
                    System.currentTimeMillis() + WALL_MS);
            return answer(loop, history, llm);
        } catch (Throwable t) {
            status = "error";
            PackAiMod.LOGGER.warn("Pack AI ask failed: {}", t.toString());
            String l = ReplyLang.normalize(lang);
            return new ChatMessage(ChatMessage.Role.ASSISTANT,
                    ReplyLang.tr(l, "packai.reply.ask_miss_retry", ReplyLang.askMissReason(l, "llm_error")),
                    true, List.of());
        } finally {
            // Logged in finally so the per-ask category summary is written for failed asks too.
            RecipeCategoryPolicy.logAskSummary();
            AskTrace.close(status);
        }
    }

    /** The ask proper, given its loop state and the LLM (null when none is configured). */
    static ChatMessage answer(AskLoopState loop, List<ChatMessage> history, @Nullable LlmClient llm)
            throws InterruptedException {
        String lang = loop.lang();
        String focus = loop.focusItemId();
        AskToolEnv env = new AskToolEnv(loop);

        // Local facts: the focus item's cards and its obtain paths.
        ObtainPathService.Result path = null;
        if (!focus.isEmpty()) {
            // env.within wraps the prefetch and its result is ignored, hence the null return. The
            // prefetch gets its own 5 s deadline, separate from the ask's 90 s wall clock.
            env.within(() -> {
                AskFocusPrefetch.run(loop, focus, env, System.currentTimeMillis() + PREFETCH_MS);
                return null;
            });
            // Obtain paths are computed after the prefetch, capped at MAX_INSERT_LINES lines,
            // traced and saved before the model runs, so a failing model still leaves the route
            // stored.
            path = ObtainPathService.compute(focus, lang, ObtainPathText.MAX_INSERT_LINES);
            ObtainPathService.traceEvent("obtain.path", path);
            saveRoute(focus, path);
        }

        // The model, when one is configured.
        String body = "";
        boolean clarify = false;
        // offline starts true without a model and also becomes true when the model call throws; it
        // later feeds the uncertain-marker decision.
        boolean offline = llm == null;
        String miss = null;
        if (llm != null) {
            try {
                AskToolLoop.Outcome o = AskToolLoop.run(llm, buildMessages(loop, history, path), loop, env);
                body = o.answer();
                clarify = o.clarify();
                // An empty reply is recorded as a miss only when it is neither a clarify nor the
                // result of a refused clarify; the refused case gets its own fallback branch
                // below.
                if (!clarify && body.isBlank() && !loop.clarifyRefused()) {
                    miss = "llm_empty";
                }
            } catch (IOException e) {
                PackAiMod.LOGGER.warn("Pack AI llm failed: {}", e.toString());
                offline = true;
                miss = "llm_error";
            }
        }

        // A clarify answer carries no cards, so cardsOut is 0 and every card-dependent step below
        // works on an empty catalog.
        List<RecipeCard> cards = clarify ? List.of() : loop.catalogCards();
        int cardsOut = cards.size();
        // The obtain lines are filtered against how many cards the answer will carry, so cards and
        // path text are shown together consistently.
        List<ObtainPathText.Line> obtainLines = path == null ? List.of()
                : ObtainPathInsert.filterLinesForCards(path.lines(), path.paths(), cardsOut, lang);
        // Local material counts as present with at least one card or a found obtain path. It only
        // feeds the uncertain-marker test.
        boolean hasLocalMaterial = cardsOut > 0 || (path != null && path.hasPath());

        String kind;
        // The branches are tried in order: clarify, then a refused clarify with a blank body, then
        // any other blank body, else the model's text. For example, when the model errored, body
        // is empty and miss is llm_error, so the third branch builds the local facts headed by a
        // retry note.
        if (clarify) {
            kind = "clarify";
            body = ClarifyBody.build(loop, displayNames(loop.pendingClarify(), lang));
            // Marking the chat records that its clarify was spent; clarifyAsked later feeds
            // shouldMarkUncertain.
            ChatSession.markClarifyAsked();
        } else if (ClarifyBody.clarifyRefusedBlank(loop, body)) {
            kind = "fallback";
            body = ClarifyBody.appendUncertain(ClarifyBody.buildFallback(loop, Map.of()), lang);
        } else if (body.isBlank()) {
            kind = "fallback";
            body = localFacts(focus, obtainLines, cardsOut, miss, lang);
        } else {
            kind = "answer";
            // The model's text is guarded in a fixed order: foreign-language runs stripped, card
            // references beyond cardsOut removed, and the machine section checked. Only then are
            // the local obtain lines appended, so these guards never edit the locally built block.
            body = AnswerLanguageGuard.stripForeignRuns(body, lang);
            body = CardRefValidator.stripOutOfRangeCardRefs(body, cardsOut);
            body = guardMachineSection(body, focus, loop.question(), String.join("\n", loop.recipeCardLines()), cards);
            body = appendObtainLines(body, obtainLines, lang);
        }
        // The NBT hint runs for fallback and model answers but never for a clarify body, whose
        // card list is empty anyway.
        if (!clarify) {
            NbtTypeHint.TypeMatchContext nbt = NbtTypeHint.contextFromCards(cards);
            body = NbtTypeHint.ensure(body, nbt.ingredientNames(), nbt.outputQualifier(), lang);
        }
        // The last flag is true for clarify and fallback bodies, letting reconcile treat locally
        // built text, such as the obtain-unknown sentence, apart from model prose.
        body = AskBodyCardConsistency.reconcile(body, lang, cardsOut, !"answer".equals(kind));
        if (!clarify && ClarifyBody.shouldMarkUncertain(PackAiConfig.clarifyEnabled(), offline,
                ChatSession.clarifyAsked(), hasLocalMaterial)) {
            body = ClarifyBody.appendUncertainBeforeFooter(body, lang);
        }

        // Copied into a final local because body is reassigned above and cannot be captured by the
        // lambda.
        final int chars = body.length();
        AskTrace.event("ask.answer", o -> {
            o.addProperty("kind", kind);
            o.addProperty("cards", cardsOut);
            o.addProperty("chars", chars);
        });
        // The llm field logs none without a model, otherwise ok or the miss reason.
        PackAiMod.LOGGER.info("Pack AI ask focus={} kind={} cards={} llm={}", focus, kind, cardsOut,
                llm == null ? "none" : miss == null ? "ok" : miss);
        // Answers the model did not write are synthetic and stay out of the LLM history.
        return new ChatMessage(ChatMessage.Role.ASSISTANT, body, "fallback".equals(kind), cards);
    }

    /**
     * The recipe-card catalog as the numbered lines the model cites: {@code card N (role,
     * category): inputs -> output; notes}, numbered from 1 in catalog order.
     */
    public static List<String> buildCatalogLines(List<RecipeCard> cards, String lang) {
        // Numbering counts every entry, nulls included, so a card's number is always its catalog
        // position. For example, [A, null] gives a full line for card 1 and "card 2: ?".
        if (cards == null || cards.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(cards.size());
        int n = 0;
        for (RecipeCard c : cards) {
            n++;
            if (c == null) {
                out.add("card " + n + ": ?");
                continue;
            }
            StringBuilder sb = new StringBuilder("card ").append(n).append(" (");
            // A missing prompt role is written as recipe; a blank category is left out together
            // with its comma.
            sb.append(c.promptRole() == null ? "recipe" : c.promptRole());
            if (c.categoryTitle() != null && !c.categoryTitle().isBlank()) {
                sb.append(", ").append(c.categoryTitle().trim());
            }
            sb.append("): ").append(stackList(c.inputs(), lang)).append(" -> ").append(stackList(c.outputs(), lang));
            if (!c.notes().isEmpty()) {
                sb.append("; ").append(String.join("; ", c.notes()));
            }
            out.add(sb.toString());
        }
        return out;
    }

    private static String stackList(List<ItemStack> stacks, String lang) {
        List<String> parts = new ArrayList<>();
        if (stacks != null) {
            for (ItemStack s : stacks) {
                // Null stacks and stacks for which m_41619_ holds are skipped and never written.
                if (s == null || s.m_41619_()) continue;
                String label = ObtainPathText.itemLabelForStack(s, lang);
                // When m_41613_ exceeds 1 its value follows a ×: 3 gives label×3, while 1 shows
                // the label alone.
                parts.add(s.m_41613_() > 1 ? label + "×" + s.m_41613_() : label);
            }
        }
        // A null or fully skipped list renders as -, so a card line always shows both sides of the
        // arrow.
        return parts.isEmpty() ? "-" : String.join(", ", parts);
    }

    /** Saves the primary obtain path as the current world's route for the item. */
    private static void saveRoute(String focus, ObtainPathService.Result r) {
        // Nothing is saved when there is no path or when route marks are turned off in config.
        if (r == null || !r.hasPath() || r.paths().isEmpty() || !PackAiConfig.routeMarks()) {
            return;
        }
        // The primary path is chosen as ObtainPathInsert picks it: the first complete one, else the first.
        ObtainPaths.Path primary = r.paths().get(0);
        // Null entries are passed over; if none is complete, primary stays at index 0.
        for (ObtainPaths.Path p : r.paths()) {
            if (p != null && p.complete()) {
                primary = p;
                break;
            }
        }
        // Each save is stamped with the current instant and RouteStore's mods stamp, alongside the
        // focus id and the chosen path.
        RouteStore.save(RouteStoreCodec.fromPath(focus, Instant.now().toString(), RouteStore.modsStamp(), primary));
        PackAiMod.LOGGER.info("Pack AI route saved item={} steps={}", focus,
                primary == null || primary.steps() == null ? 0 : primary.steps().size());
    }

    /** System prompt (facts and card lines), the filtered history, then the question. */
    static JsonArray buildMessages(AskLoopState loop, List<ChatMessage> history, ObtainPathService.Result path) {
        // The system prompt is one string: fixed instructions, then the focus item, the card lines
        // and the obtain lines. Each later part is added only when non-empty and is preceded by a
        // blank line.
        StringBuilder sys = new StringBuilder();
        sys.append("You are Pack AI, an assistant for this Minecraft modpack. Answer in the language ")
                .append(loop.lang()).append(". Use the facts below and the tools; do not invent recipes. ")
                .append("Cite recipe cards as \"card N\". Call ask_clarify only when the question is ambiguous.");
        if (!loop.focusItemId().isEmpty()) {
            sys.append("\n\nFocus item: ").append(loop.focusItemId());
        }
        if (!loop.recipeCardLines().isEmpty()) {
            sys.append("\n\nRecipe cards shown to the player:\n").append(String.join("\n", loop.recipeCardLines()));
        }
        List<String> obtain = path == null ? List.of() : ObtainPathInsert.lineTexts(path.lines());
        if (!obtain.isEmpty()) {
            sys.append("\n\nObtain path:\n").append(String.join("\n", obtain));
        }
        JsonArray messages = new JsonArray();
        messages.add(message("system", sys.toString()));
        // The history passes through AskHistoryFilter first; every role other than ASSISTANT is
        // sent as user.
        for (ChatMessage m : AskHistoryFilter.forLlm(history)) {
            messages.add(message(m.role() == ChatMessage.Role.ASSISTANT ? "assistant" : "user", m.text()));
        }
        // The question goes last, after the history; submit captured that history before appending
        // the question, so it is not sent twice.
        messages.add(message("user", loop.question()));
        return messages;
    }

    private static JsonObject message(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }

    /** Display labels of the clarify guess and candidates that are item ids. */
    private static Map<String, String> displayNames(ClarifyArgs.PendingClarify pending, String lang) {
        Map<String, String> out = new LinkedHashMap<>();
        if (pending == null) {
            return out;
        }
        // The candidates are copied so the pending list is not changed. The guess goes last, so a
        // guess that is also a candidate keeps the candidate's position in the map. Keys are
        // trimmed ids, and ids that resolve to no item are left out.
        List<String> raws = new ArrayList<>(pending.candidates());
        raws.add(pending.guess());
        for (String raw : raws) {
            Item item = itemOf(raw);
            if (item != null) {
                out.put(raw.trim(), ObtainPathText.itemLabelForItem(item, lang));
            }
        }
        return out;
    }

    private static Item itemOf(String raw) {
        // Only strings with a colon after at least one character are looked up, so a bare name
        // such as stick never reaches the registry.
        if (raw == null || raw.isBlank() || raw.indexOf(':') <= 0) {
            return null;
        }
        try {
            // A malformed id makes the ResourceLocation constructor throw. That, a null lookup,
            // and a lookup that yields Items.f_41852_ all map to null.
            Item item = Registry.f_122827_.m_7745_(new ResourceLocation(raw.trim()));
            return item == null || item == Items.f_41852_ ? null : item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The answer from the local facts: the miss note when the model failed or stayed empty, then
     * the obtain lines under their heading, or the obtain-unknown sentence (which
     * {@link AskBodyCardConsistency} swaps for the cards-below sentence when cards follow). With
     * no focus item there are no facts, and the body-unavailable text stands in.
     */
    static String localFacts(String focus, List<ObtainPathText.Line> obtainLines, int cardsOut,
            @Nullable String miss, String lang) {
        List<String> out = new ArrayList<>();
        // Examples: with miss llm_error, a focus set and no obtain lines, the body is the retry
        // note and then the obtain-unknown sentence. With no focus, no cards and no miss, only the
        // body-unavailable text appears.
        if (miss != null) {
            out.add(ReplyLang.tr(lang, "packai.reply.ask_miss_retry", ReplyLang.askMissReason(lang, miss)));
        }
        List<String> obtain = ObtainPathInsert.lineTexts(obtainLines);
        if (!obtain.isEmpty()) {
            out.add(ReplyLang.sectionHowToGet(lang));
            out.addAll(obtain);
        } else if (!focus.isEmpty() || cardsOut > 0) {
            out.add(ReplyLang.obtainUnknown(lang));
        } else if (miss == null) {
            out.add(ReplyLang.askBodyUnavailable(lang));
        }
        // Blank translations are dropped so the join never produces empty lines.
        out.removeIf(String::isBlank);
        return String.join("\n", out);
    }

    /** Appends the obtain lines under the how-to-get heading, before a sources footer. */
    private static String appendObtainLines(String body, List<ObtainPathText.Line> lines, String lang) {
        List<String> texts = ObtainPathInsert.lineTexts(lines);
        if (texts.isEmpty()) {
            return body;
        }
        String block = ReplyLang.sectionHowToGet(lang) + "\n" + String.join("\n", texts);
        // When a sources footer is found, the block goes between the answer and the footer, after
        // a blank line; otherwise it is appended at the end after a blank line.
        var footer = ReplySources.HEADER.matcher(body);
        if (footer.find()) {
            return body.substring(0, footer.start()).stripTrailing() + "\n\n" + block + "\n" + body.substring(footer.start());
        }
        return body.stripTrailing() + "\n\n" + block;
    }

    /**
     * Runs {@link MachineSectionGuard#filterMachineSection} on the answer's machine section (its
     * heading line up to the next section); an unrelated section is removed with its heading.
     */
    static String guardMachineSection(String body, String focus, String question, String recipeGetText,
            List<RecipeCard> cards) {
        // The -1 limit keeps trailing empty strings, so the line indices cover the whole body and
        // the rejoined text keeps its trailing lines.
        String[] lines = body.split("\n", -1);
        int start = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only the first line that equals a heading after trimming opens the section; later
            // machine headings are left alone.
            if (MACHINE_HEADINGS.contains(lines[i].trim())) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return body;
        }
        int end = start + 1;
        while (end < lines.length && !SECTION_START.matcher(lines[end]).matches()
                && !ReplySources.HEADER.matcher(lines[end]).lookingAt()) {
            end++;
        }
        String section = String.join("\n", java.util.Arrays.copyOfRange(lines, start, end));
        String kept = MachineSectionGuard.filterMachineSection(section, focus, question, recipeGetText, cards);
        // An unchanged section returns the original body as is, skipping the blank-line collapsing
        // below.
        if (kept.equals(section)) {
            return body;
        }
        List<String> out = new ArrayList<>(java.util.Arrays.asList(lines).subList(0, start));
        if (!kept.isBlank()) {
            out.add(kept);
        }
        out.addAll(java.util.Arrays.asList(lines).subList(end, lines.length));
        // Removing a section can leave stacked blank lines, so runs of three or more newlines
        // shrink to a single blank line and the ends are stripped.
        return String.join("\n", out).replaceAll("\n{3,}", "\n\n").strip();
    }
}
