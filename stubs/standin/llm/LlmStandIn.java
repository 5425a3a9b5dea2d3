// Stand-in of an OpenAI-compatible LLM server for the Pack AI build: it answers from the request
// itself, with no model and no canned answers.
package standin.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@code POST /chat/completions} (under any path prefix, e.g. {@code /v1}) on 127.0.0.1.
 *
 * <ul>
 *   <li>When the last user message holds a line {@code tool: NAME {json}}, NAME was offered in
 *   the request's tools and no call of NAME follows that message yet, the reply is that tool
 *   call with the JSON as its arguments.</li>
 *   <li>Otherwise the reply quotes the last user message and cites every {@code card N} line
 *   found in the request's messages.</li>
 * </ul>
 *
 * <p>Run {@code java standin.llm.LlmStandIn PORT} (0 picks a free port; the port is printed) and
 * set the mod's {@code ask.llmBaseUrl} to {@code http://127.0.0.1:PORT/v1}.</p>
 */
public final class LlmStandIn {
    /**
     * Each POST reaching handle is parsed and passed to reply. reply finds the last user message,
     * turns its first tool line into a single tool call when that tool is offered and not yet
     * called after the message, and otherwise builds a text answer. send then writes the JSON with
     * its exact byte length.
     */
    private static final Pattern TOOL_LINE = Pattern.compile("(?m)^\\s*tool:\\s*(\\S+)\\s*(\\{.*\\})\\s*$");
    private static final Pattern CARD_LINE = Pattern.compile("(?m)^\\s*card (\\d+)\\b");
    private static final AtomicInteger CALLS = new AtomicInteger();

    /**
     * {@code LlmStandIn [PORT]}: without a port, the port of {@code ask.llmBaseUrl} in
     * {@code <gameDir>/config/packai-client.toml} (game dir {@code -Dpackai.gameDir}, else
     * {@code run}); 0 or none there picks a free port.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        HttpServer server = start(port);
        System.out.println("LLM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** The port of the configured base URL, or 0 when there is none. */
    private static int configuredPort() throws IOException {
        Path toml = Path.of(System.getProperty("packai.gameDir", "run"), "config", "packai-client.toml");
        if (!Files.isRegularFile(toml)) {
            return 0;
        }
        for (String line : Files.readAllLines(toml, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals("ask.llmBaseUrl")) {
                String url = line.substring(eq + 1).trim().replace("\"", "");
                return url.isEmpty() ? 0 : Math.max(0, URI.create(url).getPort());
            }
        }
        return 0;
    }

    /** Starts the server on 127.0.0.1:{@code port} (0 = a free port); stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LlmStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Unlike the OpenAI API, which answers 401 without a valid key, no Authorization
            // header is read, so any POST to a path ending in /chat/completions is answered.
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(ex, 404, "{\"error\":{\"message\":\"not found\"}}");
                return;
            }
            JsonObject req;
            try {
                req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":{\"message\":\"bad json\"}}");
                return;
            }
            send(ex, 200, reply(req).toString());
        }
    }

    /** The completion for one request. */
    static JsonObject reply(JsonObject req) {
        JsonArray messages = req.has("messages") ? req.getAsJsonArray("messages") : new JsonArray();
        int lastUser = -1;
        for (int i = 0; i < messages.size(); i++) {
            if ("user".equals(str(messages.get(i).getAsJsonObject(), "role"))) {
                lastUser = i;
            }
        }
        String question = lastUser < 0 ? "" : str(messages.get(lastUser).getAsJsonObject(), "content");

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        String finish = "stop";
        Matcher tool = TOOL_LINE.matcher(question);
        if (tool.find() && offered(req, tool.group(1)) && !calledSince(messages, lastUser, tool.group(1))) {
            JsonObject fn = new JsonObject();
            fn.addProperty("name", tool.group(1));
            fn.addProperty("arguments", tool.group(2));
            JsonObject call = new JsonObject();
            call.addProperty("id", "call_" + CALLS.incrementAndGet());
            call.addProperty("type", "function");
            call.add("function", fn);
            JsonArray calls = new JsonArray();
            calls.add(call);
            message.add("content", null);
            message.add("tool_calls", calls);
            finish = "tool_calls";
        } else {
            message.addProperty("content", answer(question, messages));
        }
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // Unlike the OpenAI API, this object has no created or usage fields, and a request with
        // stream set to true still gets this one JSON body rather than server-sent events.
        JsonObject out = new JsonObject();
        out.addProperty("id", "standin-" + CALLS.incrementAndGet());
        out.addProperty("object", "chat.completion");
        // The model is echoed exactly as sent, or as an empty string when absent, whereas the
        // OpenAI API reports the model that actually served the request.
        out.addProperty("model", str(req, "model"));
        out.add("choices", choices);
        return out;
    }

    /** Quotes the question and cites each card line of the messages, in order. */
    private static String answer(String question, JsonArray messages) {
        Set<String> cards = new LinkedHashSet<>();
        for (JsonElement e : messages) {
            Matcher m = CARD_LINE.matcher(str(e.getAsJsonObject(), "content"));
            while (m.find()) {
                cards.add("card " + m.group(1));
            }
        }
        StringBuilder sb = new StringBuilder("You asked: \"").append(question.trim()).append('"');
        if (!cards.isEmpty()) {
            sb.append("\nSee ").append(String.join(", ", new ArrayList<>(cards))).append('.');
        }
        return sb.toString();
    }

    private static boolean offered(JsonObject req, String name) {
        if (!req.has("tools") || !req.get("tools").isJsonArray()) {
            return false;
        }
        for (JsonElement t : req.getAsJsonArray("tools")) {
            JsonObject fn = t.getAsJsonObject().getAsJsonObject("function");
            if (fn != null && name.equals(str(fn, "name"))) {
                return true;
            }
        }
        return false;
    }

    /** True when an assistant message after the last user message already called {@code name}. */
    private static boolean calledSince(JsonArray messages, int lastUser, String name) {
        for (int i = Math.max(0, lastUser + 1); i < messages.size(); i++) {
            JsonObject m = messages.get(i).getAsJsonObject();
            if (m.has("tool_calls") && m.get("tool_calls").isJsonArray()) {
                for (JsonElement c : m.getAsJsonArray("tool_calls")) {
                    JsonObject fn = c.getAsJsonObject().getAsJsonObject("function");
                    if (fn != null && name.equals(str(fn, "name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
