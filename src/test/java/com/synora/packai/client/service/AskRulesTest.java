/*
 * Drives the ask pipeline with a scripted model instead of a network client, so each test fixes
 * the exact replies and can inspect what every round was sent. The shared setup starts the game on
 * the example world and ticks until the obtain graph is ready, before any test asks. The tests
 * check how the model's answer text is cleaned up, the single final round with no tools offered,
 * and the one late retry after earlier prose. They also check that a fallback answer is left out
 * of the history sent with the next question.
 */
package com.synora.packai.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.synora.packai.api.AskTool;
import com.synora.packai.client.chat.ChatMessage;
import com.synora.packai.logic.AskHistoryFilter;
import com.synora.packai.logic.AskLoopState;
import com.synora.packai.logic.AskToolEnv;
import com.synora.packai.logic.AskToolLoop;
import com.synora.packai.logic.LlmClient;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.ReplyLang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The rules an ask rests on, driven with a scripted model: the answer guards, the final no-tools
 * round and the late retry of the tool loop, and the history filter on the next prompt.
 */
class AskRulesTest {
    /**
     * Reply language for every loop state built here; it is also used to look up the expected
     * localized fallback reason.
     */
    private static final String LANG = "en_us";

    @BeforeAll
    static void start() throws Exception {
        Launcher game = Launcher.start(Path.of("stubs/standin/example-world.json"),
                Files.createTempDirectory("packai-ask-rules"));
        // The loop stops after 200 ticks so a graph that never becomes ready cannot hang the
        // suite; unlike the setup in AskServiceTest, readiness is not asserted afterwards.
        for (int i = 0; i < 200 && !ObtainGraphRuntime.INSTANCE.ready(); i++) {
            game.run("tick 1");
        }
    }

    /** A model that answers from a script and records what each round was sent. */
    static final class ScriptedLlm extends LlmClient {
        /**
         * Replies are taken front to back, one for each complete call.
         */
        final Deque<Reply> script = new ArrayDeque<>();
        /**
         * The number of tools offered in each round, in order; a zero marks a round that ran
         * without tools.
         */
        final List<Integer> toolsOffered = new ArrayList<>();
        /**
         * The full JSON of the messages each round received, so a test can search one round's
         * input for a tool result that was fed back.
         */
        final List<String> sent = new ArrayList<>();

        ScriptedLlm(Reply... replies) {
            // The overridden complete never uses the URL, model name or key given here.
            super("http://unused", "scripted", "");
            script.addAll(List.of(replies));
        }

        @Override
        public Reply complete(JsonArray messages, List<AskTool> tools, long deadlineMs) {
            toolsOffered.add(tools.size());
            sent.add(messages.toString());
            // Once the script runs out, every further round gets an empty reply with no tool calls
            // instead of the null that poll would give.
            return script.isEmpty() ? new Reply("", List.of()) : script.poll();
        }
    }

    private static LlmClient.Reply text(String content) {
        return new LlmClient.Reply(content, List.of());
    }

    /**
     * Every call uses the id c1 and empty JSON arguments; the tests only need the tool name to
     * appear in the result that is fed back.
     */
    private static LlmClient.Reply call(String prose, String tool) {
        return new LlmClient.Reply(prose, List.of(new LlmClient.ToolCall("c1", tool, "{}")));
    }

    private static AskLoopState loop(String question, String focus, int rounds) {
        // The deadline is 60,000 ms from now, so rounds end by the round budget or the script,
        // never by time.
        return new AskLoopState(question, focus, LANG, true, rounds, System.currentTimeMillis() + 60_000L);
    }

    @Test
    void answerGuardsCleanTheModelsBody() throws Exception {
        ScriptedLlm llm = new ScriptedLlm(text(
                "Craft it from three Iron Ingots and two Sticks, see card 1 and card 7.\n"
                        + "這是一段很長的中文說明不應該出現在英文回答\n"
                        + "[Machine]\nMechanical Press\nPress the ingots first."));
        // No history is passed, and the focus item is set, so the reply gets the single card
        // asserted next.
        ChatMessage a = AskService.answer(loop("How do I make an iron pickaxe?", "minecraft:iron_pickaxe", 4),
                List.of(), llm);

        // With one card attached, card 1 is the only valid cite. Removing "card 7" leaves "and"
        // directly before the period, which is why the expected text ends in "card 1 and.".
        assertEquals(1, a.cards().size());
        // The in-range cite stays, the card that does not exist goes, and so do the wrong-script
        // run and the machine section unrelated to the pickaxe.
        assertEquals("Craft it from three Iron Ingots and two Sticks, see card 1 and.", a.text());
    }

    @Test
    void loopRunsOneFinalNoToolsRoundWhenTheBudgetEndsWithoutProse() throws Exception {
        ScriptedLlm llm = new ScriptedLlm(call("", "jei_lookup"), text("Use the crafting table."));
        // The round budget is 1, so the first reply spends it on a tool call with no prose; the
        // second scripted reply answers the final no-tools round.
        AskLoopState state = loop("How do I make a stick?", "", 1);

        // The message array starts empty, so everything in llm.sent comes from the loop itself.
        AskToolLoop.Outcome o = AskToolLoop.run(llm, new JsonArray(), state, new AskToolEnv(state));

        assertTrue(o.finalRound());
        assertFalse(o.lateRetry());
        assertEquals("Use the crafting table.", o.answer());
        // Exactly two entries: the one budgeted round plus the final round, with no retry round.
        assertEquals(List.of(2, 0), llm.toolsOffered, "tools in the main round, none in the final one");
        // sent.get(1) is the final round's input; finding the miss line there shows the tool
        // result was appended before that round ran.
        assertTrue(llm.sent.get(1).contains("[TOOL_MISS] jei_lookup"), "the tool result went back first");
    }

    @Test
    void loopRetriesOnceWhenTheReplyStaysEmptyAfterEarlierProse() throws Exception {
        // Earlier prose blocks the final round, so the empty reply gets the late retry instead.
        ScriptedLlm llm = new ScriptedLlm(call("Let me look that up.", "jei_lookup"), text("  "),
                text("<think>plan</think>Smelt raw iron in a furnace."));
        // With a budget of 4 rounds, the blank second reply comes before the budget ends; the
        // third scripted reply is the retry.
        AskLoopState state = loop("How do I get iron?", "", 4);

        AskToolLoop.Outcome o = AskToolLoop.run(llm, new JsonArray(), state, new AskToolEnv(state));

        assertFalse(o.finalRound());
        assertTrue(o.lateRetry());
        // The think block is stripped from the retry's text before it becomes the answer.
        assertEquals("Smelt raw iron in a furnace.", o.answer());
        // Three rounds in total: the tool call, the blank reply and the retry; no final no-tools
        // round was added.
        assertEquals(3, llm.toolsOffered.size());
    }

    @Test
    void anEmptyAnswerFallsBackAndStaysOutOfTheNextPrompt() throws Exception {
        // The retry only leaks a tool call, which is not an answer.
        ScriptedLlm empty = new ScriptedLlm(call("Checking.", "jei_lookup"), text(""),
                text("<tool_call>{\"name\":\"jei_lookup\",\"arguments\":{}}</tool_call>"));
        ChatMessage fallback = AskService.answer(loop("What is a stick for?", "", 4), List.of(), empty);
        // Matched with contains rather than equality, since the fallback text only has to include
        // the localized llm_empty reason.
        assertTrue(fallback.text().contains(ReplyLang.askMissReason(LANG, "llm_empty")), fallback.text());
        assertTrue(fallback.synthetic());

        // The history mixes two real exchanges with the fallback and a synthetic assistant line;
        // only the real turns and every user question should reach the prompt.
        List<ChatMessage> history = List.of(
                new ChatMessage(ChatMessage.Role.USER, "How do I make a stick?", false, List.of()),
                new ChatMessage(ChatMessage.Role.ASSISTANT, "Two planks make four sticks.", false, List.of()),
                new ChatMessage(ChatMessage.Role.USER, "What is a stick for?", false, List.of()),
                fallback,
                new ChatMessage(ChatMessage.Role.ASSISTANT, "Not from the model.", true, List.of()));
        // The new question is expected to come out as the last user turn.
        JsonArray messages = AskService.buildMessages(loop("And a pickaxe?", "", 4), history, null);

        List<String> turns = new ArrayList<>();
        for (JsonElement e : messages) {
            turns.add(e.getAsJsonObject().get("role").getAsString() + ": "
                    + e.getAsJsonObject().get("content").getAsString());
        }
        // subList(1, ...) skips the first message, which is not part of the history. Both
        // assistant messages marked synthetic are gone, while the user question the fallback
        // answered stays.
        assertEquals(List.of("user: How do I make a stick?", "assistant: Two planks make four sticks.",
                "user: What is a stick for?", "user: And a pickaxe?"), turns.subList(1, turns.size()));
        // The filter also recognizes the fallback from its text alone, without looking at the
        // synthetic flag.
        assertTrue(AskHistoryFilter.isFallbackAssistantText(fallback.text()));
    }
}
