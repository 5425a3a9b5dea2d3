/*
 * Strips non-answer text from raw model output with a fixed chain of regex removals and offers two
 * emptiness tests. scrub removes reasoning blocks, tagged tool calls, JSON tool calls and template
 * tokens in that order, then trims. isToolSyntaxOnly reuses both scrub and isVisiblyEmpty, so
 * changing any pattern changes all three results.
 */
package com.synora.packai.logic;

import java.util.regex.Pattern;

/**
 * Cleans model replies before they are shown: reasoning blocks, leaked tool-call payloads and
 * chat-template tokens are removed. {@link #isVisiblyEmpty} and {@link #isToolSyntaxOnly} are the
 * two tests {@link AskLateRetry} applies to a retry reply.
 */
public final class AskReplyScrub {

    /** Reasoning blocks some models emit before the answer. */
    private static final Pattern THINK = Pattern.compile("(?is)<think>.*?(</think>|$)");
    /** Tool calls written into the text instead of the tool_calls field. */
    private static final Pattern TOOL_CALL_TAG = Pattern.compile("(?is)<tool_call>.*?(</tool_call>|$)");
    /** A fenced or bare JSON object naming a function and its arguments. */
    private static final Pattern TOOL_CALL_JSON = Pattern.compile(
            "(?s)(```(?:json)?\\s*)?\\{\\s*\"(?:name|function|tool_calls)\"\\s*:.*?\"(?:arguments|parameters|function|name)\"\\s*:.*\\}\\s*(```)?");
    /** Chat-template control tokens such as {@code <|im_end|>}. */
    private static final Pattern TEMPLATE_TOKEN = Pattern.compile("<\\|[^|>]*\\|>|＜｜[^｜＞]*｜＞");
    /** Markdown markup and punctuation that make no visible answer on their own. */
    private static final Pattern MARKUP_ONLY = Pattern.compile("[\\s#*_`>~\\-=|.,:;!?()\\[\\]{}\"']*");

    private AskReplyScrub() {
    }

    /** The reply without reasoning blocks, tool-call payloads and template tokens, trimmed; never null. */
    public static String scrub(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // The |$ alternative lets an unclosed think or tool_call tag run to the end of the text,
        // so a cut-off block removes everything after its opening tag.
        String s = THINK.matcher(raw).replaceAll("");
        s = TOOL_CALL_TAG.matcher(s).replaceAll("");
        // The trailing .*\} is greedy, so the match runs to the last closing brace in the text and
        // drops everything between the tool JSON and that brace.
        s = TOOL_CALL_JSON.matcher(s).replaceAll("");
        s = TEMPLATE_TOKEN.matcher(s).replaceAll("");
        return s.trim();
    }

    /** True when nothing visible is left: null, whitespace, or only markup and punctuation. */
    public static boolean isVisiblyEmpty(String scrubbed) {
        // matches needs the whole string to be markup: "## --" counts as empty, "## a" does not.
        return scrubbed == null || MARKUP_ONLY.matcher(scrubbed).matches();
    }

    /** True when the raw text held a tool-call payload and nothing visible besides it. */
    public static boolean isToolSyntaxOnly(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // Text without tool syntax returns false even when it is empty after scrubbing, which
        // keeps a plain empty reply apart from a tool-only one.
        boolean hadToolSyntax = TOOL_CALL_TAG.matcher(raw).find() || TOOL_CALL_JSON.matcher(raw).find();
        return hadToolSyntax && isVisiblyEmpty(scrub(raw));
    }
}
