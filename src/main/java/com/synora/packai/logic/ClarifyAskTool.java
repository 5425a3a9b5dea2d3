/*
 * Offers the model a clarify tool: its name, descriptions and JSON schema advertise it, and run
 * passes the raw arguments and the current loop state to ClarifyArgs.record, then turns the result
 * code into a fixed message. The model reads these messages, so MSG_OK tells it to stop and
 * MSG_LIMIT tells it to answer anyway.
 */
package com.synora.packai.logic;

import com.synora.packai.api.AskTool;
import com.synora.packai.api.AskToolArgs;

/**
 * {@code ask_clarify} tool.
 *
 * <p><b>Contract:</b> On {@link ClarifyArgs#TOOL_OK}, the turn ends with NO visible text.
 */
public final class ClarifyAskTool implements AskTool {

    /** Tool result on success. */
    static final String MSG_OK = "[CLARIFY] queued — output nothing further this turn";
    /** Already asked once this chat; answer with best guess + uncertain. */
    static final String MSG_LIMIT = "[CLARIFY_LIMIT] already asked once — answer with your best guess and mark it uncertain";
    /**
     * Also returned when clarify is disabled in config or no loop state is available, since record
     * reports both as a miss.
     */
    static final String MSG_MISS = "[CLARIFY_MISS] need guess or candidates";

    @Override
    public String name() {
        return "ask_clarify";
    }

    @Override
    public String description() {
        return "Ask the player to clarify when the question is ambiguous "
                + "(which item/mod, or what they want). Pass guess and/or "
                + "candidates (≤4). why = one short sentence shown to the "
                + "player; omit to use default wording. After a successful "
                + "call, output nothing further this turn.";
    }

    @Override
    public String argsSchemaJson() {
        // The schema requires no fields and forbids extra ones; the rule that guess or candidates
        // must be present is enforced only by ClarifyArgs.parse at run time.
        return "{\"type\":\"object\",\"properties\":{"
                + "\"guess\":{\"type\":\"string\"},"
                + "\"candidates\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                + "\"why\":{\"type\":\"string\"}"
                + "},\"required\":[],\"additionalProperties\":false}";
    }

    @Override
    public String llmDescription() {
        return "Call when unsure which item/mod or what the player wants. "
                + "guess=best guess (optional); candidates=up to 4 options "
                + "(optional); why=one short player-facing sentence in the "
                + "player's language (no item ids, no [Sources], ≤160 chars); "
                + "if omitted the game shows its own wording. "
                + "Need guess or candidates. "
                + "On success, output nothing else this turn. "
                + "If already asked once this chat, do not call again — "
                + "answer with best guess + uncertain.";
    }

    @Override
    public String run(AskToolArgs args) {
        AskToolEnv env = AskToolEnv.current();
        // With no current environment the loop is null, and record then returns a miss instead of
        // throwing.
        AskLoopState loop = env == null ? null : env.loop;
        // Null args become an empty string, which parse treats as blank, so the result is a miss.
        String raw = args == null ? "" : args.argumentsJson;

        String code = ClarifyArgs.record(loop, raw);
        return switch (code) {
            case ClarifyArgs.TOOL_OK -> MSG_OK;
            case ClarifyArgs.TOOL_LIMIT -> MSG_LIMIT;
            // Catches TOOL_MISS and any other code.
            default -> MSG_MISS;
        };
    }
}
