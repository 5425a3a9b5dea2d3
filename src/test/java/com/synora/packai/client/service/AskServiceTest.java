/*
 * Runs asks end to end on the game, with an HTTP model server whose address is written into the
 * client config before the game starts. Each test starts a new chat, submits through AskService,
 * ticks until the session is no longer busy, and reads the last assistant message. The tests cover
 * an LLM answer with one card and a saved route, and the clarify question, which is allowed once
 * per chat. They also cover the answers built without a model, once the base URL is blanked in the
 * config.
 */
package com.synora.packai.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.synora.packai.client.chat.ChatMessage;
import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.ClarifyBody;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.ReplyLang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.llm.LlmStandIn;

/**
 * Asks on the example world, with the LLM stand-in as the configured model: an answer
 * through the LLM, the clarify path with its once-a-chat limit, and the answer without an LLM.
 */
class AskServiceTest {
    private static final String LANG = "en_us";
    private static HttpServer llm;
    private static Path config;
    private static String llmUrl;
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back on the next line.
        llm = LlmStandIn.start(0);
        llmUrl = "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1";
        Path gameDir = Files.createTempDirectory("packai-ask");
        config = gameDir.resolve("config/packai-client.toml");
        Files.createDirectories(config.getParent());
        // Written before Launcher.start, so the game starts with this base URL.
        Files.writeString(config, "ask.llmBaseUrl = \"" + llmUrl + "\"\n");
        game = Launcher.start(Path.of("stubs/standin/example-world.json"), gameDir);
        for (int i = 0; i < 200 && !ObtainGraphRuntime.INSTANCE.ready(); i++) {
            game.run("tick 1");
        }
        // Every test below relies on a ready graph, so setup fails early instead of letting each
        // ask time out.
        assertTrue(ObtainGraphRuntime.INSTANCE.ready());
    }

    @AfterAll
    static void stop() {
        llm.stop(0);
    }

    @BeforeEach
    void newChat() {
        // ChatSession is static state shared by all tests; reset also clears clarifyAsked, as the
        // clarify test checks at its end.
        ChatSession.reset();
    }

    /** Submits the question and ticks until its answer is in the chat. */
    private static ChatMessage ask(String question, String focusItemId) {
        // The count is taken before submitting, so the size check below sees exactly two new
        // messages whatever the chat held before.
        int before = ChatSession.messages().size();
        assertTrue(AskService.submit(question, focusItemId));
        // Sent right after the first submit, while that ask is still in progress, so submit must
        // refuse it.
        assertFalse(AskService.submit("while busy", null), "a second ask waits for the first");
        // At most 400 ticks; if the ask is still busy after that, the size check below fails
        // instead of the loop hanging.
        for (int i = 0; i < 400 && ChatSession.isBusy(); i++) {
            game.run("tick 1");
        }
        List<ChatMessage> msgs = ChatSession.messages();
        assertEquals(before + 2, msgs.size(), "one question, one answer");
        ChatMessage answer = msgs.get(msgs.size() - 1);
        assertEquals(ChatMessage.Role.ASSISTANT, answer.role());
        return answer;
    }

    @Test
    void askIsAnsweredThroughTheLlmWithCardsAndSavesTheRoute() {
        ChatMessage a = ask("How do I make an iron pickaxe?", "minecraft:iron_pickaxe");

        assertEquals(1, a.cards().size());
        assertEquals("minecraft:iron_pickaxe", a.cards().get(0).primaryOutputId());
        // The stand-in quotes the question and cites the card lines it was sent.
        assertTrue(a.text().contains("\"How do I make an iron pickaxe?\""), a.text());
        assertTrue(a.text().contains("card 1"), a.text());
        assertFalse(a.synthetic());

        // The answer also saved a route for the focus item, and the test reads it back through
        // RouteStore.load.
        RouteStoreCodec.SavedRoute route = RouteStore.load().stream()
                .filter(r -> "minecraft:iron_pickaxe".equals(r.itemId())).findFirst().orElseThrow();
        assertTrue(route.complete());
        assertEquals(2, route.steps().size(), "craft the pickaxe, smelt the ingots");
    }

    @Test
    void clarifyIsAskedOnceAChatThenTheAnswerIsMarkedUncertain() {
        // The tool: line in the question scripts the model's call to ask_clarify with two
        // candidate ids and no focus item.
        ChatMessage first = ask("Which iron do I need?\n"
                + "tool: ask_clarify {\"candidates\":[\"minecraft:iron_ingot\",\"minecraft:raw_iron\"]}", null);
        assertTrue(first.text().startsWith(ReplyLang.tr(LANG, "packai.reply.clarify.which")), first.text());
        // Candidates are numbered from 1, with the display name before the id.
        assertTrue(first.text().contains("1) Iron Ingot — minecraft"), first.text());
        assertTrue(first.text().contains("2) Raw Iron — minecraft"), first.text());
        assertTrue(ChatSession.clarifyAsked());

        // A second clarify in the same chat is not shown: the guess is not confirmed, the reply
        // restates the question, and it ends with the uncertain mark.
        ChatMessage second = ask("The other one?\ntool: ask_clarify {\"guess\":\"minecraft:stick\"}", null);
        assertFalse(second.text().contains(ReplyLang.tr(LANG, "packai.reply.clarify.confirm", "Stick")), second.text());
        assertTrue(second.text().startsWith("You asked: \"The other one?"), second.text());
        assertTrue(second.text().endsWith(ClarifyBody.uncertainMark(LANG)), second.text());

        ChatSession.reset();
        assertFalse(ChatSession.clarifyAsked(), "a new chat may clarify again");
    }

    @Test
    void withoutAnLlmTheAnswerIsTheLocalFacts() {
        try {
            // A blank base URL means no model; the finally block restores the server's URL so
            // later tests still reach it.
            setLlmBaseUrl("");
            ChatMessage withCards = ask("What is iron ingot for?", "minecraft:iron_ingot");
            assertTrue(withCards.synthetic());
            // For iron ingot in the example world, two smelting outputs and two crafting uses make
            // four cards, and the text only points to them.
            assertEquals(4, withCards.cards().size(), "two smelting outputs, two crafting uses");
            assertEquals(ReplyLang.cardsBelowOnly(LANG), withCards.text());

            ChatMessage nothing = ask("Hello?", null);
            // With no focus item and no model, there are no cards and the text is the unavailable
            // body.
            assertEquals(ReplyLang.askBodyUnavailable(LANG), nothing.text());
            assertTrue(nothing.cards().isEmpty());
        } finally {
            setLlmBaseUrl(llmUrl);
        }
    }

    /**
     * Rewrites only the base URL line of the TOML file, then reloads the spec so the running
     * client sees the change; the assert confirms that the reload took effect.
     */
    private static void setLlmBaseUrl(String url) {
        try {
            Files.writeString(config, Files.readString(config)
                    .replaceAll("(?m)^ask\\.llmBaseUrl = .*$", "ask.llmBaseUrl = \"" + url + "\""));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        PackAiConfig.SPEC.load(config);
        assertEquals(url, PackAiConfig.llmBaseUrl());
    }
}
