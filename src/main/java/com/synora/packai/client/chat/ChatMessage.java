/*
 * An immutable chat turn whose compact constructor normalizes its inputs, so readers never see a
 * null text or a null card list.
 */
package com.synora.packai.client.chat;

import com.synora.packai.logic.RecipeCard;

import java.util.List;

/**
 * One turn of the chat: who said it, its text, and the recipe cards shown under it.
 *
 * <p>{@code synthetic} marks rows the model did not write (an answer built from the local facts
 * alone); {@link com.synora.packai.logic.AskHistoryFilter} keeps those out of the LLM history.</p>
 */
public record ChatMessage(Role role, String text, boolean synthetic, List<RecipeCard> cards) {

    public enum Role {
        USER,
        ASSISTANT
    }

    public ChatMessage {
        // A null text becomes empty, so the transcript can split and wrap it without a null check.
        text = text == null ? "" : text;
        // The cards are kept as an unmodifiable copy, so a message never changes after it is shown.
        cards = cards == null || cards.isEmpty() ? List.of() : List.copyOf(cards);
    }
}
