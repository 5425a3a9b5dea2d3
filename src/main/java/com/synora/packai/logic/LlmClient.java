/*
 * Builds one chat-completion request per call from the message array and tool list, sends it over
 * the client's HttpClient, and turns the JSON reply into a Reply. complete handles the transport,
 * the timeout and status checks. The static parseReply reads only the body text, so it can be used
 * without a client. Transport, status and reply-shape errors reach the caller as IOException.
 */
package com.synora.packai.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synora.packai.api.AskTool;
import com.synora.packai.config.PackAiConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of an OpenAI-compatible chat endpoint: {@code POST {baseUrl}/chat/completions} with the
 * messages and the offered tools as function tools (name, {@link AskTool#llmDescription()},
 * {@link AskTool#argsSchemaJson()} as parameters). Base URL, model and key come from the client
 * config; a blank base URL means no LLM ({@link #fromConfig()} returns null).
 */
public class LlmClient {

    /** One tool call of a reply: its id, the tool name and the raw arguments JSON. */
    public record ToolCall(String id, String name, String argumentsJson) {}

    /** One reply: its text content ("" when none) and its tool calls. */
    public record Reply(String content, List<ToolCall> toolCalls) {
        public Reply {
            content = content == null ? "" : content;
            // Tool calls become an unmodifiable copy, and a null list becomes empty.
            toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
        }
    }

    /** Upper bound of one request, also when the ask's wall budget is longer. */
    static final Duration MAX_REQUEST = Duration.ofSeconds(60);

    private final String baseUrl;
    private final String model;
    private final String apiKey;
    /**
     * Built once per client and reused for every request. Its 10 s connect timeout is separate
     * from each request's timeout.
     */
    private final HttpClient http;

    public LlmClient(String baseUrl, String model, String apiKey) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        // "http://host/v1/" and "http://host/v1" name the same endpoint.
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        this.baseUrl = b;
        this.model = model == null ? "" : model.trim();
        // A blank key stays "", and then no Authorization header is sent.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    /** The configured client, or null when the base URL is blank (no LLM). */
    public static LlmClient fromConfig() {
        String base = PackAiConfig.llmBaseUrl();
        if (base == null || base.isBlank()) {
            // Null tells callers that no endpoint is configured.
            return null;
        }
        return new LlmClient(base, PackAiConfig.llmModel(), PackAiConfig.llmApiKey());
    }

    /**
     * One chat completion. {@code tools} empty sends no tools (a plain answer round).
     *
     * @param deadlineMs epoch ms the request may last until (capped at {@link #MAX_REQUEST})
     * @throws IOException on a transport error, a non-2xx status or a reply without a message
     */
    public Reply complete(JsonArray messages, List<AskTool> tools, long deadlineMs)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        if (tools != null && !tools.isEmpty()) {
            JsonArray fns = new JsonArray();
            for (AskTool tool : tools) {
                JsonObject fn = new JsonObject();
                fn.addProperty("name", tool.name());
                fn.addProperty("description", tool.llmDescription());
                // The schema text is parsed on every call. Malformed schema JSON makes complete
                // throw a runtime parse error before anything is sent.
                fn.add("parameters", JsonParser.parseString(tool.argsSchemaJson()));
                JsonObject entry = new JsonObject();
                entry.addProperty("type", "function");
                entry.add("function", fn);
                fns.add(entry);
            }
            body.add("tools", fns);
            // "auto" leaves the model free to reply with prose or with tool calls.
            body.addProperty("tool_choice", "auto");
        }
        long left = deadlineMs - System.currentTimeMillis();
        // Example: 45 000 ms left gives 45 s, 90 000 ms gives the 60 s cap, and a passed deadline
        // gives the 1 s floor, so a request is always sent.
        Duration timeout = Duration.ofMillis(Math.max(1000L, Math.min(left, MAX_REQUEST.toMillis())));
        // baseUrl has no trailing slash, so this never produces "//chat/completions".
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (!apiKey.isEmpty()) {
            req.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200–299 throws, and the message carries only the code.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("chat/completions status " + resp.statusCode());
        }
        return parseReply(resp.body());
    }

    /** Reads {@code choices[0].message}: its content and its function tool calls. */
    static Reply parseReply(String json) throws IOException {
        JsonObject message;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            message = root.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
        } catch (RuntimeException e) {
            throw new IOException("chat/completions reply without a message: " + e);
        }
        if (message == null) {
            throw new IOException("chat/completions reply without a message");
        }
        JsonElement content = message.get("content");
        // Both a missing content and a JSON null content give "".
        String text = content == null || content.isJsonNull() ? "" : content.getAsString();
        List<ToolCall> calls = new ArrayList<>();
        JsonElement tc = message.get("tool_calls");
        if (tc != null && tc.isJsonArray()) {
            for (JsonElement e : tc.getAsJsonArray()) {
                JsonObject call = e.getAsJsonObject();
                JsonObject fn = call.getAsJsonObject("function");
                // A call without a function object or name is skipped instead of failing the whole
                // reply.
                if (fn == null || !fn.has("name")) {
                    continue;
                }
                // A missing id becomes "", and the tool message for that call then carries "" as
                // well.
                String id = call.has("id") && !call.get("id").isJsonNull() ? call.get("id").getAsString() : "";
                JsonElement args = fn.get("arguments");
                // Arguments normally come as a JSON string; an object sent as is is kept as its text.
                String argsJson = args == null || args.isJsonNull() ? ""
                        : args.isJsonPrimitive() ? args.getAsString() : args.toString();
                calls.add(new ToolCall(id, fn.get("name").getAsString(), argsJson));
            }
        }
        return new Reply(text, calls);
    }
}
