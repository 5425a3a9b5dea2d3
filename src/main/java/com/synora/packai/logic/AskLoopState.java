/*
 * Holds the state of one ask that AskService and the tool loop hand around. Constructor inputs are
 * normalised (null strings become empty, the language goes through ReplyLang.normalize) and never
 * change afterwards. The catalog, card lines, emissions, clarify fields and round counter fill in
 * as the loop runs. canLlm combines the configured flag, the round counter and the deadline, so
 * noteLlmRound must be called once per round for the round limit to take effect.
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one question's LLM/tool loop: the question, its focus item and reply language, the
 * recipe-card catalog with the numbered lines the model cites, the card emissions of this ask
 * (for {@link NonFocusCardCap}), the clarify state ({@link ClarifyArgs#record}) and the budgets
 * (LLM rounds and a wall-clock deadline).
 *
 * <p>One ask runs on one worker thread; tools run on that thread too.</p>
 */
public final class AskLoopState {

    private final String question;
    private final String focusItemId;
    private final String lang;
    private final boolean llmConfigured;
    private final int maxLlmRounds;
    private final long wallDeadlineMs;

    /**
     * Both start empty and are replaced as a whole by their setters. They are separate fields, so
     * keeping line N in step with card N is up to the caller.
     */
    private List<RecipeCard> catalogCards = List.of();
    private List<String> recipeCardLines = List.of();
    /**
     * Unlike the catalog, this list grows in place and cardEmissions returns the same live list.
     */
    private final List<CardEmission> cardEmissions = new ArrayList<>();
    private ClarifyArgs.PendingClarify pendingClarify;
    private boolean clarifyRefused;
    private int llmRounds;

    /**
     * @param focusItemId    the item the question is about, or null
     * @param llmConfigured  whether an LLM is configured at all
     * @param wallDeadlineMs epoch ms after which no further main-loop round starts
     */
    public AskLoopState(String question, String focusItemId, String lang, boolean llmConfigured,
            int maxLlmRounds, long wallDeadlineMs) {
        this.question = question == null ? "" : question;
        // The focus is trimmed as well as null-guarded, while the question is only null-guarded.
        this.focusItemId = focusItemId == null ? "" : focusItemId.trim();
        this.lang = ReplyLang.normalize(lang);
        this.llmConfigured = llmConfigured;
        this.maxLlmRounds = maxLlmRounds;
        this.wallDeadlineMs = wallDeadlineMs;
    }

    public String question() {
        return question;
    }

    /** The focus item id, "" when the question has none. */
    public String focusItemId() {
        return focusItemId;
    }

    public String lang() {
        return lang;
    }

    /** The cards of this answer, in the order they are numbered ({@code card 1} first). */
    public List<RecipeCard> catalogCards() {
        return catalogCards;
    }

    public void setCatalogCards(List<RecipeCard> cards) {
        // List.copyOf stores an immutable copy, so later changes to the caller's list do not show
        // here; it throws on null elements.
        catalogCards = cards == null ? List.of() : List.copyOf(cards);
    }

    /** The catalog rendered as {@code card N} lines for the model. */
    public List<String> recipeCardLines() {
        return recipeCardLines;
    }

    public void setRecipeCardLines(List<String> lines) {
        recipeCardLines = lines == null ? List.of() : List.copyOf(lines);
    }

    /** Card emissions already committed in this ask. */
    public List<CardEmission> cardEmissions() {
        return cardEmissions;
    }

    public void addCardEmissions(List<CardEmission> emissions) {
        if (emissions != null) {
            cardEmissions.addAll(emissions);
        }
    }

    public ClarifyArgs.PendingClarify pendingClarify() {
        return pendingClarify;
    }

    public void setPendingClarify(ClarifyArgs.PendingClarify pending) {
        pendingClarify = pending;
    }

    /** True when {@code ask_clarify} was refused in this loop (already used in this chat). */
    public boolean clarifyRefused() {
        return clarifyRefused;
    }

    public void setClarifyRefused(boolean refused) {
        clarifyRefused = refused;
    }

    public boolean wallExpired() {
        // The >= test means a deadline equal to the current time already counts as expired.
        return System.currentTimeMillis() >= wallDeadlineMs;
    }

    public long wallDeadlineMs() {
        return wallDeadlineMs;
    }

    public int maxLlmRounds() {
        return maxLlmRounds;
    }

    /** Counts one main-loop LLM round. */
    public void noteLlmRound() {
        llmRounds++;
    }

    /** Whether another main-loop LLM round may start: configured, rounds left, wall not expired. */
    public boolean canLlm() {
        // With maxLlmRounds 4, four noteLlmRound calls bring llmRounds to 4 and canLlm turns false
        // even if time remains.
        return llmConfigured && llmRounds < maxLlmRounds && !wallExpired();
    }
}
