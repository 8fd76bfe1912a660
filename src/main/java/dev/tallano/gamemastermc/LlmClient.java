/*
 * Sends chat-completion requests over HTTP to a configured language-model endpoint and turns the
 * answers into LlmResponse objects. chat and ping both go through sendChat. sendChat stacks a
 * system prompt that lists the action formats, a system message holding the server snapshot, and
 * the user message, then posts them asynchronously. parseResponse runs on the HTTP client's
 * threads, so callers must switch to the server thread before they touch the world. Settings are
 * read from the plugin config on every request, except the connect timeout, which is fixed when
 * the client is built.
 */
package dev.tallano.gamemastermc;

import dev.tallano.gamemastermc.libs.gson.Gson;
import dev.tallano.gamemastermc.libs.gson.JsonArray;
import dev.tallano.gamemastermc.libs.gson.JsonElement;
import dev.tallano.gamemastermc.libs.gson.JsonObject;
import dev.tallano.gamemastermc.libs.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

final class LlmClient {
    private final GameMasterPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * Built once per LlmClient and shared by every request; reloadServices replaces it by creating
     * a new LlmClient.
     */
    private final HttpClient httpClient;

    LlmClient(GameMasterPlugin plugin) {
        this.plugin = plugin;
        // The connect timeout is capped at 30 seconds, while the request timeout uses the full
        // value. A setting of 60 gives 30 to connect and 60 for the response; a setting of 10
        // gives 10 for both.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(Math.min(plugin.getConfig().getLong("llm.timeout-seconds", 60L), 30L)))
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    }

    CompletableFuture<LlmResponse> chat(Player player, String userMessage, String serverSnapshot) {
        return sendChat(player.getName(), userMessage, serverSnapshot);
    }

    CompletableFuture<LlmResponse> ping() {
        // Uses the same prompt, HTTP request and parsing as chat, so a reply shows that the whole
        // path works end to end.
        return sendChat("console", "Reply with pong and no actions.", "Diagnostic ping. No Minecraft context needed.");
    }

    private CompletableFuture<LlmResponse> sendChat(String speaker, String userMessage, String serverSnapshot) {
        JsonObject body = new JsonObject();
        body.addProperty("model", plugin.getConfig().getString("llm.model", "gemma3:4b"));
        body.addProperty("temperature", plugin.getConfig().getDouble("llm.temperature", 0.4));
        body.addProperty("max_tokens", plugin.getConfig().getInt("llm.max-tokens", 1200));
        // With streaming off, the server returns a single JSON body that parseResponse can read in
        // one piece.
        body.addProperty("stream", false);

        JsonArray messages = new JsonArray();
        // Message order: the role prompt, then the snapshot, then the user line prefixed with the
        // speaker, such as "Steve: give me wood".
        messages.add(message("system", systemPrompt()));
        messages.add(message("system", "Current server snapshot:\n" + serverSnapshot));
        messages.add(message("user", speaker + ": " + userMessage));
        body.add("messages", messages);

        String endpoint = plugin.getConfig().getString("llm.endpoint");
        // Start time for the elapsed milliseconds in the response log line.
        long started = System.currentTimeMillis();
        plugin.getLogger().info("Sending LLM request to " + endpoint + " using model " + body.get("model").getAsString() + ".");
        HttpRequest.Builder request = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .version(HttpClient.Version.HTTP_1_1)
            .timeout(Duration.ofSeconds(plugin.getConfig().getLong("llm.timeout-seconds", 60L)))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        // The Bearer header is added only for a non-blank key; the default "" sends no
        // Authorization header.
        String apiKey = plugin.getConfig().getString("llm.api-key", "");
        if (apiKey != null && !apiKey.isBlank()) {
            request.header("Authorization", "Bearer " + apiKey);
        }

        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                plugin.getLogger().info("LLM response HTTP " + response.statusCode() + " after " + (System.currentTimeMillis() - started) + "ms.");
                // A non-2xx status fails the future with the status and body in the message, which
                // /gm ping then shows through rootMessage.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("LLM server returned HTTP " + response.statusCode() + ": " + response.body());
                }
                return parseResponse(response.body());
            });
    }

    /**
     * Builds one chat entry of the form {"role": role, "content": content}.
     */
    private JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    private String systemPrompt() {
        // The configured role text comes first. The text block starts with a line break, so the
        // fixed instructions begin on a new line. parseResponse accepts any non-blank type, so
        // this list only guides the model.
        return plugin.getConfig().getString("prompt.server-role", "") + """

            You may answer normally, or request actions. Always return one JSON object only:
            {
              "reply": "short message to show the player",
              "actions": [
                {"type":"broadcast","args":{"message":"text"}},
                {"type":"say","args":{"player":"name","message":"text"}},
                {"type":"give_item","args":{"player":"name","material":"DIAMOND","amount":1}},
                {"type":"teleport_player","args":{"player":"name","world":"world","x":0,"y":80,"z":0}},
                {"type":"set_time","args":{"world":"world","time":1000}},
                {"type":"set_weather","args":{"world":"world","storm":false,"thunder":false}},
                {"type":"effect","args":{"player":"name","effect":"SPEED","seconds":30,"amplifier":1}},
                {"type":"gamemode","args":{"player":"name","mode":"SURVIVAL"}},
                {"type":"heal","args":{"player":"name"}},
                {"type":"feed","args":{"player":"name"}},
                {"type":"set_health","args":{"player":"name","health":20}},
                {"type":"set_food","args":{"player":"name","food":20,"saturation":20}},
                {"type":"set_xp","args":{"player":"name","level":10,"progress":0}},
                {"type":"clear_inventory","args":{"player":"name"}},
                {"type":"set_inventory_slot","args":{"player":"name","slot":0,"material":"DIAMOND_SWORD","amount":1}},
                {"type":"kick_player","args":{"player":"name","reason":"text"}},
                {"type":"ban_player","args":{"player":"name","reason":"text"}},
                {"type":"pardon_player","args":{"player":"name"}},
                {"type":"op_player","args":{"player":"name"}},
                {"type":"deop_player","args":{"player":"name"}},
                {"type":"set_block","args":{"world":"world","x":0,"y":64,"z":0,"material":"STONE"}},
                {"type":"fill_area","args":{"world":"world","x1":0,"y1":64,"z1":0,"x2":4,"y2":68,"z2":4,"material":"GLASS"}},
                {"type":"spawn_entity","args":{"world":"world","x":0,"y":80,"z":0,"entity":"ZOMBIE","count":1,"name":"text"}},
                {"type":"remove_entities","args":{"world":"world","x":0,"y":80,"z":0,"radius":16,"entity":"ZOMBIE","max":20}},
                {"type":"strike_lightning","args":{"world":"world","x":0,"y":80,"z":0,"effect_only":true}},
                {"type":"create_explosion","args":{"world":"world","x":0,"y":80,"z":0,"power":2,"set_fire":false,"break_blocks":false}},
                {"type":"generate_tree","args":{"world":"world","x":0,"y":64,"z":0,"tree":"TREE"}},
                {"type":"kill_entity","args":{"uuid":"entity-uuid"}},
                {"type":"tame_entity","args":{"uuid":"entity-uuid","player":"name"}},
                {"type":"mount_player","args":{"uuid":"entity-uuid","player":"name"}},
                {"type":"set_entity_target","args":{"uuid":"entity-uuid","player":"name"}},
                {"type":"give_mob_equipment","args":{"uuid":"entity-uuid","slot":"hand","material":"IRON_SWORD","amount":1}},
                {"type":"apply_entity_effect","args":{"uuid":"entity-uuid","effect":"GLOWING","seconds":30,"amplifier":0}},
                {"type":"rename_entity","args":{"uuid":"entity-uuid","name":"text"}},
                {"type":"debug_summary","args":{}},
                {"type":"recent_logs","args":{"lines":20}},
                {"type":"list_plugins","args":{}},
                {"type":"list_world_entities","args":{"world":"world","limit":20}},
                {"type":"run_console","args":{"command":"say hello"}}
              ]
            }
            The GameMaster executes with server authority. Do not ask the player for permission checks.
            Prefer native actions over run_console when a native action exists.
            Use no markdown fences. Only use actions when they directly satisfy the player request.
            """;
    }

    private LlmResponse parseResponse(String rawBody) {
        // Expects the reply text at choices[0].message.content. If any of those fields is missing
        // or has the wrong type, an exception is thrown and the future fails.
        JsonObject root = JsonParser.parseString(rawBody).getAsJsonObject();
        String content = root.getAsJsonArray("choices")
            .get(0).getAsJsonObject()
            .getAsJsonObject("message")
            .get("content").getAsString();

        // When the content holds no JSON object, the whole trimmed text becomes the reply and no
        // actions are returned.
        JsonObject payload = extractJsonObject(content);
        if (payload == null) {
            return new LlmResponse(content.trim(), List.of());
        }

        // A missing or JSON-null reply becomes "", which deliverResponse then skips.
        String reply = payload.has("reply") && !payload.get("reply").isJsonNull()
            ? payload.get("reply").getAsString()
            : "";
        List<LlmAction> actions = new ArrayList<>();
        // A missing or non-array actions field yields an empty action list.
        if (payload.has("actions") && payload.get("actions").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("actions")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject action = element.getAsJsonObject();
                // Entries whose type is missing or not a primitive get "" and are dropped below. A
                // missing or non-object args field becomes an empty object.
                String type = action.has("type") && action.get("type").isJsonPrimitive() ? action.get("type").getAsString() : "";
                JsonObject args = action.has("args") && action.get("args").isJsonObject()
                    ? action.getAsJsonObject("args")
                    : new JsonObject();
                if (!type.isBlank()) {
                    actions.add(new LlmAction(type, args));
                }
            }
        }
        return new LlmResponse(reply, actions);
    }

    /**
     * Takes the span from the first '{' to the last '}', so text or fences around the object are
     * dropped: "```json\n{\"reply\":\"hi\"}\n```" parses as {"reply":"hi"}.
     */
    private JsonObject extractJsonObject(String content) {
        String trimmed = content.trim();
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        // Returns null when there is no brace at all, or when the last '}' comes before the first
        // '{'.
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            return JsonParser.parseString(trimmed.substring(start, end + 1)).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
