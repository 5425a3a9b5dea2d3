package com.synora.packai.logic;

/**
 * Tracks whether a single extra no-tools final-answer LLM round should run after the main
 * loop ends on budget or empty without having produced prose.
 */
public final class AskFinalRound {

    /** Budget-exhaustion reasons with their trace tokens. */
    public enum Reason {
        ROUNDS_EXHAUSTED("rounds_exhausted"),
        WALL_EXHAUSTED("wall_exhausted");

        private final String traceToken;

        Reason(String traceToken) {
            this.traceToken = traceToken;
        }

        public String traceToken() {
            return traceToken;
        }
    }

    private boolean producedProse;
    private boolean budgetExhausted;
    /**
     * This stays null until a non-null reason is marked. A later mark overwrites it.
     */
    private Reason budgetReason;
    private boolean endedEmpty;
    private boolean finalRoundAttempted;

    /** Test-only — when true, prior prose does not block the final round. */
    boolean testIgnoreNoProseGate = false;

    /** Test-only — when true, the final round is allowed as if the loop had ended empty. */
    boolean testIgnoreEndedEmptyGate = false;

    /** Records that the main loop received non-blank prose; null / whitespace content is ignored. */
    public void noteLlmContent(String content) {
        // Only content that is non-blank after AskToolLoop.proseOrBlank sets the flag, and it is
        // never cleared.
        if (!AskToolLoop.proseOrBlank(content).isBlank()) {
            producedProse = true;
        }
    }

    /** Marks the main loop as having hit a budget; a null reason is ignored. */
    public void markBudgetExhausted(Reason reason) {
        if (reason == null) return;
        budgetExhausted = true;
        budgetReason = reason;
    }

    /** Marks the main loop as having ended empty. */
    public void markEndedEmpty() {
        endedEmpty = true;
    }

    public boolean producedProse() {
        return producedProse;
    }

    public boolean finalRoundAttempted() {
        return finalRoundAttempted;
    }

    public Reason budgetReason() {
        return budgetReason;
    }

    /** true iff the caller should issue a final tools=[] LLM round now:
     *  - not already attempted
     *  - (budgetExhausted OR endedEmpty)
     *  - !producedProse */
    public boolean shouldFinalRound() {
        // This is a one-shot guard until clearFinalRoundAttempted is called.
        if (finalRoundAttempted) return false;
        boolean emptyPath = testIgnoreEndedEmptyGate || endedEmpty;
        if (!budgetExhausted && !emptyPath) return false;
        // Any earlier prose blocks the final round, even after a budget hit.
        if (!testIgnoreNoProseGate && producedProse) return false;
        return true;
    }

    public void markFinalRoundAttempted() {
        finalRoundAttempted = true;
    }

    /** Re-arms the one-shot guard. */
    public void clearFinalRoundAttempted() {
        finalRoundAttempted = false;
    }

    /** Wall expiry maps to WALL_EXHAUSTED; every other case to ROUNDS_EXHAUSTED. */
    static Reason reasonFor(AskLoopState state, int toolHops) {
        // Wall expiry takes priority over the round count. A null state yields ROUNDS_EXHAUSTED.
        if (state != null && state.wallExpired()) return Reason.WALL_EXHAUSTED;
        if (state != null && toolHops >= state.maxLlmRounds()) return Reason.ROUNDS_EXHAUSTED;
        if (state != null && !state.canLlm()) return Reason.ROUNDS_EXHAUSTED;
        return Reason.ROUNDS_EXHAUSTED;
    }
}
