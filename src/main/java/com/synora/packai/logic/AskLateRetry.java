package com.synora.packai.logic;

/** One late retry on explicit {@code llm_empty}; local gates only (no JEI). */
public final class AskLateRetry {
	static boolean testIgnoreToolSyntaxGate;

	private AskLateRetry() {}

	/** Retry only when the LLM reply was empty and no final round was attempted yet. */
	public static boolean shouldAttempt(boolean llmEmpty, AskFinalRound finalRound) {
		// A null finalRound never allows a retry.
		return llmEmpty && finalRound != null && !finalRound.finalRoundAttempted();
	}

	/** Accept retry push iff scrubbed non-empty; soft tool-syntax gate on raw only. */
	public static boolean acceptRetry(String retryRaw, String retryScrubbed) {
		// Emptiness is judged on the scrubbed text. The tool-syntax check applies to the raw text
		// only, a null raw passes, and a test flag can turn the check off.
		if (retryScrubbed == null || retryScrubbed.isBlank()) return false;
		if (AskReplyScrub.isVisiblyEmpty(retryScrubbed)) return false;
		if (!testIgnoreToolSyntaxGate && retryRaw != null
				&& AskReplyScrub.isToolSyntaxOnly(retryRaw)) return false;
		return true;
	}
}
