/*
 * Filters chat history before it is sent to the LLM. Non-assistant turns always pass. Assistant
 * turns are dropped when they are marked synthetic or when their text contains a localized
 * fallback phrase in any of three languages, checked against three kinds of phrase: the
 * body-unavailable text, the miss-retry prefix and four miss reasons.
 */
package com.synora.packai.logic;

import com.synora.packai.client.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-turn history for the LLM. Fallback “couldn’t find this item” lines must not enter context.
 *
 * <p>Excludes fallback assistant turns and synthetic rows from prompts.</p>
 */
public final class AskHistoryFilter {
	/**
	 * Every check loops over all three, so a fallback written in any of them is caught whatever
	 * the current reply language.
	 */
	private static final String[] LANGS = {"en_us", "zh_cn", "zh_tw"};

	private AskHistoryFilter() {}

	/** Copy of {@code history} safe to embed in {@code messages[]} (non-assistant turns and real assistant replies). */
	public static List<ChatMessage> forLlm(List<ChatMessage> history) {
		if (history == null || history.isEmpty()) {
			return List.of();
		}
		List<ChatMessage> out = new ArrayList<>(history.size());
		for (ChatMessage msg : history) {
			if (msg == null) {
				continue;
			}
			if (excludeFromLlm(msg)) {
				continue;
			}
			out.add(msg);
		}
		// The result is an immutable copy, so callers cannot change it or the filter's view of
		// history.
		return List.copyOf(out);
	}

	public static boolean excludeFromLlm(ChatMessage msg) {
		if (msg == null) {
			return true;
		}
		// Only assistant turns can be excluded, and a turn whose role is null also passes.
		if (msg.role() != ChatMessage.Role.ASSISTANT) {
			return false;
		}
		if (msg.synthetic()) {
			return true;
		}
		return isFallbackAssistantText(msg.text());
	}

	public static boolean isFallbackAssistantText(String text) {
		if (text == null || text.isBlank()) {
			return false;
		}
		String t = text.trim();
		for (String lang : LANGS) {
			// Empty phrases are skipped because contains("") would match every text and drop every
			// assistant reply.
			String bodyUnavailable = ReplyLang.askBodyUnavailable(lang).trim();
			if (!bodyUnavailable.isEmpty() && t.contains(bodyUnavailable)) {
				return true;
			}
			String missPrefix = missRetryPrefix(lang);
			if (!missPrefix.isEmpty() && (t.startsWith(missPrefix) || t.contains(missPrefix))) {
				return true;
			}
			for (String reasonKey : List.of("llm_empty", "llm_error", "jei_empty", "model_miss")) {
				String reason = ReplyLang.askMissReason(lang, reasonKey);
				if (!reason.isEmpty() && t.contains(reason)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the template text before its first %s, trimmed. For example, "Not found: %s, retry"
	 * gives "Not found:". It returns "" when the lookup gives back the key itself, so a missing
	 * translation never becomes a match phrase.
	 */
	static String missRetryPrefix(String lang) {
		String template = ReplyLang.tr(lang, "packai.reply.ask_miss_retry");
		if (template == null || template.isBlank() || template.equals("packai.reply.ask_miss_retry")) {
			return "";
		}
		int slot = template.indexOf("%s");
		if (slot < 0) {
			return template.trim();
		}
		return template.substring(0, slot).trim();
	}
}
