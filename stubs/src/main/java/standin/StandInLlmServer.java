/*
 * Removes messages from the parsed body so the printed request shows only the other settings,
 * echoes the last user message, and turns any parse or shape error into a 400.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the local LLM server (an OpenAI-style chat completions endpoint), which cannot be
 * had here. POST /v1/chat/completions answers with the text of the request's last user message as
 * the assistant's content, so a player who types a JSON object drives the actions. It prints each
 * request's settings, Authorization header and messages. A body that is no chat request gets 400.
 */
public final class StandInLlmServer {
    private StandInLlmServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434, System.out::println);
        System.out.println("Stand-in LLM server on http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions");
    }

    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            String reply;
            int status = 200;
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray messages = request.remove("messages").getAsJsonArray();
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                out.accept("request " + request + (authorization == null ? "" : " Authorization: " + authorization));
                String content = null;
                for (JsonElement element : messages) {
                    JsonObject message = element.getAsJsonObject();
                    out.accept(message.get("role").getAsString() + ": " + message.get("content").getAsString());
                    if (message.get("role").getAsString().equals("user")) {
                        content = message.get("content").getAsString();
                    }
                }
                // A real chat completions reply also carries fields such as id, model, usage and
                // finish_reason, and its settings change the answer; here only choices[0].message
                // is sent.
                JsonObject answer = new JsonObject();
                answer.addProperty("role", "assistant");
                answer.addProperty("content", content == null ? "" : content);
                JsonObject choice = new JsonObject();
                choice.add("message", answer);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject response = new JsonObject();
                response.add("choices", choices);
                reply = response.toString();
            } catch (RuntimeException error) {
                status = 400;
                reply = "{\"error\":\"not a chat completions request\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
