/*
 * Keeps process-wide chat state in static fields shared by the render thread and the ask worker.
 * The message list is guarded by the class lock, while the flags and the chat id are volatile. A
 * caller reads chatId() when an ask starts and later passes it to appendAnswer, which appends and
 * clears busy only if no reset happened in between. reset empties the messages, clears both flags
 * and increments the id, all under the same lock.
 */
package com.synora.packai.client.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The one current chat: its messages, whether an ask is running, and whether {@code ask_clarify}
 * was already used in it. A new chat starts with {@link #reset()} (the player leaving the world).
 *
 * <p>The ask runs on a worker thread, so every member is synchronized or volatile. An ask that
 * was started before a reset cannot append its answer to the new chat: {@link #appendAnswer}
 * checks the chat it was started in.</p>
 */
public final class ChatSession {

    /**
     * Touched only inside synchronized methods; readers get copies from messages(), never this
     * list.
     */
    private static final List<ChatMessage> MESSAGES = new ArrayList<>();
    /** Bumped by every reset; an ask remembers the value it started under. */
    private static volatile long chatId;
    private static volatile boolean busy;
    private static volatile boolean clarifyAsked;

    private ChatSession() {
    }

    /** True while a chat request is running. */
    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean running) {
        busy = running;
    }

    /** True once {@code ask_clarify} has produced a clarify reply in this chat. */
    public static boolean clarifyAsked() {
        return clarifyAsked;
    }

    public static void markClarifyAsked() {
        clarifyAsked = true;
    }

    /** The id of the current chat (changes with every {@link #reset()}). */
    public static long chatId() {
        return chatId;
    }

    /** A snapshot of the messages, oldest first. */
    public static synchronized List<ChatMessage> messages() {
        return List.copyOf(MESSAGES);
    }

    public static synchronized void append(ChatMessage message) {
        if (message != null) {
            MESSAGES.add(message);
        }
    }

    /**
     * Appends the answer of an ask started in chat {@code askChatId} and clears the busy flag;
     * an answer from an earlier chat is dropped.
     */
    public static synchronized void appendAnswer(long askChatId, ChatMessage answer) {
        // Example: an ask starts under id 4, then the player logs out and reset makes the id 5.
        // The answer arrives carrying 4, so it is discarded and busy stays as reset left it.
        if (askChatId != chatId) {
            return;
        }
        append(answer);
        busy = false;
    }

    /** Starts a new chat: no messages, no ask running, clarify not yet used. */
    public static synchronized void reset() {
        MESSAGES.clear();
        chatId++;
        busy = false;
        clarifyAsked = false;
    }
}
