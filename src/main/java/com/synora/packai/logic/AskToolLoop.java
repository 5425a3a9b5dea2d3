/*
 * Drives one ask through repeated chat-completion rounds. A reply with tool calls has its
 * assistant message and one tool message per call appended to messages, and the loop goes round
 * again. A reply without tool calls ends the loop. AskLoopState gates and counts each round, and
 * AskFinalRound records how the loop ended so it can decide on a tools-free final round.
 * AskLateRetry then decides on one more tools-free request. Tool bodies run inside
 * AskToolEnv.within, and each call's emissions are committed right after it.
 */
package com.synora.packai.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synora.packai.PackAiMod;
import com.synora.packai.api.AskTool;
import com.synora.packai.api.AskToolArgs;

import java.io.IOException;
import java.util.List;

/**
 * The LLM tool loop of one ask. Each round sends the messages with the offered tools; tool calls
 * run with {@link AskToolEnv#current()} set and their results go back as tool messages. The turn
 * ends on visible prose, on an empty reply, when {@code ask_clarify} queued a clarify, or when
 * {@link AskLoopState} has no round or wall time left. Then {@link AskFinalRound} may allow one
 * final no-tools round, and {@link AskLateRetry} one retry on a still empty reply.
 */
public final class AskToolLoop {

    /** Time granted to the final round and the late retry, which may run after the wall budget. */
    static final long EXTRA_ROUND_MS = 30_000L;

    /**
     * What the loop ended with.
     *
     * @param answer     the visible answer, "" when none
     * @param clarify    true when {@code ask_clarify} queued a clarify (the answer is then "")
     * @param finalRound true when the final no-tools round ran
     * @param lateRetry  true when the late retry ran
     */
    public record Outcome(String answer, boolean clarify, boolean finalRound, boolean lateRetry) {}

    private AskToolLoop() {
    }

    /** The visible prose of a model message: scrubbed, or "" when nothing visible is left. Never null. */
    public static String proseOrBlank(String content) {
        String s = AskReplyScrub.scrub(content);
        return AskReplyScrub.isVisiblyEmpty(s) ? "" : s;
    }

    /**
     * Runs the loop. {@code messages} (system, history, question) grows with the assistant tool
     * calls and tool results.
     *
     * @throws IOException when a round fails; the ask then answers from its local facts
     */
    public static Outcome run(LlmClient llm, JsonArray messages, AskLoopState loop, AskToolEnv env)
            throws IOException, InterruptedException {
        // The tools the loop offers: the recipe-card tool and ask_clarify.
        List<AskTool> tools = List.of(new RenderRecipeCardsAskTool(), new ClarifyAskTool());
        AskFinalRound finalRound = new AskFinalRound();
        String answer = "";
        boolean clarify = false;
        // Counts rounds that returned tool calls, not single calls; it feeds the budget reason and
        // the log line.
        int hops = 0;
        while (true) {
            // Checked before every request, the first included, so an ask with no budget left
            // never reaches the endpoint and goes straight to the final-round decision.
            if (!loop.canLlm()) {
                finalRound.markBudgetExhausted(AskFinalRound.reasonFor(loop, hops));
                break;
            }
            LlmClient.Reply reply = llm.complete(messages, tools, loop.wallDeadlineMs());
            // Counted only after the reply arrived; if complete throws, the exception leaves run
            // before this line.
            loop.noteLlmRound();
            // Every round's content goes to finalRound, tool-call rounds included.
            finalRound.noteLlmContent(reply.content());
            if (!reply.toolCalls().isEmpty()) {
                // The assistant message must come before its tool results, so each tool message's
                // tool_call_id refers to a call already in the history.
                messages.add(assistantToolCalls(reply));
                for (LlmClient.ToolCall call : reply.toolCalls()) {
                    // Calls run in reply order, and a result is appended for each one, even a miss
                    // text, so every call id gets an answer.
                    messages.add(toolResult(call, runTool(tools, call, env)));
                }
                hops++;
                // A queued clarify ends the turn: the reply is the clarify body, nothing else.
                if (loop.pendingClarify() != null) {
                    clarify = true;
                    break;
                }
                continue;
            }
            // Prose that scrubs to nothing counts as blank, the same as an empty reply.
            answer = proseOrBlank(reply.content());
            if (answer.isBlank()) {
                finalRound.markEndedEmpty();
            }
            break;
        }
        boolean ranFinal = false;
        // The final round offers an empty tool list, so the model can only answer in prose. Its
        // deadline is set fresh, 30 s from now, because the wall deadline may already have passed.
        if (!clarify && answer.isBlank() && finalRound.shouldFinalRound()) {
            finalRound.markFinalRoundAttempted();
            ranFinal = true;
            answer = proseOrBlank(llm.complete(messages, List.of(),
                    System.currentTimeMillis() + EXTRA_ROUND_MS).content());
        }
        boolean ranRetry = false;
        // The retry is considered only when no clarify is queued and the answer is still blank
        // after the final round; AskLateRetry also weighs finalRound.
        if (AskLateRetry.shouldAttempt(!clarify && answer.isBlank(), finalRound)) {
            ranRetry = true;
            String raw = llm.complete(messages, List.of(), System.currentTimeMillis() + EXTRA_ROUND_MS).content();
            String scrubbed = AskReplyScrub.scrub(raw);
            // The scrubbed text replaces the answer only when acceptRetry takes it; otherwise the
            // answer stays blank.
            if (AskLateRetry.acceptRetry(raw, scrubbed)) {
                answer = scrubbed;
            }
        }
        // Only counts, flags and the answer length are logged, never the answer text.
        PackAiMod.LOGGER.info("Pack AI ask loop hops={} clarify={} budget={} final_round={} late_retry={} chars={}",
                hops, clarify, finalRound.budgetReason() == null ? "" : finalRound.budgetReason().traceToken(),
                ranFinal, ranRetry, answer.length());
        return new Outcome(answer, clarify, ranFinal, ranRetry);
    }

    /** Runs one call of an offered tool with the env current, then commits its card emissions. */
    private static String runTool(List<AskTool> tools, LlmClient.ToolCall call, AskToolEnv env) {
        // Tools are matched by exact name, and the first match wins.
        for (AskTool tool : tools) {
            if (tool.name().equals(call.name())) {
                String result = env.within(() -> tool.run(new AskToolArgs(call.argumentsJson())));
                // Reached only after within() returns normally; if the tool throws, the exception
                // leaves runTool before this commit.
                env.commitEmissions();
                // A null result becomes "", so the tool message always has string content.
                return result == null ? "" : result;
            }
        }
        // An unknown name gets a text result instead of an exception, so the model is told to stop
        // and the loop continues.
        return "[TOOL_MISS] " + call.name() + " is not offered — do not call it";
    }

    /** The assistant message that carried the tool calls, as the endpoint expects it back. */
    private static JsonObject assistantToolCalls(LlmClient.Reply reply) {
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", reply.content());
        JsonArray calls = new JsonArray();
        for (LlmClient.ToolCall call : reply.toolCalls()) {
            JsonObject fn = new JsonObject();
            fn.addProperty("name", call.name());
            // ask_clarify arguments are kept exactly (trimmed) when usable, so the history shows
            // what was asked.
            String args = "ask_clarify".equals(call.name())
                    ? ClarifyArgs.preserveRawArgsJson(call.argumentsJson())
                    : call.argumentsJson();
            // Blank arguments are echoed as {} so the history holds a parsable arguments string.
            fn.addProperty("arguments", args == null || args.isBlank() ? "{}" : args);
            JsonObject c = new JsonObject();
            c.addProperty("id", call.id());
            c.addProperty("type", "function");
            c.add("function", fn);
            calls.add(c);
        }
        msg.add("tool_calls", calls);
        return msg;
    }

    /**
     * Pairs with the assistant's call through tool_call_id, so call.id() must match the id echoed
     * in assistantToolCalls.
     */
    private static JsonObject toolResult(LlmClient.ToolCall call, String result) {
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "tool");
        msg.addProperty("tool_call_id", call.id());
        msg.addProperty("name", call.name());
        msg.addProperty("content", result);
        return msg;
    }
}
