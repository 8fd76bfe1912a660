/*
 * Drives chat and /gm commands by typing lines into the server and awaiting the plugin's answers
 * in the transcript. await only searches after the last line it matched, so the awaits in a test
 * must follow the printed order. The requests the LLM server received are read back from llm in
 * the order they were recorded. The awaited replies show that server answering with the user
 * message it got, which lets a test choose the model's answer by what it types.
 */
package dev.tallano.gamemastermc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 8 and 10: load, chat, /gm and its subcommands, the request to the LLM server, the action gates. */
class ConversationIT extends StandInServerTest {
    @Test
    void enableWritesTheDefaultConfig() throws Exception {
        // Enabling with no config.yml writes the default one, whose model is gemma3:4b.
        assertTrue(Files.readString(CONFIG).contains("model: gemma3:4b"));
        // The plugin jar is the only one loaded, so it is plugin 0.
        assertTrue(Bukkit.getPluginManager().getPlugins()[0].isEnabled());
        assertTrue(server.getTranscript().stream().anyMatch(line -> line.endsWith("[GameMasterMC] GameMasterMC enabled.")));
    }

    @Test
    void chatWithThePrefixIsAnsweredAndHiddenUnlessBroadcast() throws Exception {
        // Prefixed chat gets "Thinking..." first and then the answer, which echoes "Steve: hello".
        server.type("<Steve> @gm hello");
        await("[Steve] [GameMaster] Thinking...");
        await("[Steve] [GameMaster] Steve: hello");
        server.type("<Steve> hi all");
        await("[Alex] <Steve> hi all");
        // The prefixed line itself was cancelled, so no recipient saw it, while the plain chat
        // reached Alex.
        assertFalse(server.getTranscript().stream().anyMatch(line -> line.contains("<Steve> @gm")));
        config("broadcast-player-requests: false", "broadcast-player-requests: true");
        server.type("<Steve> @gm again");
        // With broadcast-player-requests on, the request also reaches the other players.
        await("[Alex] <Steve> @gm again");
    }

    @Test
    void allowedPlayersByNameUuidOrStarAndTheBlankHint() throws Exception {
        // Steve is outside the list and is refused, but Alex, an op, is still answered.
        config("allowed-players: []", "allowed-players: [Nobody]");
        server.type("<Steve> @gm hello");
        await("[Steve] You do not have permission to talk to GameMasterMC.");
        server.type("<Alex> @gm admins may");
        await("[Alex] [GameMaster] Alex: admins may");
        config("[Nobody]", "[5627dd98-e6be-3c21-b8a8-e92344183641]");
        server.type("<Steve> @gm by uuid");
        await("[Steve] [GameMaster] Steve: by uuid");
        // The star is quoted because a bare * starts an alias in YAML.
        config("[5627dd98-e6be-3c21-b8a8-e92344183641]", "[\"*\"]");
        server.type("<Steve> @gm by star");
        await("[Steve] [GameMaster] Steve: by star");
        // Whitespace alone after the prefix counts as blank and gets the hint.
        server.type("<Steve> @gm    ");
        await("[Steve] Ask me something after the prefix.");
    }

    @Test
    void gmWithAMessageTalksForPlayersOnly() {
        server.type("<Steve> /gm what time is it");
        await("[Steve] [GameMaster] Steve: what time is it");
        // A line without "<Name>" is a console command, and the console may not chat.
        server.type("gm hello");
        await("[console] Only players can chat with the model. Use in-game chat or /gm as a player.");
    }

    @Test
    void gmAloneAnswersWithTheUsage() {
        server.type("gm");
        await("[console] Usage: /gm <message|reload|status>");
    }

    @Test
    void statusIsForAdmins() {
        server.type("<Steve> /gm status");
        await("[Steve] You do not have permission to view GameMasterMC status.");
        server.type("<Alex> /gm status");
        // The port shown is the free one that start wrote over 11434, so the plugin reads the
        // edited config.
        await("[Alex] GameMasterMC endpoint: http://localhost:" + llmServer.getAddress().getPort() + "/v1/chat/completions");
        await("[Alex] GameMasterMC model: gemma3:4b");
        await("[Alex] GameMasterMC actions: true");
        await("[Alex] GameMasterMC console commands: false");
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        server.type("<Steve> /gm reload");
        await("[Steve] You do not have permission to reload GameMasterMC.");
        // config itself reloads from the console, which is allowed, so status already shows
        // llama3.
        config("model: gemma3:4b", "model: llama3");
        server.type("<Alex> /gm status");
        await("[Alex] GameMasterMC model: llama3");
    }

    @Test
    void pingShowsTheReplyOrTheFailure() {
        server.type("<Steve> /gm ping");
        await("[Steve] You do not have permission to ping the LLM.");
        server.type("<Alex> /gm ping");
        await("[Alex] GameMasterMC sending diagnostic ping...");
        // The ping is sent as the console, and the echoed reply shows its prompt.
        await("[Alex] GameMasterMC ping reply: console: Reply with pong and no actions.");
        llmServer.stop(0);
        server.type("<Alex> /gm ping");
        // Only the start of the line is awaited, since the failure text after it varies.
        await("[Alex] GameMasterMC ping failed: ");
    }

    @Test
    void theRequestCarriesTheSettingsSnapshotAndApiKey() throws Exception {
        server.type("<Steve> @gm hello");
        await("[Steve] [GameMaster] Steve: hello");
        // The first request records its settings and then its messages in order: the system
        // prompt, the snapshot, then "<player>: <text>".
        assertEquals("request {\"model\":\"gemma3:4b\",\"temperature\":0.4,\"max_tokens\":1200,\"stream\":false}", llm.get(0));
        assertTrue(llm.get(1).startsWith("system: You are the GameMaster of this Minecraft server."));
        assertTrue(llm.get(2).startsWith("system: Current server snapshot:\nServer:"));
        assertEquals("user: Steve: hello", llm.get(3));
        config("api-key: \"\"", "api-key: \"sk-local\"");
        server.type("<Steve> @gm again");
        await("[Steve] [GameMaster] Steve: again");
        // The second request's first entry ends with the bearer header once an api-key is set.
        assertTrue(llm.get(4).endsWith(" Authorization: Bearer sk-local"));
    }

    @Test
    void repliesAreParsedFromJsonTextAroundItOrPlainText() {
        server.type("<Steve> @gm Sure! {\"reply\":\"&aDone\",\"actions\":[{\"type\":\"say\",\"args\":{\"player\":\"Alex\",\"message\":\"hi\"}}]} bye");
        // The JSON object is found inside the surrounding text, its &a is stripped on delivery,
        // and its action runs.
        await("[Steve] [GameMaster] Done");
        await("[Steve] [GameMaster action] Sent message to Alex.");
        server.type("<Steve> @gm {not json}");
        // Text that is not valid JSON is shown whole as the reply.
        await("[Steve] [GameMaster] Steve: {not json}");
    }

    @Test
    void httpErrorsAndAnUnreachableServerCannotBeReached() throws Exception {
        // A path the LLM server does not serve gives the same message as a stopped server.
        config("/v1/chat/completions", "/v1/missing");
        server.type("<Steve> @gm hello");
        await("[Steve] GameMasterMC could not reach the local LLM server.");
        config("/v1/missing", "/v1/chat/completions");
        llmServer.stop(0);
        server.type("<Steve> @gm hello");
        await("[Steve] GameMasterMC could not reach the local LLM server.");
    }

    @Test
    void actionGatesAndActionLog() throws Exception {
        String broadcast = "{\"type\":\"broadcast\",\"args\":{\"message\":\"hi\"}}";
        act("Steve", broadcast);
        assertTrue(server.getTranscript().stream().anyMatch(line -> line.endsWith("[GameMasterMC] Steve triggered LLM action broadcast: Broadcasted message.")));
        config("log-actions: true", "log-actions: false");
        act("Steve", broadcast);
        // With log-actions off, the second broadcast adds no log line.
        assertEquals(1, server.getTranscript().stream().filter(line -> line.contains("triggered LLM action")).count());
        config("require-player-tool-permission: false", "require-player-tool-permission: true");
        // Steve has no tool permission, while Alex, an op, still runs the action below.
        server.type("<Steve> @gm {\"actions\":[" + broadcast + "]}");
        await("[Steve] The model requested actions, but your request cannot execute tools.");
        act("Alex", broadcast);
        config("allow-actions: true", "allow-actions: false");
        server.type("<Alex> @gm {\"actions\":[" + broadcast + "]}");
        // With allow-actions off, actions are blocked even for Alex.
        await("[Alex] The model requested actions, but actions are disabled in config.");
    }
}
